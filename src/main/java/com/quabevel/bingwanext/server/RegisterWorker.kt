package com.quabevel.bingwanext.server

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun HttpServerService.registerWorker(id: String, name: String, ip: String, items: List<String>) = withContext(Dispatchers.IO) {
    workerRegistry.registerWorker(id, name, ip, items)
    // This is sent after registering, so the new worker is already recorded.
    sendStatusUpdate(true)
}
