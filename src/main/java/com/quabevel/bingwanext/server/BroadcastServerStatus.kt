package com.quabevel.bingwanext.server

import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun HttpServerService.broadcastServerStatus(isRunning: Boolean) = withContext(Dispatchers.Main) {
    // A stopped server reports zero workers without reading the registry.
    val count = if (isRunning) workerRegistry.getWorkerCount() else 0
    val intent = Intent("com.quabevel.bingwanext.server.STATUS_UPDATE").apply {
        putExtra("is_running", isRunning)
        putExtra("worker_count", count)
        // Limiting delivery to this package keeps the broadcast within the app.
        setPackage(this@broadcastServerStatus.packageName)
    }
    sendBroadcast(intent)
}
