package com.quabevel.bingwanext.worker

private suspend fun UssdJobWorker.awaitFifthJob(): String? {
    return this.jobCallback!!.await()
}
