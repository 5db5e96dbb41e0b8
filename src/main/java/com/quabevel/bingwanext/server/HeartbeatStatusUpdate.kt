package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger

/**
 * Marks the worker as ONLINE after a heartbeat.
 */
internal suspend fun heartbeatStatusUpdate(service: HttpServerService, workerId: String) {
    // A failure is logged here and not rethrown, so the caller's heartbeat handling goes on
    // regardless.
    try {
        service.getWorkerRegistry().upsertWorkerStatus(workerId, "ONLINE")
        AppLogger.debug(
            "HttpServerService",
            "  ✓ Heartbeat status update complete for $workerId", "NETWORK"
        )
    } catch (e: Exception) {
        AppLogger.error(
            "HttpServerService",
            "  ✗ Heartbeat status update failed: ${e.message}", null, "NETWORK"
        )
    }
}
