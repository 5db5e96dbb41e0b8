package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.DatabaseProvider
import app.diagnostics.AppLogger
import app.settings.AppSettings

/**
 * Periodic coroutine that cleans up stale data:
 * - Dead worker job reassignment (heartbeat timeout)
 * - Stale jobs → PENDING
 * - Expired AWAITING_TOPUP transactions and UNMATCHED jobs
 * - Old RETRYING items (>24h)
 * - Expired chat sessions/orders
 * - Worker affinity cleanup for offline/deleted workers
 * - Retention purge (every hour)
 */
internal suspend fun HttpServerService.jobCleanupCoroutine() {
    // One try covers every step, so an exception in any step skips the rest of this pass,
    // retention purge included, and is only logged.
    try {
        // Dead worker job reassignment using a 45s heartbeat threshold.
        val reassignedCount = jobQueueManager.reassignStaleWorkerJobs(
            thresholdMs = 45_000L
        )
        if (reassignedCount > 0) {
            AppLogger.info("HttpServerService", "⚡ Heartbeat cleanup: Reassigned $reassignedCount jobs from stale workers", "NETWORK")
            // Called only when at least one job was reassigned; a pass with nothing reassigned
            // leaves the running state untouched.
            applyRunningState(true)
        }

        // Stale job cleanup: reset old jobs back to PENDING
        val stalePendingCount = jobQueueManager.resetStaleJobs(minutesThreshold = 3)
        if (stalePendingCount > 0) {
            AppLogger.info("HttpServerService", "🧹 Stale job cleanup: Reset $stalePendingCount old jobs back to PENDING", "NETWORK")
        }

        // Expire unpaid orders using the configured timeout
        val cleanupTimeoutMs = AppSettings.getLastCleanupAt(this)
        val now = System.currentTimeMillis()
        // AWAITING_TOPUP rows and UNMATCHED jobs share this one cutoff: anything older than now
        // minus the configured timeout expires.
        val cutoff = now - cleanupTimeoutMs
        val db = DatabaseProvider.get(this)
        val expiredAwaiting = db.parsedMessageDao().expireAwaitingTopUps(cutoff)
        val expiredUnmatched = jobQueueManager.expireUnmatchedJobs(cutoff)
        if (expiredAwaiting > 0 || expiredUnmatched > 0) {
            AppLogger.info("HttpServerService", "⏰ Expired $expiredAwaiting AWAITING_TOPUP transactions, $expiredUnmatched UNMATCHED jobs", "NETWORK")
        }

        // Clean up old RETRYING items (older than 24 hours)
        val retryingCutoff = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
        // The cutoff above is 86,400,000 ms (24h), which still fits in Int before being subtracted
        // from the Long timestamp.
        val oldRetryingCount = jobQueueManager.cleanupStaleRetrying(retryingCutoff)
        if (oldRetryingCount > 0) {
            AppLogger.info("HttpServerService", "⏰ Cleaned up $oldRetryingCount stale RETRYING items (>24h old)", "NETWORK")
        }

        // Expire old chat sessions and orders
        val chatNow = System.currentTimeMillis()
        val expiredSessions = db.chatSessionDao().expireStaleSessions(chatNow)
        val expiredOrders = db.chatOrderDao().expireStaleOrders(chatNow)
        if (expiredSessions > 0 || expiredOrders > 0) {
            AppLogger.info("HttpServerService", "🛒 Expired $expiredSessions chat sessions, $expiredOrders chat orders", "NETWORK")
        }

        // Worker affinity cleanup: Release jobs from offline or deleted workers
        val offlineWorkerCutoff = System.currentTimeMillis() - 120000 // 2 minutes offline threshold
        val releasedFromOffline = db.jobQueueDao().clearTargetWorkerForOfflineWorkers(offlineWorkerCutoff)
        val releasedFromDeleted = db.jobQueueDao().clearTargetWorkerForDeletedWorkers()
        if (releasedFromOffline > 0 || releasedFromDeleted > 0) {
            AppLogger.info("HttpServerService", "🎯 Worker Affinity Cleanup: Released $releasedFromOffline jobs from offline workers, $releasedFromDeleted jobs from deleted workers", "NETWORK")
        }

        val nowMs = System.currentTimeMillis()
        // Only the retention purge is throttled; every step above runs on each pass. 3,600,000 ms
        // is one hour.
        if (nowMs - lastNetworkChangeMillis < 3_600_000L) return  // run max once per hour

        // Stamped before purging, so a purge that throws still waits a full hour before it is
        // tried again.
        lastNetworkChangeMillis = nowMs

        // Purge terminal jobs older than 48 hours
        val purged = jobQueueManager.purgeTerminalJobs(nowMs - 48 * 60 * 60 * 1000L)
        if (purged > 0) AppLogger.info("HttpServerService", "🗑️ Retention purge: removed $purged terminal jobs older than 48h", "NETWORK")
    } catch (e: Exception) {
        AppLogger.error("HttpServerService", "Error in job cleanup: ${e.message}", e, "NETWORK")
    }
}
