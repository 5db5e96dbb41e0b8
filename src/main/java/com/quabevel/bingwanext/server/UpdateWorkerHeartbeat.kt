package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import org.json.JSONObject

private suspend fun update(service: HttpServerService, workerId: String, stats: JSONObject) {
  try {
    // A missing is_paused reports ONLINE.
    val status = if (stats.optBoolean("is_paused", false)) "PAUSED" else "ONLINE"
    service.workerRegistry.updateHeartbeat(workerId, stats, status)
    AppLogger.debug("HttpServerService",
      "  ✓ Heartbeat DB update complete for $workerId, status=$status",
      "NETWORK")
  } catch (e: Exception) {
    AppLogger.error("HttpServerService",
      "  ✗ Heartbeat DB update failed for $workerId: ${e.message}",
      null, "NETWORK")
  }
}
