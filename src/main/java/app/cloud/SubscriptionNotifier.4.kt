package app.cloud

import android.content.Context
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.offer.window.OfferWindowValidator
import org.json.JSONArray
import org.json.JSONObject
import customer.phone.PhoneNormalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SubscriptionNotifier(
    private val context: Context,
    private val dateFormat: SimpleDateFormat
) {
    companion object {
        private const val PREFS_NAME = "cloud_sync_prefs"
        private const val KEY_LAST_CUSTOMER_SYNC_AT = "last_customer_sync_at"
        private const val KEY_CUSTOMER_SYNC_BOOTSTRAP_DONE = "customer_sync_bootstrap_done"
        private const val ONE_DAY_MS = 24L * 60L * 60L * 1000L

        /**
         * Both keys are always written: as the given minutes when the validator reports a window,
         * otherwise both as JSON null.
         */
        fun putWindow(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            val hasWindow = OfferWindowValidator.hasWindow(startMinutes, endMinutes)
            json.put("window_start_minutes", if (hasWindow) startMinutes else JSONObject.NULL)
            json.put("window_end_minutes", if (hasWindow) endMinutes else JSONObject.NULL)
        }
    }

    private val database: AppDatabase by lazy { AppDatabase.getDatabase(context) }

    private var batchSize = 0
    private var attemptCount = 0

    private var lastSyncMillis: Long = 0


    /**
     * Sync unsynced anomalies to cloud.
     */
    suspend fun syncAnomalies(): Int = withContext(Dispatchers.IO) {
        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val email = DeviceInfoProvider.getAgentContactId(context) ?: "unknown@agent.local"
            val appVersion = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName

            val anomalyDao = database.anomalyDao()

            // Get unsynced anomalies
            val anomalies = anomalyDao.getUnsyncedAnomalies()

            if (anomalies.isEmpty()) {
                return@withContext 0
            }

            // Convert to JSON array for batch insert
            val anomaliesArray = JSONArray()
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // UTC with a literal Z gives ISO-8601 timestamps that do not depend on the device time
            // zone.
            isoFormat.timeZone = TimeZone.getTimeZone("UTC")

            anomalies.forEach { anomaly ->
                val json = JSONObject().apply {
                    put("id", anomaly.id)
                    // Values stored on the anomaly take precedence over this device's current
                    // values.
                    put("device_id", anomaly.deviceId ?: deviceId)
                    put("email", anomaly.email ?: email)
                    put("severity", anomaly.severity)
                    put("category", anomaly.category)
                    put("message", anomaly.message)
                    put("stack_trace", anomaly.stackTrace ?: JSONObject.NULL)
                    put("metadata", anomaly.metadata ?: JSONObject.NULL)
                    put("app_version", anomaly.appVersion ?: appVersion)
                    put("created_at", isoFormat.format(Date(anomaly.createdAt)))
                }
                anomaliesArray.put(json)
            }

            // Batch insert to cloud
            val success = SupabaseClient.insertRow("anomalies", anomaliesArray)

            if (success) {
                val anomalyIds = anomalies.map { it.id }
                val syncedAt = System.currentTimeMillis()
                anomalyDao.markAsSynced(anomalyIds, syncedAt)

                // Cleanup old synced records (> 7 days)
                val sevenDaysAgo = syncedAt - (7 * 24 * 60 * 60 * 1000)
                anomalyDao.deleteOldSyncedAnomalies(sevenDaysAgo)
            }

            // This is the number of rows sent. A failed insert still returns it, and the rows stay
            // unsynced for the next call.
            anomalies.size
        } catch (e: Exception) {
            // Any exception reports 0, the same as having nothing to sync.
            0
        }
    }

    /**
     * Sync customer summary data to Supabase
     */
    suspend fun syncCustomerSummaries(force: Boolean = false): Int = withContext(Dispatchers.IO) {
        // Check if Supabase is configured
        if (!SupabaseClient.isConfigured()) {
            // Return codes: 0 means skipped or nothing sent, -1 means failure or no agent id, and
            // any other value is the number of summaries upserted.
            return@withContext 0
        }

        // Check app mode - skip in WORKER mode
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

        if (appMode == "WORKER") {
            return@withContext 0
        }

        try {
            val syncPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            var checkpointMillis = syncPrefs.getLong(KEY_LAST_CUSTOMER_SYNC_AT, 0L)
            val bootstrapDone = syncPrefs.getBoolean(KEY_CUSTOMER_SYNC_BOOTSTRAP_DONE, false)
            val nowMillis = System.currentTimeMillis()

            // Forced and bootstrap syncs bypass the gate; otherwise sync at most once a day
            // and only when there are new transactions since the last checkpoint.
            val isBootstrapSync = force || !bootstrapDone || checkpointMillis == 0L
            if (!isBootstrapSync) {
                val elapsed = nowMillis - checkpointMillis
                // ONE_DAY_MS is 86,400,000 ms. Non-bootstrap runs within a day of the checkpoint
                // do nothing.
                if (elapsed < ONE_DAY_MS) {
                    return@withContext 0
                }

                val hasTransactionsAfterCheckpoint = database.parsedMessageDao()
                    .countTransactionsAfter(checkpointMillis) > 0
                if (!hasTransactionsAfterCheckpoint) {
                    return@withContext 0
                }
            }

            // Get trusted agent user_id
            val userId = DeviceInfoProvider.getAgentContactId(context)
            // A missing or blank agent id is treated as a failure, not a skip.
            if (userId == null || userId.isBlank()) {
                return@withContext -1
            }

            val deviceId = DeviceInfoProvider.getAndroidId(context)
            // Captured before paging, so customers updated while this run pages are picked up
            // again on the next run.
            val summariesSyncedAt = nowMillis
            var syncedCount = 0
            // Bootstrap and forced runs page through every customer from zero; otherwise paging
            // starts at the checkpoint.
            var lastSeen = if (isBootstrapSync) 0L else checkpointMillis
            var lastPhoneInBatch = ""
            var completedNormally = false

            while (true) {
                val customers = database.customerDao()
                    .getUpdatedSinceKeyset(lastSeen, lastPhoneInBatch, 200)
                if (customers.isEmpty()) {
                    completedNormally = true
                    break
                }

                // Look up both the normalized and the local form of each phone.
                val summaries = JSONArray()
                // Extras are looked up under both phone forms because stored rows may use either.
                // Only phones that normalize contribute.
                val lookupPhones = customers
                    .flatMap { listOfNotNull(
                        PhoneNormalizer.normalize(it.phone),
                        PhoneNormalizer.normalize(it.phone)?.let { normalized ->
                            PhoneNormalizer.toLocalForm(normalized)
                        }
                    ) }
                    .distinct()

                // Merge lifetime extras whose phones normalize to the same number.
                val lifetimeExtrasByPhone = if (lookupPhones.isEmpty()) {
                    emptyMap()
                } else {
                    // Extras are re-keyed by normalized phone and merged: earliest first purchase,
                    // latest last purchase, summed counts. For example, 3 and 2 purchases under
                    // two forms of one number give 5.
                    database.parsedMessageDao()
                        .getSyncLifetimeExtras(lookupPhones)
                        .mapNotNull { extra ->
                            PhoneNormalizer.normalize(extra.phone)?.let { extra.copy(phone = it) }
                        }
                        .groupBy { it.phone }
                        .mapValues { (_, extras) ->
                            extras.reduce { acc, extra ->
                                acc.copy(
                                    firstPurchase = minOf(acc.firstPurchase, extra.firstPurchase),
                                    lastPurchase = maxOf(acc.lastPurchase, extra.lastPurchase),
                                    totalPurchases = acc.totalPurchases + extra.totalPurchases,
                                    successfulPurchases = acc.successfulPurchases + extra.successfulPurchases,
                                    totalSpentCents = acc.totalSpentCents + extra.totalSpentCents
                                )
                            }
                        }
                }

                customers.forEach { customer ->
                    val normalizedPhone = PhoneNormalizer.normalize(customer.phone) ?: return@forEach
                    val extra = lifetimeExtrasByPhone[normalizedPhone]

                    summaries.put(
                        SaleJsonBuilder.buildSaleJson(
                            userId = userId,
                            deviceId = deviceId,
                            customerPhone = normalizedPhone,
                            customerName = customer.name ?: "Unknown",
                            transactionCount = extra?.totalPurchases ?: 0,
                            totalAmountCents = extra?.totalSpentCents ?: 0L,
                            firstPurchaseDate = extra?.lastPurchase?.let { dateFormat.format(Date(it)) }
                                ?: dateFormat.format(Date(customer.lastSeen)),
                            lastPurchaseDate = dateFormat.format(Date(summariesSyncedAt)),
                            firstPurchaseAllTimeDate = extra?.firstPurchase?.let { dateFormat.format(Date(it)) },
                            successfulTransactionCount = extra?.successfulPurchases
                        )
                    )
                }

                // Upsert customer summaries.
                if (summaries.length() > 0) {
                    val success = SupabaseClient.upsertMinimal(
                        "customer_summaries",
                        summaries,
                        "customer_msisdn,agent_id,device_id"
                    )

                    if (!success) {
                        return@withContext -1 // Return -1 to indicate Supabase failure
                    }
                    syncedCount += summaries.length()
                }

                // Keyset cursor: the next page starts after (lastSeen, phone) of this page's last
                // row. The phone tiebreak keeps customers sharing one lastSeen value from being
                // skipped or fetched twice across a page boundary.
                val lastCustomer = customers.last()
                lastSeen = lastCustomer.lastSeen
                lastPhoneInBatch = lastCustomer.phone
                // A page shorter than 200 rows is the last one, which saves a final empty query.
                if (customers.size < 200) {
                    completedNormally = true
                    break
                }
            }

            // The checkpoint advances only after every page has been processed. An early -1 return
            // leaves the old checkpoint, so the next run resends from there; the upsert key keeps
            // resent rows from duplicating.
            if (completedNormally) {
                syncPrefs.edit()
                    .putLong(KEY_LAST_CUSTOMER_SYNC_AT, summariesSyncedAt)
                    .putBoolean(KEY_CUSTOMER_SYNC_BOOTSTRAP_DONE, true)
                    .apply()
            }

            syncedCount
        } catch (e: Exception) {
            App.log(e, "sync_customer_summaries")
            -1 // Return -1 to indicate failure
        }
    }

}
