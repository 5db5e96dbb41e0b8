package com.quabevel.bingwanext.server

/**
 * Periodic check: in cloud mode, dispatch jobs to idle relay workers.
 * In LAN mode, query the TCP dispatch server for an idle worker.
 */
internal suspend fun HttpServerService.cloudModeCheckCoroutine() {
    // Exceptions are dropped without logging, so a failing check never stops the periodic loop.
    try {
        // Check in cloud mode: dispatch jobs to relay worker immediately
        if (isCloudMode) {
            // No cloud client means nothing to dispatch to; the pass ends quietly.
            val cloud = cloudClient ?: return
            cloud.dispatchToIdleWorker()
        } else {
            val has = tcpDispatchServer?.hasIdleWorker() ?: return
        }
    } catch (e: Exception) {
        // Never crash the check loop
    }
}
