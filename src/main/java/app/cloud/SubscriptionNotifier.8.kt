package app.cloud

import android.content.Context
import app.diagnostics.AnomalyReporter
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import subscription.TrustedClock
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Syncs the agent's subscription and recent transactions with the backend
 * through [SupabaseClient].
 */
class SubscriptionNotifier(
    private val context: Context,
    private val database: Lazy<AppDatabase>
) {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private var lastSyncMillis: Long = 0L

    /** Sync a single transaction using its numeric ID. */
    suspend fun syncTransaction(
        localId: Long
    ): Unit = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext

        try {
            val transaction = database.value.parsedMessageDao().getById(localId) ?: return@withContext
            val txJson = buildTransactionJson(transaction)

            // Upserting on local_id and device_id overwrites the existing row, so sending the same
            // transaction again adds no duplicate.
            SupabaseClient.upsertMinimal(
                table = "transactions",
                data = txJson,
                conflictColumns = "local_id,device_id"
            )
        } catch (error: Exception) {
            // Best effort: a failed upload is ignored here.
        }
    }

    /**
     * Sync subscription (plan) for this agent.
     */
    suspend fun syncSubscriptions(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) {
            return@withContext false
        }

        try {
            val agentId = AgentIdentity.resolveAgentId(context)
            // Without an agent ID there is nothing to key the row on, so the sync reports failure.
            if (agentId == null) {
                return@withContext false
            }

            val local = database.value.subscriptionDao().getActiveSubscriptionSync(
                TrustedClock.now()
            )

            // Having no active subscription returns true, so callers do not treat it as an error.
            if (local == null) {
                // Already well-defined state, not a sync failure but we did nothing.
                return@withContext true
            }

            val deviceId = AgentIdentity.resolveDeviceId(context)

            // Check whether a record for this agent, device and plan already exists.
            val normType = local.planType.trim()
            // The same filter serves the existence check and the PATCH target, so an update
            // touches exactly the rows that were counted.
            val patchUrl = "agent_id=eq.$agentId&device_id=eq.$deviceId&plan_type=eq.$normType"

            val existsCountResponse = SupabaseClient.fetchRows(
                table = "subscriptions",
                query = "select=id&$patchUrl&limit=1"
            )

            // A null response counts the same as zero rows, so a failed lookup leads to an insert
            // rather than a patch.
            val exists = (existsCountResponse?.length() ?: 0) > 0

            val isClockSynced = TrustedClock.isSynced()

            val payload = JSONObject().apply {
                put("agent_id", agentId)
                put("device_id", deviceId)
                put("plan_type", normType)
                put("status", local.status)
                // The stored amount is scaled to cents, e.g. 150 becomes 15000.
                put("amount_paid_cents", local.amount * 100)
                put("remaining_tasks", local.remainingTasks)
                put("total_tasks", local.totalTasks)
                put("payment_reference", local.transactionId)

                // Dates of an existing record are only overwritten when the clock is trusted.
                if (!exists || isClockSynced) {
                    // A new row always gets dates, even when the clock is not synced.
                    // SimpleDateFormat uses the device's default time zone.
                    put("start_date", dateFormat.format(java.util.Date(local.startDate)))
                    put("end_date", dateFormat.format(java.util.Date(local.endDate)))
                }
            }

            val success = if (exists) {
                SupabaseClient.patchWhereMinimal("subscriptions", payload, patchUrl)
            } else {
                SupabaseClient.insertRow("subscriptions", payload)
            }

            success
        } catch (error: Exception) {
            AnomalyReporter.reportError(
                AnomalyCategory.SYNC,
                "Failed to sync subscriptions: ${error.message}",
                error
            )
            false
        }
    }

    /**
     * Sync recent transactions (last 24h, at most 50) to the backend.
     */
    suspend fun syncRecentTransactions(): Int = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) {
            return@withContext 0
        }

        try {
            // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms, measured on the device clock
            // rather than TrustedClock.
            val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L

            val dao = database.value.parsedMessageDao()
            val transactions = dao.getAllTransactionsAfter(cutoff)
            // This keeps the first 50 rows in the order the DAO returns them.
            val limited = transactions.take(50)

            val statusCounts = limited.groupBy { it.status }.mapValues { it.value.size }

            var syncedCount = 0

            for (transaction in limited) {
                // Each transaction is caught on its own, so one failure does not stop the batch.
                try {
                    val txJson = buildTransactionJson(transaction)
                    val success = SupabaseClient.upsertMinimal(
                        table = "transactions",
                        data = txJson,
                        conflictColumns = "local_id,device_id"
                    )
                    if (success) {
                        syncedCount++
                    }
                } catch (error: Exception) {
                    // Skip this transaction and carry on with the rest.
                }
            }
            // Only upserts that return true are counted.
            syncedCount
        } catch (error: Exception) {
            App.recordException(error, "cloud_sync")
            0
        }
    }

    /**
     * Delegates to [SupabaseClient.checkHealth] and returns its result.
     */
    suspend fun flushPendingSync() = SupabaseClient.checkHealth()

    companion object {
        fun putWindow(json: JSONObject, start: Int?, end: Int?) {
            val hasWindow = OfferWindowValidator.hasWindow(start, end)
            // An explicit JSON null is sent whenever the validator finds no window, so both keys
            // are always present.
            json.put("window_start_minutes", if (hasWindow) start else JSONObject.NULL)
            json.put("window_end_minutes", if (hasWindow) end else JSONObject.NULL)
        }
    }
}
