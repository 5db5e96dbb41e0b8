package app.cloud

import android.content.Context
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import subscription.TrustedClock
import java.util.Date

// This piece of SubscriptionNotifier restores subscriptions from the server, holds the app
// version data, and writes an offer time window into a JSON object.
// Members used here and declared elsewhere in the class:
//   val database: AppDatabase
//   val displayDateFormat: SimpleDateFormat
//   fun parseMillis(value: String): Long?
class SubscriptionNotifier(private val context: Context) {

    // ========================================================================
    // SUBSCRIPTION RECOVERY — Pull ACTIVE subscriptions from Supabase and re-insert locally.
    // ========================================================================

    /**
     * Scenario A (self-purchase): fetches from `subscriptions` table
     * where `device_id` = this device's id AND `status` = 'ACTIVE'.
     *
     * Scenario B (fleet-claimed): fetches from `fleet_subscriptions` table
     * where `target_device_id` = this device's id AND `status` = 'claimed'.
     *
     * Rows whose `end_date` is before the trusted current time are skipped. Every other row
     * is inserted locally. Returns true when at least one row was restored; returns false
     * when the client is not configured, a local active subscription already exists, no
     * agent contact is set, nothing was restored, or an error occurred.
     */
    suspend fun restoreFromServer(): Boolean = withContext(Dispatchers.IO) {
        // Without a configured client there is nothing to query, so restore reports false before
        // any local or network work.
        if (!SupabaseClient.isConfigured()) {
            return@withContext false
        }

        try {
            val dao = database.subscriptionDao()
            val now = TrustedClock.now()

            // Check if we already have a local active subscription — no need to restore
            val existing = dao.getActiveSubscriptionSync(now)
            // Restore only fills an empty slot; a still-active local subscription at the trusted
            // time wins and nothing is fetched.
            if (existing != null) return@withContext false

            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentId = DeviceInfoProvider.getAgentContactId(context)
            // No agent contact means no restore, even when server rows exist for this device.
            if (agentId == null) return@withContext false

            // --- Scenario A: Self-purchased subscriptions ---
            val selfQuery = "select=*&device_id=eq.$deviceId&status=eq.ACTIVE&order=end_date.desc&limit=5"

            // The query orders by end date, newest first, and caps at five rows, so at most five
            // subscriptions are restored per scenario.
            val selfRows = SupabaseClient.fetchRows("subscriptions", selfQuery)
            if (selfRows != null && selfRows.length() > 0) {
                var restored = false
                for (i in 0 until selfRows.length()) {
                    val obj = selfRows.getJSONObject(i)
                    val endDateStr = obj.optString("end_date")
                    val endDate = parseMillis(endDateStr)
                    // Rows with a missing or unparseable end date, or one already past the trusted
                    // time, are skipped; a row ending exactly now is kept.
                    if (endDate == null || endDate < now) continue

                    val planType = obj.optString("plan_type", "Unknown")
                    val amountPaidCents = obj.optInt("amount_paid_cents", 0)
                    val startDateStr = obj.optString("start_date")
                    // A missing or unparseable start date falls back to the restore time.
                    val startDate = parseMillis(startDateStr) ?: now
                    val remainingTasks = obj.optInt("remaining_tasks", 0)
                    val totalTasks = obj.optInt("total_tasks", 0)
                    // The fallback reference embeds the restore time, so references made by
                    // different restores differ.
                    val paymentRef = obj.optString("payment_reference", "RESTORED_$now")

                    // Integer division truncates, so 1999 cents becomes 19.
                    val amountKes = amountPaidCents / 100

                    val entity = SubscriptionEntity(
                        planType = planType,
                        amountKes = amountKes,
                        startDate = startDate,
                        endDate = endDate,
                        status = "ACTIVE",
                        paymentReference = paymentRef,
                        paymentMode = "SELF",
                        remainingTasks = remainingTasks,
                        totalTasks = totalTasks,
                        purchasedAt = now
                    )

                    dao.insert(entity)
                    restored = true
                    displayDateFormat.format(Date(endDate))
                }
                // Self-purchased rows take precedence: fleet rows are only fetched when no self
                // row was restored.
                if (restored) return@withContext true
            }

            // --- Scenario B: Fleet-claimed subscriptions ---
            val fleetQuery = "select=*&target_device_id=eq.$deviceId&status=eq.claimed&order=end_date.desc&limit=5"

            val fleetRows = SupabaseClient.fetchRows("fleet_subscriptions", fleetQuery)
            if (fleetRows != null && fleetRows.length() > 0) {
                var restored = false
                for (i in 0 until fleetRows.length()) {
                    val obj = fleetRows.getJSONObject(i)
                    val endDateStr = obj.optString("end_date")
                    val endDate = parseMillis(endDateStr)
                    if (endDate == null || endDate < now) continue

                    val planType = obj.optString("plan_type", "Unknown")
                    // Fleet rows carry the amount in whole units already, so no cents conversion
                    // applies here.
                    val amountKes = obj.optInt("amount_kes", 0)
                    val startDateStr = obj.optString("start_date")
                    val startDate = parseMillis(startDateStr) ?: now
                    val remainingTasks = obj.optInt("remaining_tasks", 0)
                    val totalTasks = obj.optInt("total_tasks", 0)
                    val paymentRef = obj.optString("payment_reference", "FLEET_RESTORED_$now")

                    val entity = SubscriptionEntity(
                        planType = planType,
                        amountKes = amountKes,
                        startDate = startDate,
                        endDate = endDate,
                        status = "ACTIVE",
                        paymentReference = paymentRef,
                        paymentMode = "FLEET",
                        remainingTasks = remainingTasks,
                        totalTasks = totalTasks,
                        purchasedAt = now
                    )

                    dao.insert(entity)
                    restored = true
                }
                if (restored) return@withContext true
            }

            return@withContext false

        } catch (e: Exception) {
            // Any failure reports false, but rows inserted before the failure stay in the local
            // database.
            return@withContext false
        }
    }

    data class AppVersionInfo(
        val version: String,
        val changelog: String?,
        val downloadUrl: String?,
        val isActive: Boolean,
        val sha256: String? = null,
        val sizeBytes: Long? = null,
        val versionCode: Long? = null
        ,
    )

    companion object {
        // Writes the offer window bounds, or JSON null for both when the window is not valid.
        fun putWindow(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            // Both bounds are written together, so a reader never sees one bound set and the other
            // null.
            val valid = OfferWindowValidator.hasWindow(startMinutes, endMinutes)
            json.put("window_start_minutes", if (valid) startMinutes else JSONObject.NULL)
            json.put("window_end_minutes", if (valid) endMinutes else JSONObject.NULL)
        }
    }
}
