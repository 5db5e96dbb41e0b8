package app.cloud

import android.content.Context
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SubscriptionNotifier(private val context: Context) {

    private var syncCount = 0
    private var failureCount = 0
    private var lastSyncAtMillis = 0L

    private val database by lazy { AppDatabase.getInstance(context) }
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    suspend fun syncDailySummary(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false

        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext false
            // A blank agent id ends the sync like a missing one, with nothing sent.
            if (agentId.isBlank()) return@withContext false
            val androidId = DeviceInfoProvider.getAndroidId(context)

            // Calculate today's summary
            val today = dateFormat.format(System.currentTimeMillis())

            // Aggregate from local parsed messages
            val startOfDay = dateFormat.parse(today)?.time ?: System.currentTimeMillis()
            // Parsing the formatted date gives local midnight, so the window runs from 00:00 today
            // to 00:00 tomorrow, e.g. start 1,700,000,000,000 gives end 1,700,086,400,000.
            val endOfDay = startOfDay + (24 * 60 * 60 * 1000L) // +24 hours

            // Statuses other than SUCCESS or FAILED count only toward total_transactions.
            val todayTransactions = database.parsedMessageDao().getAllTransactionsBetween(startOfDay, endOfDay)
            val successfulTransactions = todayTransactions.filter { it.status == "SUCCESS" }
            val failedTransactions = todayTransactions.filter { it.status == "FAILED" }

            // A success with no amount adds 0 to revenue but still counts as a successful
            // transaction.
            val totalRevenueCents = successfulTransactions.sumOf { it.amountCents ?: 0L }
            val totalProfitCents = successfulTransactions.sumOf { it.commissionCents }
            // Profit and commission are sent as the same value.
            val totalCommissionCents = totalProfitCents

            val summaryJson = JSONObject().apply {
                put("agent_id", agentId)
                put("device_id", androidId)
                put("summary_date", today)
                put("total_transactions", todayTransactions.size)
                put("successful_transactions", successfulTransactions.size)
                put("failed_transactions", failedTransactions.size)
                put("total_revenue_cents", totalRevenueCents)
                put("total_profit_cents", totalProfitCents)
                put("total_commission_cents", totalCommissionCents)
                put("updated_at", timestampFormat.format(System.currentTimeMillis()))
            }

            // Upsert the summary row
            val success = SupabaseClient.upsertMinimal(
                "daily_transaction_summaries",
                summaryJson,
                conflictColumns = "agent_id,device_id,summary_date"
            )

            if (success) {
                val revenueUnits = totalRevenueCents / 100
            }

            success
        } catch (e: Exception) {
            e.message
            App.logError(e, "sync_daily_summary")
            false
        }
    }

    /**
     * Syncs today's error statistics, one row per error type.
     */
    suspend fun syncErrorStats(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false

        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext false
            val androidId = DeviceInfoProvider.getAndroidId(context)
            val today = dateFormat.format(Date())

            // Aggregate failed transactions by error type for today
            val startOfDay = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
            }.timeInMillis

            val failedTransactions = database.parsedMessageDao()
                .getFailedTransactionsAfter(startOfDay)

            // Failures with no error type are counted under "OTHER".
            val errorTypeCounts = failedTransactions.groupBy { it.errorType ?: "OTHER" }
            // Seeded with today's stored error types at 0, so a type that no longer fails is
            // overwritten with 0 rather than keeping a stale count.
            val zeroedCounts = mutableMapOf<String, Int>()

            // Error types already stored for today are reset to zero unless counted again
            try {
                val response = SupabaseClient.fetchRows(
                    "error_stats",
                    "select=error_type&device_id=eq.$androidId&date=eq.$today"
                )
                if (response != null) {
                    for (i in 0 until response.length()) {
                        val row = response.getJSONObject(i)
                        // Rows without an error_type are skipped.
                        val errorType = row.optString("error_type", "")
                        if (errorType.isNotEmpty()) {
                            zeroedCounts[errorType] = 0
                        }
                    }
                }
            } catch (e: Exception) {
                // If the fetch fails, only types counted today are upserted and stale rows stay as
                // they are.
                e.message
            }

            // This must run after the seeding so fresh counts replace the zeros.
            errorTypeCounts.forEach { (errorType, transactions) ->
                zeroedCounts[errorType] = transactions.size
            }

            var upsertCount = 0
            zeroedCounts.forEach { (errorType, count) ->
                try {
                    val json = JSONObject().apply {
                        put("agent_id", agentId)
                        put("device_id", androidId)
                        put("date", today)
                        put("error_type", errorType)
                        put("count", count)
                    }

                    val success = SupabaseClient.upsertMinimal(
                        "error_stats",
                        json,
                        conflictColumns = "device_id,date,error_type"
                    )

                    if (success) upsertCount++
                } catch (e: Exception) {
                    e.message
                }
            }

            // Returns true once the loop finishes, even if some or all upserts failed.
            true
        } catch (e: Exception) {
            e.message
            false
        }
    }

    suspend fun syncForAgent(agentNumber: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext FcmTokenSyncer(context).syncToken(agentNumber)
    }

    companion object {
        /**
         * Both keys are always written, as JSON null when there is no window.
         */
        fun putWindow(json: JSONObject, windowStartMinutes: Int?, windowEndMinutes: Int?) {
            val hasWindow = OfferWindowValidator.hasWindow(windowStartMinutes, windowEndMinutes)
            json.put("window_start_minutes", if (hasWindow) windowStartMinutes else JSONObject.NULL)
            json.put("window_end_minutes", if (hasWindow) windowEndMinutes else JSONObject.NULL)
        }
    }
}
