package com.quabevel.bingwanext.worker

private suspend fun UssdJobWorker.awaitSecondJob(): String? {
    return this.jobCallback!!.await()
}
