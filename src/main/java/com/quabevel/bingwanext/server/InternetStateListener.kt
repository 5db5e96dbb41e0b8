/*
 * Turns each Cloud Mode connectivity flag into a NETWORK-tagged log entry: false logs a warning
 * that relay connections will fail, true logs an info line.
 */
package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger

// Logs internet connectivity changes in Cloud Mode.
internal object InternetStateListener : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        if (!connected) {
            AppLogger.warning("HttpServerService", "Cloud Mode: Internet lost — relay connection will fail", null, "NETWORK")
        } else {
            AppLogger.info("HttpServerService", "Cloud Mode: Internet restored — relay will reconnect", "NETWORK")
        }
    }
}
