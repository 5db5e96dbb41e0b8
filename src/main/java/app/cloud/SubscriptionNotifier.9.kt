package app.cloud

import android.content.Context
import android.util.Log
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.data.local.AppDatabase
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import org.json.JSONObject
import subscription.TrustedClock

// Holds a helper that writes a time window into a JSON object, and the coroutines that
// reconcile local subscriptions with the server, write command acknowledgements, and cancel
// a device's subscriptions.
class SubscriptionNotifier(
    private val context: Context,
    private val database: AppDatabase,
    private val dateFormat: SimpleDateFormat
) {

    companion object {
        /**
         * Writes the offer window into [json]; both bounds become JSON null when the window is not valid.
         */
        fun putWindowMinutes(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            // The two bounds are written together: either both values or both JSON null, never one
            // of each.
            val valid = OfferWindowValidator.isValid(startMinutes, endMinutes)
            json.put("window_start_minutes", if (!valid) JSONObject.NULL else startMinutes)
            json.put("window_end_minutes", if (!valid) JSONObject.NULL else endMinutes)
        }
    }

    /**
     * Reconciliation job that syncs local subscription state with the server.
     */
    suspend fun reconcileSubscriptions(): Boolean = withContext(Dispatchers.IO) {
        // Without a configured client, nothing local is touched and the caller gets false.
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val subscriptionDao = database.subscriptionDao()

            // Capture authoritative time once for the whole reconciliation sweep
            val syncTimestamp = TrustedClock.now()

            // 1. Get all active local subscriptions
            val subscriptionsToReconcile = subscriptionDao.getAllActiveSubscriptions(syncTimestamp)
            // With nothing active locally, this returns success without any network call.
            if (subscriptionsToReconcile.isEmpty()) return@withContext true

            // 2. Fetch corresponding rows from Supabase
            // We fetch ALL active rows for this device
            val serverRows = SupabaseClient.fetchRows(
                "subscriptions",
                "select=*&device_id=eq.$deviceId&status=eq.ACTIVE"
            )

            // Map of plan_type -> latest server row
            data class ServerSubInfo(
                val planType: String,
                val startDate: Long?,
                val endDate: Long?,
                val remainingTasks: Int,
                val totalTasks: Int
            )
            val serverSubs = mutableMapOf<String, ServerSubInfo>()
            // A null fetch leaves this map empty, so every local subscription falls through to the
            // fleet check and the grace-period check.
            if (serverRows != null) {
                for (i in 0 until serverRows.length()) {
                    val row = serverRows.getJSONObject(i)
                    val pType = row.optString("plan_type", "").trim()
                    if (pType.isNotEmpty()) {
                        // Keep the one with the latest end_date for each plan_type
                        val existing = serverSubs[pType]
                        val currentEnd = parseTimestamp(row.optString("end_date"))
                        // Keeps the row with the latest end_date for each plan. A row with a null
                        // end_date only wins if it comes first, and any later row with a parsed
                        // end_date replaces it.
                        if (existing == null || (currentEnd != null && (existing.endDate == null || currentEnd > existing.endDate))) {
                            serverSubs[pType] = ServerSubInfo(
                                planType = pType,
                                startDate = parseTimestamp(row.optString("start_date")),
                                endDate = currentEnd,
                                remainingTasks = row.optInt("remaining_tasks", 0),
                                totalTasks = row.optInt("total_tasks", 0)
                            )
                        }
                    }
                }
            }

            // Check fleet_subscriptions claims by plan_type instead of subscriptions.status.
            val fleetClaimPlanTypes = mutableSetOf<String>()
            val fleetRows = SupabaseClient.fetchRows(
                "fleet_subscriptions",
                "select=plan_type&target_device_id=eq.$deviceId&status=eq.claimed"
            )
            if (fleetRows != null) {
                for (i in 0 until fleetRows.length()) {
                    val row = fleetRows.getJSONObject(i)
                    val planType = row.optString("plan_type", "")
                        .trim()
                    fleetClaimPlanTypes.add(planType)
                }
            }

            // Reconcile Local vs Server
            subscriptionsToReconcile.forEach { localSub ->
                val pType = localSub.planType.trim()
                // Lookup uses the trimmed plan type, matching how the server map keys were built.
                val serverSub = serverSubs[pType]

                if (serverSub != null) {
                    // Always update last_validated_at when the server has a matching row
                    subscriptionDao.updateLastValidatedAt(localSub.id, syncTimestamp)

                    // Server has an active row for this plan.
                    // If the server date is later than the local date, bring the local record forward.
                    if (serverSub.endDate != null && serverSub.endDate > localSub.endDate) {
                        val updatedSub = localSub.copy(
                            startDate = serverSub.startDate ?: localSub.startDate,
                            endDate = serverSub.endDate
                        )
                        subscriptionDao.update(updatedSub)
                    }
                } else if (fleetClaimPlanTypes.contains(pType)) {
                    // Fleet explicitly confirms claim for this plan. Keep local active.
                    subscriptionDao.updateLastValidatedAt(localSub.id, syncTimestamp)
                } else {
                    // Not found server side - check grace period
                    val lastSeen = if (localSub.lastValidatedAt > 0) localSub.lastValidatedAt else localSub.createdAt
                    // Whole hours, truncated. For example, a last sighting 48.9 hours before the
                    // sync gives 48 and the subscription stays active, while 49.0 hours gives 49
                    // and it expires. With no earlier validation, the clock starts at createdAt.
                    val diffHours = (syncTimestamp - lastSeen) / (1000 * 60 * 60)
                    
                    if (diffHours > 48) {
                        // Confirmed server-side termination after 48h grace period
                        val updatedSub = localSub.copy(status = "EXPIRED")
                        subscriptionDao.update(updatedSub)
                    }
                    // Otherwise do NOT update lastValidatedAt, so the grace period continues
                }
            }

            // Only reached when the whole sweep finished without throwing. The sweep itself used
            // the single syncTimestamp captured earlier.
            TrustedClock.syncWithNtp(context)
            return@withContext true
        } catch (e: Exception) {
            // Updates already written to the local database before the failure are kept.
            return@withContext false
        }
    }

    suspend fun writeCommandAck(
        commandId: String,
        action: String,
        status: String,
        message: String
    ): Int = withContext(Dispatchers.IO) {
        try {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            // A signed-out user is acked with an empty email rather than skipped.
            val agentEmail = user?.email ?: ""
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val json = org.json.JSONObject().apply {
                put("command_id", commandId)
                put("device_id", deviceId)
                put("agent_email", agentEmail)
                put("action", action)
                put("status", status)
                put("message", message)
            }
            // Keyed on command_id, so repeated acks for the same command overwrite one row.
            val success = SupabaseClient.upsertMinimal("command_acks", json, "command_id")
            if (success) {
                Log.i("CloudSyncManager", "✅ Command ack written to Supabase: $commandId ($action) -> $status")
            } else {
                Log.w("CloudSyncManager", "⚠️ Command ack upsert failed: $commandId")
            }
        } catch (e: Exception) {
            Log.e("CloudSyncManager", "Failed to write command ack: ${e.message}")
        }
    }

    /**
     * Soft cancel: marks all active subscriptions for this device as CANCELLED on Supabase.
     *
     * Returns true if the operation completed successfully.
     */
    suspend fun cancelDeviceSubscriptions(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentId = DeviceInfoProvider.getAgentContactId(context)
            // Without an agent contact id, no PATCH is sent.
            if (agentId == null) {
                return@withContext false
            }

            // Filter to only this device's rows — never PATCH the whole table
            val filter = "device_id=eq.$deviceId&status=eq.ACTIVE"
            val patch = JSONObject().apply { put("status", "CANCELLED") }
            val success = SupabaseClient.patchWhereMinimal("subscriptions", patch, filter)
            return@withContext success
        } catch (e: Exception) {
            return@withContext false
        }
    }

}
