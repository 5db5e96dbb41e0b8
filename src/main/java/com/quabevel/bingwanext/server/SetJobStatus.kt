package com.quabevel.bingwanext.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun HttpServerService.setJobStatus(id: String, status: String?) = withContext(Dispatchers.IO) {
    // A blank status is passed on as null
    if (status!!.isBlank()) {
        jobQueueManager.updateJob(id, null, "HTTP")
    } else {
        // A non-blank status is passed verbatim, including any surrounding whitespace.
        jobQueueManager.updateJob(id, status, "HTTP")
    }
}
