package app.cloud

import android.content.Context
import android.os.Build
import app.autoreply.StatisticsRepository
import com.quabevel.bingwanext.App
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import app.offer.window.OfferWindowValidator
import org.json.JSONObject
import app.security.PinManager
import app.settings.AppSettings
import subscription.SubscriptionManager2

// This excerpt shows part of the SubscriptionNotifier class. This part builds the device and agent
// metadata payload, gathers today's transaction figures and queue status, and syncs it to the server.
// Used here, declared in other parts:
//   private val database: AppDatabase
//   private val dateFormat: SimpleDateFormat
//   private var lastSyncHash: Int
//   private suspend fun loadOfferCounts(): Triple<Int, Long, Int>
class SubscriptionNotifier(context: Context) {

    private val context: Context = context.applicationContext

    companion object {
        /**
         * Writes the offer window into [json]; both bounds become JSON null unless the window is valid.
         */
        fun putOfferWindow(json: JSONObject, windowStartMinutes: Int?, windowEndMinutes: Int?) {
            val isValid = OfferWindowValidator.isValidWindow(windowStartMinutes, windowEndMinutes)
            json.put("window_start_minutes", if (!isValid) JSONObject.NULL else windowStartMinutes)
            json.put("window_end_minutes", if (!isValid) JSONObject.NULL else windowEndMinutes)
        }
    }

    // ── Metadata sync ──

    /**
     * Syncs device + agent metadata to the server, or only refreshes last_active_at when
     * nothing changed since the last successful sync.
     */
    suspend fun syncAgentMetadata(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context)
            if (agentId.isNullOrBlank()) return@withContext false
            // Agent ids that start with device_ are never synced and return false.
            if (agentId.startsWith("device_")) return@withContext false
            val deviceId = DeviceInfoProvider.getAndroidId(context)

            // Each optional section below has its own try, so a failure there leaves only that
            // section's fields out and the sync still goes ahead.
            val deviceInfo = DeviceInfoProvider.buildDeviceInfo(context)
            val email = if (agentId.contains("@")) agentId else "$agentId@agent.local"
            deviceInfo.put("identifier", deviceId)
            deviceInfo.put("device_id", deviceId)
            deviceInfo.put("name", Build.MODEL)
            deviceInfo.put("email", email)

            // Transaction throughput and health (total, amount in cents, successes)
            val offerCounts = loadOfferCounts()
            // With no transactions the rate is 0, so health reports CRITICAL rather than dividing
            // by zero.
            val successRate = if (offerCounts.first > 0) {

                // For example, 17 successes out of 20 give 85.0, which is HEALTHY.
                offerCounts.third.toFloat() / offerCounts.first.toFloat() * 100f
            } else {
                0f
            }
            deviceInfo.put("total_transactions", offerCounts.first)

            deviceInfo.put("total_amount_cents", offerCounts.second)
            deviceInfo.put("success_rate", successRate.toDouble())
            // Both thresholds are inclusive: exactly 85 is HEALTHY and exactly 60 is WARNING.
            deviceInfo.put("health_status", when {
                successRate >= 85f -> "HEALTHY"
                successRate >= 60f -> "WARNING"
                else -> "CRITICAL"
            })

            // PIN hash
            try {
                val pinManager = PinManager(context)
                val uid = FirebaseAuth.getInstance().currentUser?.uid
                // The PIN hash is looked up by Firebase uid first, then by agentId, then the
                // default; a null or blank result leaves pin_hash out.
                val pinHash = uid?.let { pinManager.getPinHash(it) }
                    ?: pinManager.getPinHash(agentId)
                    ?: pinManager.getDefaultPinHash()
                if (!pinHash.isNullOrBlank()) {
                    deviceInfo.put("pin_hash", pinHash)
                }
            } catch (e: Exception) {
                e.message
            }

            // Pause state
            try {
                val appSettings = AppSettings(context)
                val isPaused = appSettings.processingPaused.first()
                deviceInfo.put("is_paused", isPaused)
            } catch (e: Exception) {
                e.message
            }

            // FCM token
            try {
                val fcmToken = FirebaseMessaging.getInstance().token.await()
                if (!fcmToken.isNullOrBlank()) {
                    deviceInfo.put("fcm_token", fcmToken)
                }
            } catch (e: Exception) {
                e.message
            }

            // Airtime balance + today's airtime usage
            try {
                val appSettings = AppSettings(context)
                val balance = appSettings.getFlowByKey("airtime_balance").first()
                // A missing balance is sent as the string "0.00".
                deviceInfo.put("airtime_balance", balance ?: "0.00")
            } catch (e: Exception) {
                e.message
            }
            try {
                val statsRepo = StatisticsRepository(context)
                val todayAirtime = statsRepo.getTotalAirtimeUsed().first() ?: 0.0
                // toLong drops the fraction instead of rounding, so 12.345 becomes 1234 cents.
                deviceInfo.put("airtime_used_today_cents", (todayAirtime * 100).toLong())
            } catch (e: Exception) {
                e.message
            }

            // Transaction stats for today
            try {
                // Midnight is computed in the device's default time zone.
                val todayStart = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                val dao = database.parsedMessageDao()
                val successCount = dao.countByStatusSince("SUCCESS", todayStart) ?: 0
                val failedCount = dao.countByStatusSince("FAILED", todayStart) ?: 0
                val pendingCount = dao.countByStatusSince("PENDING", todayStart) ?: 0
                deviceInfo.put("success_count_today", successCount)
                deviceInfo.put("failed_count_today", failedCount)
                deviceInfo.put("pending_count_today", pendingCount)
            } catch (e: Exception) {
                e.message
            }

            // Subscription
            try {
                val entitlement = SubscriptionManager2.findActiveEntitlement(context)
                // With no active entitlement this sends 0 tasks and "No Plan", and the expiry is
                // sent only when endDate is positive.
                deviceInfo.put("tasks_remaining", entitlement?.remainingTasks ?: 0)
                deviceInfo.put("plan_name", entitlement?.planType ?: "No Plan")
                if (entitlement != null && entitlement.endDate > 0) {
                    deviceInfo.put("subscription_expires_at", dateFormat.format(Date(entitlement.endDate)))
                }
            } catch (e: Exception) {
                e.message
            }

            // Error breakdown (failures since midnight)
            try {
                // This is local midnight today, the same instant as todayStart, so the breakdown
                // covers the same window as the daily counts.
                val yesterday = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                val failures = database.parsedMessageDao().getFailedTransactionsAfter(yesterday)
                val breakdown = JSONObject()
                failures.forEach { msg ->
                    val key = msg.errorType ?: "OTHER"
                    // Failures are tallied per errorType, with a null type counted as OTHER; types
                    // A, null, A give {"A":2,"OTHER":1}.
                    breakdown.put(key, breakdown.optInt(key, 0) + 1)
                }
                deviceInfo.put("error_breakdown", breakdown)
            } catch (e: Exception) {
                e.message
            }

            // Queue stats (server mode only)
            val currentMode = deviceInfo.optString("operation_mode", "STANDALONE")
            if (currentMode == "SERVER") {
                try {
                    val jobQueueDao = database.jobQueueDao()
                    val workerDao = database.workerDao()
                    val queuePending = jobQueueDao.getJobCountByStatus("PENDING")
                    val queueProcessing = jobQueueDao.getJobCountByStatus("ASSIGNED")
                    val queueCompleted = jobQueueDao.getJobCountByStatus("COMPLETED")
                    // 300_000 ms is five minutes; only workers active after that point count as
                    // connected.
                    val fiveMinutesAgo = System.currentTimeMillis() - 300_000L
                    val connectedWorkers = workerDao.getActiveWorkerCount(fiveMinutesAgo)
                    deviceInfo.put("queue_pending", queuePending)
                    deviceInfo.put("queue_processing", queueProcessing)
                    deviceInfo.put("queue_completed", queueCompleted)
                    deviceInfo.put("connected_workers", connectedWorkers)
                } catch (e: Exception) {
                    e.message
                }
            }

            // Truncated preview of the payload; the result is not used
            @Suppress("UNUSED_VARIABLE") val trimmed = deviceInfo.toString().take(500)

            // last_active_at
            val now = dateFormat.format(Date())
            deviceInfo.put("last_active_at", now)

            // The hash is taken after last_active_at is added, so it covers every field, including
            // the timestamp as dateFormat renders it.
            val hash = deviceInfo.toString().hashCode()
            if (hash != lastSyncHash) {
                val result = DeviceStore.registerDevice(email, deviceId, deviceInfo)
                // lastSyncHash moves only after a successful register, so a failed upload is
                // retried as a full sync on the next call.
                if (result) lastSyncHash = hash
                result
            } else {
                // Metadata unchanged — update last_active_at heartbeat only
                val touchResult = DeviceStore.touchDevice(deviceId, dateFormat.format(Date()))
                // Reset hash so full sync runs on next call if heartbeat failed
                if (!touchResult) lastSyncHash = 0
                touchResult
            }
        } catch (e: Exception) {
            // Any error outside the inner sections returns false and leaves lastSyncHash
            // unchanged.
            e.message
            App.logError(e, "sync_agent_metadata")
            false
        }
    }

}
