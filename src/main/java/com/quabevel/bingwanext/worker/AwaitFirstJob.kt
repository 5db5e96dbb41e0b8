package com.quabevel.bingwanext.worker

private suspend fun UssdJobWorker.awaitFirstJob(): String? {
    return this.jobCallback!!.await()
}
