/*
 * Receives Nearby endpoint events from NearbyManager and only logs them under the NETWORK
 * category, keeping no state of its own.
 */
package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import nearby.NearbyManager

// ── Nearby Connection Callback ──

internal class NearbyConnectionCallback : NearbyManager.ConnectionListener {
    override fun onEndpointConnected(endpointId: String) {
        AppLogger.info("HttpServerService", "Nearby: Worker connected via Nearby: $endpointId", "NETWORK")
    }
    override fun onEndpointDisconnected(endpointId: String) {
        AppLogger.warning("HttpServerService", "Nearby: Worker disconnected: $endpointId", null, "NETWORK")
    }
    /**
     * Advertising errors are logged here and not rethrown, and only the exception message goes
     * into the log line.
     */
    override fun onError(e: Exception) {
        AppLogger.error("HttpServerService", "Nearby: Advertising failed (falling back to UDP only): ${e.message}", null, "NETWORK")
    }
}
