package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fan-out logic: broadcasts transaction mirror updates
 * to all connected GUI controllers via cloud WS + TCP.
 */
object TransactionMirror {

    /**
     * Broadcast an array of transaction updates to all connected controllers.
     * Returns the total number of controllers reached.
     */
    fun broadcastUpdates(updates: JSONArray): Int {
        // An empty batch reaches nobody, so neither transport is contacted.
        if (updates.length() == 0) return 0
        var totalReach = 0

        // Each transport has its own try, so a cloud failure still lets the TCP broadcast go out;
        // a failed transport adds nothing to the count.
        try {
            val cloudClient = HttpServerService.activeCloudClient
            if (cloudClient != null) {
                totalReach += cloudClient.broadcastTxStatus(updates)
            }
        } catch (e: Exception) {
            AppLogger.error("TxMirror", "Cloud mirror broadcast failed", e, "NETWORK")
        }

        try {
            val tcpServer = HttpServerService.activeTcpServer
            if (tcpServer != null) {
                totalReach += tcpServer.broadcastTxStatus(updates)
            }
        } catch (e: Exception) {
            AppLogger.error("TxMirror", "TCP mirror broadcast failed", e, "NETWORK")
        }

        return totalReach
    }

    /**
     * Status values accepted for status-only mirror updates.
     */
    val validStatuses = setOf(
        "PENDING", "PROCESSING", "RETRYING", "UPLOADED",
        "SHOP_QUEUED", "PAYOUT_RECEIVED", "BUSINESS_PAYMENT"
    )

    /** Check if a JSON update is a status-only update (no op field). */
    fun isStatusOnlyUpdate(update: JSONObject): Boolean {
        // A missing op or status reads as empty; an empty status is never in validStatuses, and
        // matching is case-sensitive.
        val op = update.optString("op", "")
        val status = update.optString("status", "")
        return op.isEmpty() && status in validStatuses
    }
}
