package com.quabevel.bingwanext.worker

private suspend fun UssdJobWorker.awaitFourthJob(): String? {
    return this.jobCallback!!.await()
}
