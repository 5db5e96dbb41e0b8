package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.DatabaseProvider

/**
 * Loads the worker's resolved top-ups of the last 24 hours into the pending status updates.
 */
internal suspend fun resolvedTopUpsLoader(service: HttpServerService, workerId: String) {
    val statusUpdatesMap = service._pendingStatusUpdates
    try {
        val db = DatabaseProvider.get(service)
        // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in Int without overflow.
        val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
        val resolved = db.parsedMessageDao().getResolvedTopUpsByWorker(workerId, twentyFourHoursAgo)
        // This replaces any earlier list for this worker. On failure, the old entry stays.
        statusUpdatesMap[workerId] = resolved
    } catch (e: Exception) { /* ignored */ }
}
