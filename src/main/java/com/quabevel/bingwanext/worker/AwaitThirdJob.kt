package com.quabevel.bingwanext.worker

private suspend fun UssdJobWorker.awaitThirdJob(): String? {
    return this.jobCallback!!.await()
}
