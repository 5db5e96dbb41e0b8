package com.quabevel.bingwanext.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun HttpServerService.postJobUpdate(id: String, status: String, result: JSONObject?) = withContext(Dispatchers.IO) {
    // The result may be null and is forwarded unchanged.
    jobQueueManager.updateJobStatus(id, status, result)
}
