package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.DatabaseProvider
import app.diagnostics.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun HttpServerService.loadSyncUpdates(deviceId: String): Triple<JSONObject, List<*>, List<*>> =
    withContext(Dispatchers.IO) {
        // Jobs are fetched without a guard, so a failure there propagates; each database query
        // below fails on its own to an empty list.
        Triple(
            jobQueueManager.getJobsForWorker(deviceId),
            try {
                val db = DatabaseProvider.get(applicationContext)
                // 86,400,000 ms, so only updates from the last day are returned.
                val oneDayMs = 24 * 60 * 60 * 1000L
                val threshold = System.currentTimeMillis() - oneDayMs
                db.chatOrderDao().getUpdatedOrdersForWorker(deviceId, threshold)
            } catch (e: Exception) {
                AppLogger.warning("HttpServerService", "Error querying chat order updates: ${e.message}", null, "NETWORK")
                emptyList()
            },
            try {
                val db = DatabaseProvider.get(applicationContext)
                val oneDayMs = 24 * 60 * 60 * 1000L
                val threshold = System.currentTimeMillis() - oneDayMs
                db.parsedMessageDao().getResolvedTopUpsByWorker(deviceId, threshold)
            } catch (e: Exception) {
                AppLogger.warning("HttpServerService", "Error querying top-up status updates: ${e.message}", null, "NETWORK")
                emptyList()
            }
        )
    }
