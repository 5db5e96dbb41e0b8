/*
 * Moves data both ways between this device's Room database and a PostgREST-style backend reached
 * through SupabaseClient. Push methods build JSONObject or JSONArray payloads from DAO queries,
 * AppSettings flows and DeviceInfoProvider identifiers, then write them with insertRow,
 * upsertMinimal, patchWhereMinimal or deleteWhere. Pull methods call fetchRows and rewrite the
 * local plans, subscriptions, promotions, config and pause flag. runPeriodicSync drives the rest:
 * it runs a fixed sequence on every call and a heavier block at most once an hour. The
 * change-detection state (lastSyncMillis, lastSyncHash, settingsHash) lives only in instance
 * fields, so a new instance does full uploads again, while customer-summary progress is kept in
 * SharedPreferences.
 */
package app.cloud

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import app.autoreply.StatisticsRepository
import app.diagnostics.AnomalyReporter
import app.offer.window.OfferWindowValidator
import app.security.PinManager
import app.settings.AppSettings
import app.update.UpdateValidator
import cloud.AuthModeStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.CustomerLifetimeExtra
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.AppConfigEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.PromotionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import customer.phone.PhoneNormalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import subscription.SubscriptionManager2
import subscription.TrustedClock


/**
 * The back office (Supabase) sync: pushes this device and its agent, offers, promotion
 * redemptions, subscriptions, payments, summaries, error stats, anomalies, customers and settings,
 * and pulls plans, fleet subscriptions, promotions, app config, the pause flag and the latest
 * version. The syncs run on Dispatchers.IO and report failure as a return value instead of
 * throwing.
 */
class SubscriptionNotifier(private val context: Context) {

    /**
     * Only syncCustomerSummaries reads these keys and ONE_DAY_MS. The "cloud_sync_prefs" file
     * stores that method's checkpoint time and whether its first full upload has finished.
     * ONE_DAY_MS works out to 86,400,000 ms.
     */
    companion object {
        private const val PREFS_NAME = "cloud_sync_prefs"
        private const val KEY_LAST_CUSTOMER_SYNC_AT = "last_customer_sync_at"
        private const val KEY_CUSTOMER_SYNC_BOOTSTRAP_DONE = "customer_sync_bootstrap_done"
        private const val ONE_DAY_MS = 24L * 60L * 60L * 1000L

        /**
         * Writes the offer's time window to [json], or JSON nulls when the window is not valid.
         */
        fun putWindow(json: JSONObject, windowStartMinutes: Int?, windowEndMinutes: Int?) {
            // One validity check decides both columns, so the server never receives a start
            // without an end or the reverse. When the window is invalid, both keys are still
            // written, but with an explicit JSON null value instead of being left out of the
            // payload.
            val valid = OfferWindowValidator.isWindowValid(windowStartMinutes, windowEndMinutes)
            json.put("window_start_minutes", if (!valid) JSONObject.NULL else windowStartMinutes)
            json.put("window_end_minutes", if (!valid) JSONObject.NULL else windowEndMinutes)
        }
    }

    /**
     * The database is opened lazily on first DAO use, so building a notifier does not touch
     * storage. Every DAO call in this class goes through this one instance.
     */
    private val database by lazy { DatabaseProvider.get(context) }

    /**
     * Wall-clock time at which runPeriodicSync last ran its hourly block. It starts at 0, so the
     * first periodic pass always runs that block.
     */
    private var lastSyncMillis: Long = 0L
    private var batchSize: Int = 0
    private var attemptCount: Int = 0

    /**
     * Writes UTC instants with a literal Z suffix. toSyncJson uses it for the created_at,
     * synced_at and updated_at values of transactions.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * A day-only pattern in the device's default time zone, so all time of day is dropped.
     * last_active_at, offer synced_at and updated_at, customer summary dates, subscription start
     * and end dates, and summary_date are all sent as a bare yyyy-MM-dd.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * The same day-only pattern, but in UTC. Only pushFleetSubscription uses it, for the start and
     * end dates it writes to other devices.
     */
    private val utcDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private var syncCount = 0
    private var failureCount = 0
    private var lastSyncAtMillis = 0L
    /**
     * Hash of the last settings JSON that was uploaded successfully. It starts at 0, so the first
     * syncSettings call always uploads.
     */
    private var settingsHash = 0
    /**
     * Hash of the last device-info payload that registerDevice accepted. syncAgentMetadata sets it
     * back to 0 when a heartbeat fails, which forces a full upload on the next call.
     */
    private var lastSyncHash = 0

    /**
     * Because the zone is UTC, the XXX offset prints as Z. The result is a full millisecond
     * timestamp, used for daily summary updated_at, settings_synced_at and paid_at.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    /**
     * A human-readable format in the default locale and time zone. It produces claimed_at on fleet
     * rows this device claims.
     */
    private val displayDateFormat = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())

    fun appContext(): Context = context

    fun dateFormat(): SimpleDateFormat = dateFormat

    /** The phone's SIM slots. */
    @Suppress("DEPRECATION")
    fun countSimSlots(): Int = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).phoneCount

    /** Records the phone's SIM slot count on this device's back-office row. */
    suspend fun registerSimSlots(): Boolean {
        // Returns false before any network call when the client is not configured. Otherwise it
        // writes only the sim_slots column of the row keyed by this device's Android ID and
        // returns DeviceStore's result. Unlike the sync methods, it runs on the caller's
        // dispatcher.
        if (!SupabaseClient.isConfigured()) return false
        return DeviceStore.updateDeviceFields(DeviceInfoProvider.getAndroidId(context), JSONObject().put("sim_slots", countSimSlots()))
    }

    /**
     * Builds one transaction row. local_id plus device_id forms the conflict key that
     * syncTransaction and syncRecentTransactions upsert on. A null amount is sent as 0. created_at
     * comes from the message's receivedAt, while synced_at and updated_at both get the current
     * time.
     */
    private suspend fun toSyncJson(entity: ParsedMessageEntity): JSONObject {
        val json = JSONObject()
        val agentContactId = DeviceInfoProvider.getAgentContactId(context)
        val deviceId = DeviceInfoProvider.getAndroidId(context)

        json.put("local_id", entity.id)
        json.put("receipt", entity.receipt)
        json.put("amount_cents", entity.amountCents ?: 0L)
        json.put("customer_msisdn", entity.msisdn)
        json.put("customer_name", entity.customerName)
        json.put("status", entity.status)
        json.put("error_type", entity.errorType)
        json.put("agent_id", agentContactId)
        json.put("device_id", deviceId)
        json.put("offer_id", entity.offerId)
        json.put("commission_cents", entity.commissionCents)
        json.put("created_at", isoFormat.format(Date(entity.receivedAt)))
        json.put("synced_at", isoFormat.format(Date()))
        json.put("updated_at", isoFormat.format(Date()))

        // Add offer_name from Room
        var offerName = entity.offerName
        // The stored offer name wins. Only when it is blank and an offer id exists does the code
        // fall back to a Room lookup. A failing lookup is swallowed so the transaction still
        // syncs. If the name is still blank afterwards, offer_name is left out of the payload.
        if ((offerName.isNullOrBlank()) && entity.offerId != null) {
            try {
                offerName = database.offerDao().getById(entity.offerId!!)?.name
            } catch (_: Exception) {}
        }
        if (!offerName.isNullOrBlank()) {
            json.put("offer_name", offerName)
        }

        // Add msisdn fields
        if (entity.maskedMsisdn != null) json.put("masked_msisdn", entity.maskedMsisdn)
        // msisdn_resolved is always sent. masked_msisdn and msisdn_source are added only when they
        // are non-null.
        json.put("msisdn_resolved", entity.msisdnResolved)
        if (entity.msisdnSource != null) json.put("msisdn_source", entity.msisdnSource)

        return json
    }

    /**
     * Returns (row count, summed amount of successful rows in cents, count of SUCCESS rows). Any
     * DAO error yields all zeros. syncAgentMetadata then reports that as a 0 success rate and
     * CRITICAL health.
     */
    private suspend fun loadStats(): Triple<Int, Long, Int> {
        return try {
            val total = database.parsedMessageDao().countAll()
            val totalAmount = database.parsedMessageDao().totalAmountSuccess() ?: 0L
            val success = database.parsedMessageDao().countByStatus("SUCCESS")
            Triple(total, totalAmount, success)
        } catch (_: Exception) {
            Triple(0, 0L, 0)
        }
    }

    /**
     * Pull active subscription plans from the server and replace the local cache.
     * Returns the number of plans cached, or 0 when not configured or on failure.
     */
    suspend fun syncSubscriptionPlans(): Int = withContext(Dispatchers.IO) {
        // Pulls the plan catalogue from the server. Nothing local is touched unless the fetch
        // returns rows.
        if (!SupabaseClient.isConfigured()) {
            return@withContext 0
        }
        try {
            // Only active plans are requested, ordered by sort_order ascending. A null result
            // means the fetch failed: the method returns 0 and the existing cache stays as it was.
            val rows = SupabaseClient.fetchRows(
                "subscription_plans",
                "select=*&is_active=eq.true&order=sort_order.asc"
            ) ?: return@withContext 0

            // getString on id, slug or name throws when a field is missing. That aborts the whole
            // mapping into the catch, which returns 0 before the old cache is deleted. The isNull
            // checks keep a JSON null in min_amount, duration_hours or tasks_per_kes as a Kotlin
            // null rather than 0. All rows share one syncedAt.
            val entities = buildList {
                val now = System.currentTimeMillis()
                for (i in 0 until rows.length()) {
                    val obj = rows.getJSONObject(i)
                    add(
                        SubscriptionPlanEntity(
                            id = obj.getString("id"),
                            slug = obj.getString("slug"),
                            name = obj.getString("name").trim(),
                            type = obj.optString("type", "time"),
                            priceKes = obj.optInt("price_kes", 0),
                            minAmount = if (obj.isNull("min_amount")) null else obj.optInt("min_amount"),
                            durationHours = if (obj.isNull("duration_hours")) null else obj.optInt("duration_hours"),
                            tasksPerKes = if (obj.isNull("tasks_per_kes")) null else obj.optInt("tasks_per_kes"),
                            description = obj.optString("description", null),
                            icon = obj.optString("icon", "clock"),
                            color = obj.optString("color", "#10b981"),
                            sortOrder = obj.optInt("sort_order", 0),
                            isFeatured = obj.optBoolean("is_featured", false),
                            isActive = obj.optBoolean("is_active", true),
                            syncedAt = now
                        )
                    )
                }
            }

            val dao = database.subscriptionPlanDao()
            // The cache is replaced, not merged: plans missing from the server result disappear
            // locally. A successful but empty result leaves the cache empty and returns 0.
            dao.deleteAll()
            dao.insertAll(entities)
            entities.size
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Tries each pattern in order and returns the first parse that succeeds as epoch milliseconds,
     * or null. Every pattern is forced to UTC, so literal-Z strings are read as UTC and XXX
     * patterns use the offset written in the text. A bare yyyy-MM-dd value matches none of the
     * patterns and yields null, and each caller then applies its own fallback.
     */
    private fun parseTimestamp(timestamp: String?): Long? {
        if (timestamp.isNullOrBlank()) return null
        // A new list of formatters is built on each call, so parsing shares no formatter state
        // with the instance fields.
        val formats = listOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
        )
        for (format in formats) {
            format.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val date = format.parse(timestamp)
                if (date != null) {
                    return date.time
                }
            } catch (_: Exception) {}
        }
        return null
    }


    /**
     * Queues a copy of one local subscription as a pending fleet_subscriptions row for each target
     * device, skipping this device. Each target then claims its row through its own
     * syncSubscriptions. The return value is the number of targets that have the row when this
     * finishes, whether they already had it or got it now.
     */
    suspend fun pushFleetSubscription(
        sub: SubscriptionEntity,
        targetDeviceIds: List<String>
    ): Int = withContext(Dispatchers.IO) {
        // Returns 0 with no anomaly report when the client is not configured, even if targets were
        // given.
        if (!SupabaseClient.isConfigured) return@withContext 0
        val sourceDeviceId = DeviceInfoProvider.getAndroidId(context)
        // With no agent contact the push returns 0. An id without @ gets "@agent.local" appended,
        // the same rule syncSubscriptions applies before comparing a row's email, so the receiving
        // device accepts rows addressed this way.
        val email = (DeviceInfoProvider.getAgentContactId(context) ?: return@withContext 0).let {
            if (!it.contains("@")) "$it@agent.local" else it
        }
        val failedDevices = mutableListOf<String>()
        // Only the sending device is removed from the list; duplicates are kept. With targets [A,
        // A, self], totalDevices is 2. The first A inserts, the second A finds that row in the
        // duplicate check and is counted too, so the result is 2.
        val filteredDevices = targetDeviceIds.filter { it != sourceDeviceId }
        val totalDevices = filteredDevices.size
        
        var succeededCount = 0
        for (deviceId in filteredDevices) {
            // Each device gets up to three attempts. A failed insert or an exception sets
            // retryCount to 1 and waits 500 ms, then 2 and waits 1000 ms. The third failure gives
            // 3, which is above maxRetries, so the device is recorded as failed. success then ends
            // the loop.
            var retryCount = 0
            val maxRetries = 2
            var success = false
            while (!success) {
                try {
                    // The duration is kept but the dates are moved to the trusted current time. A
                    // 30-day source subscription gives the target a start of today's UTC date and
                    // an end 30 days later, with the time of day dropped by the date-only format.
                    val duration = sub.endDate - sub.startDate
                    val now = TrustedClock.now()
                    val startDate = utcDateFormat.format(Date(now))
                    val endDate = utcDateFormat.format(Date(now + duration))
                    // The subscription's own creation time names this purchase, as a claim names a
                    // row without a reference (FLEET_<millis>).
                    val transactionId = "FLEET_${sub.createdAt}"
                    // Without a payment reference the device cannot be checked for duplicates
                    if (transactionId.isBlank()) {
                        failedDevices.add(deviceId)
                        break
                    }
                    // The duplicate check is keyed on the target device and the payment reference
                    // derived from sub.createdAt. Pushing the same local subscription to the same
                    // device twice therefore finds the first row instead of inserting another. A
                    // null result marks the device as failed at once, without retries.
                    val checkResult = SupabaseClient.fetchRows("fleet_subscriptions", "select=id&target_device_id=eq.$deviceId&payment_reference=eq.$transactionId") as JSONArray?
                    if (checkResult == null) {
                        failedDevices.add(deviceId)
                        break
                    }
                    if (checkResult.length() > 0) {
                        // Device already has this subscription
                        succeededCount++
                        success = true
                    } else {
                        // Rows are written with status pending, which is what the target's
                        // syncSubscriptions fetches. Task counts are copied as they are. No
                        // amount_kes is set, so the claimer reads 0 there.
                        val json = JSONObject().apply {
                            put("target_device_id", deviceId)
                            put("source_device_id", sourceDeviceId)
                            put("email", email)
                            put("plan_type", sub.planType.trim())
                            put("start_date", startDate)
                            put("end_date", endDate)
                            put("remaining_tasks", sub.remainingTasks)
                            put("total_tasks", sub.totalTasks)
                            put("payment_reference", transactionId)
                            put("status", "pending")
                        }
                        val result = SupabaseClient.insertRow("fleet_subscriptions", json)
                        if (result) {
                            succeededCount++
                            success = true
                            try {
                                // The notification goes only to a device with a stored FCM token.
                                // It is sent through the send-push function. Its exceptions are
                                // caught here, so a delivery problem never moves the device into
                                // the retry or failed path.
                                val fcmToken = DeviceStore.findFcmToken(deviceId)
                                if (!fcmToken.isNullOrBlank()) {
                                    val pushBody = JSONObject().apply {
                                        put("target", fcmToken)
                                        put("targetType", "token")
                                        put("targetName", deviceId)
                                        put("title", "Subscription Activated")
                                        put("body", "A ${sub.planType} subscription has been added to this device.")
                                        put("type", "fleet_subscription")
                                    }
                                    SupabaseClient.invokeFunctionBody("send-push", pushBody)
                                }
                            } catch (e: Exception) {
                                // A failed push does not undo the queued subscription
                            }
                        } else {
                            // A false from insertRow uses the same backoff and failure rule as an
                            // exception.
                            retryCount++
                            if (retryCount <= maxRetries) delay(retryCount * 500L) else { failedDevices.add(deviceId); success = true }
                        }
                    }
                } catch (e: Exception) {
                    // Each retry starts again from the duplicate check. An insert that reached the
                    // server but threw locally is found on the next pass and counted, rather than
                    // inserted a second time.
                    retryCount++
                    if (retryCount <= maxRetries) delay(retryCount * 500L) else { failedDevices.add(deviceId); success = true }
                }
            }
        }
        
        // An anomaly is reported only when some target did not end up with the row. With no
        // targets after filtering, 0 equals 0 and nothing is reported.
        if (succeededCount != totalDevices) {
            val failureDetails = "Fleet subscription push incomplete: $succeededCount/$totalDevices succeeded. Failed devices: $failedDevices"
            AnomalyReporter.reportError(
                category = AnomalyCategory.SYNC,
                message = failureDetails,
                metadata = mapOf(
                    "failedDevices" to failedDevices
                )
            )
        }
        succeededCount
    }


    // ── Metadata sync ──

    /**
     * Syncs device + agent metadata to the server, or only refreshes last_active_at when
     * nothing changed since the last successful sync.
     */
    suspend fun syncAgentMetadata(): Boolean = withContext(Dispatchers.IO) {
        // Builds one device-info object from many independent sources, then chooses between a full
        // registration and a heartbeat by comparing payload hashes.
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context)
            // No upload happens without an agent contact, or when the contact starts with
            // "device_".
            if (agentId.isNullOrBlank()) return@withContext false
            if (agentId.startsWith("device_")) return@withContext false
            val deviceId = DeviceInfoProvider.getAndroidId(context)

            // buildDeviceInfo supplies the base object. Keys put afterwards replace any of the
            // same name, and its operation_mode value later decides whether queue stats are added.
            val deviceInfo = DeviceInfoProvider.buildDeviceInfo(context)
            val email = if (agentId.contains("@")) agentId else "$agentId@agent.local"
            deviceInfo.put("identifier", deviceId)
            deviceInfo.put("device_id", deviceId)
            deviceInfo.put("name", Build.MODEL)
            deviceInfo.put("email", email)

            // Transaction throughput and health (total, amount in cents, successes)
            val offerCounts = loadStats()
            // Success rate is successes divided by total, times 100. For example, 170 of 200 gives
            // 85.0, which is HEALTHY; 119 of 200 gives 59.5, which is CRITICAL; zero transactions
            // gives 0 and CRITICAL. WARNING covers 60 up to just under 85.
            val successRate = if (offerCounts.first > 0) {

                offerCounts.third.toFloat() / offerCounts.first.toFloat() * 100f
            } else {
                0f
            }
            deviceInfo.put("total_transactions", offerCounts.first)

            deviceInfo.put("total_amount_cents", offerCounts.second)
            deviceInfo.put("success_rate", successRate.toDouble())
            deviceInfo.put("health_status", when {
                successRate >= 85f -> "HEALTHY"
                successRate >= 60f -> "WARNING"
                else -> "CRITICAL"
            })

            // PIN hash
            try {
                // The hash is looked up by Firebase uid first, then by agent contact, then the
                // default hash. pin_hash is left out when all three are blank. Each optional
                // section has its own catch, so one failing source only drops its keys.
                val pinManager = PinManager(context)
                val uid = FirebaseAuth.getInstance().currentUser?.uid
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
                // Reports the local pause state. refreshDeviceFlag carries the server's flag in
                // the opposite direction.
                val isPaused = appSettings.processingPaused.first()
                deviceInfo.put("is_paused", isPaused)
            } catch (e: Exception) {
                e.message
            }

            // FCM token
            try {
                // await suspends on the Firebase Task until the token is available or the task
                // fails.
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
                // A missing balance is sent as the string "0.00".
                val balance = appSettings.getFlowByKey("airtime_balance").first()
                deviceInfo.put("airtime_balance", balance ?: "0.00")
            } catch (e: Exception) {
                e.message
            }
            try {
                val statsRepo = StatisticsRepository(context)
                // Converts to cents and truncates the result, so 12.345 becomes 1234.
                val todayAirtime = statsRepo.getTotalAirtimeUsed().first() ?: 0.0
                deviceInfo.put("airtime_used_today_cents", (todayAirtime * 100).toLong())
            } catch (e: Exception) {
                e.message
            }

            // Transaction stats for today
            try {
                // Local midnight of the current day, found by zeroing every field below the hour
                // in the default time zone.
                val todayStart = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                val dao = database.parsedMessageDao()
                // Each status count falls back to 0 independently.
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
                // The cutoff is again local midnight of the current day, the same instant as
                // todayStart above.
                val yesterday = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                val failures = database.parsedMessageDao().getFailedTransactionsAfter(yesterday)
                val breakdown = JSONObject()
                // Counts failures per error type, with null types under OTHER. For example, errors
                // [TIMEOUT, null, TIMEOUT] give {"TIMEOUT":2,"OTHER":1}.
                failures.forEach { msg ->
                    val key = msg.errorType ?: "OTHER"
                    breakdown.put(key, breakdown.optInt(key, 0) + 1)
                }
                deviceInfo.put("error_breakdown", breakdown)
            } catch (e: Exception) {
                e.message
            }

            // Queue stats (server mode only)
            val currentMode = deviceInfo.optString("operation_mode", "STANDALONE")
            // Queue and worker counts are added only when buildDeviceInfo reported SERVER. A
            // missing key counts as STANDALONE. A worker counts as connected if it was active
            // within the last 300,000 ms, which is 5 minutes.
            if (currentMode == "SERVER") {
                try {
                    val jobQueueDao = database.jobQueueDao()
                    val workerDao = database.workerDao()
                    val queuePending = jobQueueDao.getJobCountByStatus("PENDING")
                    val queueProcessing = jobQueueDao.getJobCountByStatus("ASSIGNED")
                    val queueCompleted = jobQueueDao.getJobCountByStatus("COMPLETED")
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
            // last_active_at is day-only. Within one day it does not change, so an otherwise
            // identical payload keeps the same hash and only a heartbeat is sent.
            deviceInfo.put("last_active_at", now)

            // Any changed value, including counts, balance or pause state, gives a new String hash
            // and a full registerDevice call. lastSyncHash is updated only when that call
            // succeeds, so a failed registration is retried in full next time.
            val hash = deviceInfo.toString().hashCode()
            if (hash != lastSyncHash) {
                val result = DeviceStore.registerDevice(email, deviceId, deviceInfo)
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
            e.message
            // Any uncaught failure is logged under sync_agent_metadata and returns false.
            App.logException(e, "sync_agent_metadata")
            false
        }
    }



    /**
     * Sync unsynced anomalies to cloud.
     */
    suspend fun syncAnomalies(): Int = withContext(Dispatchers.IO) {
        // Uploads locally stored anomalies in one batch. It returns the batch size on both upload
        // outcomes and 0 when there is nothing to send or an exception occurs.
        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val email = DeviceInfoProvider.getAgentContactId(context) ?: "unknown@agent.local"
            val appVersion = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName

            val anomalyDao = database.anomalyDao()

            // Get unsynced anomalies
            val anomalies = anomalyDao.getUnsyncedAnomalies()

            // With no unsynced anomalies it returns 0 before any network call.
            if (anomalies.isEmpty()) {
                return@withContext 0
            }

            // Convert to JSON array for batch insert
            val anomaliesArray = JSONArray()
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            isoFormat.timeZone = TimeZone.getTimeZone("UTC")

            anomalies.forEach { anomaly ->
                val json = JSONObject().apply {
                    // The local id is sent as the server id. Each anomaly keeps the device, email
                    // and app version it recorded, and the current values fill in only where those
                    // are null.
                    put("id", anomaly.id)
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
                // Rows are marked with one shared syncedAt only after the insert succeeds. After a
                // failure they stay unsynced and are sent again on the next call.
                anomalyDao.markAsSynced(anomalyIds, syncedAt)

                // Cleanup old synced records (> 7 days)
                val sevenDaysAgo = syncedAt - (7 * 24 * 60 * 60 * 1000)
                // Synced rows older than 7 days (7*24*60*60*1000 = 604,800,000 ms) are purged,
                // counted from this sync's time.
                anomalyDao.deleteOldSyncedAnomalies(sevenDaysAgo)
            }

            anomalies.size
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Sync customer summary data to Supabase
     */
    suspend fun syncCustomerSummaries(force: Boolean = false): Int = withContext(Dispatchers.IO) {
        // Check if Supabase is configured
        if (!SupabaseClient.isConfigured()) {
            // Returns 0 when nothing ran, -1 for a missing agent or any failure, and otherwise the
            // number of summaries upserted.
            return@withContext 0
        }

        // Check app mode - skip in WORKER mode
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // The mode is read from the "app_settings" preferences, and WORKER devices skip this sync
        // entirely.
        val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

        if (appMode == "WORKER") {
            return@withContext 0
        }

        try {
            val syncPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The checkpoint is the start time of the last sync that completed; 0 means none has.
            var checkpointMillis = syncPrefs.getLong(KEY_LAST_CUSTOMER_SYNC_AT, 0L)
            val bootstrapDone = syncPrefs.getBoolean(KEY_CUSTOMER_SYNC_BOOTSTRAP_DONE, false)
            val nowMillis = System.currentTimeMillis()

            // Forced and bootstrap syncs bypass the gate; otherwise sync at most once a day
            // and only when there are new transactions since the last checkpoint.
            val isBootstrapSync = force || !bootstrapDone || checkpointMillis == 0L
            // Outside bootstrap, two gates apply. A checkpoint 20 hours old gives an elapsed time
            // of 72,000,000 ms, below 86,400,000, so the method returns 0. A checkpoint 30 hours
            // old still returns 0 unless a transaction was stored after it.
            if (!isBootstrapSync) {
                val elapsed = nowMillis - checkpointMillis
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
            // A missing agent is reported as -1, which keeps it distinct from the 0 of "nothing to
            // sync".
            if (userId == null || userId.isBlank()) {
                return@withContext -1
            }

            val deviceId = DeviceInfoProvider.getAndroidId(context)
            // One timestamp serves as updated_at for every row and becomes the new checkpoint.
            // Customers changed during the run therefore fall after the checkpoint and are picked
            // up next time.
            val summariesSyncedAt = nowMillis
            var syncedCount = 0
            // Pages are read with a keyset cursor. The lastSeen and phone of each page's last row
            // are passed back for the next page of 200. A bootstrap starts at 0 and sends every
            // customer; an incremental run starts at the checkpoint.
            var lastSeen = if (isBootstrapSync) 0L else checkpointMillis
            var lastPhoneInBatch = ""
            var completedNormally = false

            while (true) {
                val customers = database.customerDao()
                    .getUpdatedSinceKeyset(lastSeen, lastPhoneInBatch, 200)
                // An empty page means every customer has been read.
                if (customers.isEmpty()) {
                    completedNormally = true
                    break
                }

                // Look up both the normalized and the local form of each phone.
                val summaries = JSONArray()
                // Lifetime extras are fetched for the whole page in one call and then read by
                // normalized phone.
                val lifetimeExtrasByPhone = CustomerLifetimeExtra.byPhone(database.parsedMessageDao(), customers.map { it.phone })

                // A customer whose phone does not normalize is skipped but still moves the cursor
                // forward, because the cursor comes from the raw page.
                customers.forEach { customer ->
                    val normalizedPhone = PhoneNormalizer.normalize(customer.phone) ?: return@forEach
                    val extra = lifetimeExtrasByPhone[normalizedPhone]

                    // When no extras exist, counts become 0, the last purchase date falls back to
                    // the customer's lastSeen, the name falls back to "Unknown", and first
                    // purchase and successful purchases are sent as absent.
                    summaries.put(
                        SaleJsonBuilder.buildSaleJson(
                            agentId = userId,
                            deviceId = deviceId,
                            customerMsisdn = normalizedPhone,
                            customerName = customer.name ?: "Unknown",
                            customerTotalPurchases = extra?.totalPurchases ?: 0,
                            customerTotalSpentCents = extra?.totalSpentCents ?: 0L,
                            lastPurchaseIso = extra?.lastPurchase?.let { dateFormat.format(Date(it)) }
                                ?: dateFormat.format(Date(customer.lastSeen)),
                            updatedAtIso = dateFormat.format(Date(summariesSyncedAt)),
                            customerFirstPurchase = extra?.firstPurchase?.let { dateFormat.format(Date(it)) },
                            customerSuccessfulPurchases = extra?.successfulPurchases
                        )
                    )
                }

                // Upsert customer summaries.
                if (summaries.length() > 0) {
                    // The upsert is keyed on phone, agent and device. On failure the method
                    // returns -1 without saving the checkpoint, so the next run starts again from
                    // the old one and re-sends those pages as upserts.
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

                // The cursor moves to the last raw row of the page.
                val lastCustomer = customers.last()
                lastSeen = lastCustomer.lastSeen
                lastPhoneInBatch = lastCustomer.phone
                // A page shorter than 200 is taken as the last one, which saves one empty query.
                if (customers.size < 200) {
                    completedNormally = true
                    break
                }
            }

            // Only a run that read every page records the start time as the checkpoint and marks
            // bootstrap done. apply writes the preferences in the background.
            if (completedNormally) {
                syncPrefs.edit()
                    .putLong(KEY_LAST_CUSTOMER_SYNC_AT, summariesSyncedAt)
                    .putBoolean(KEY_CUSTOMER_SYNC_BOOTSTRAP_DONE, true)
                    .apply()
            }

            syncedCount
        } catch (e: Exception) {
            // Exceptions are logged and reported as -1, the same code as an upsert failure.
            App.logException(e, "sync_customer_summaries")
            -1 // Return -1 to indicate failure
        }
    }


    /**
     * Uploads one row of today's totals and returns the upsert result, or false on a missing
     * agent, an unconfigured client or an exception.
     */
    suspend fun syncDailySummary(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false

        try {
            // A null or blank agent contact stops the sync.
            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext false
            if (agentId.isBlank()) return@withContext false
            val androidId = DeviceInfoProvider.getAndroidId(context)

            // Calculate today's summary
            val today = dateFormat.format(System.currentTimeMillis())

            // Aggregate from local parsed messages
            val startOfDay = dateFormat.parse(today)?.time ?: System.currentTimeMillis()
            // Today's local date string is parsed back to local midnight, and the window ends
            // exactly 86,400,000 ms later.
            val endOfDay = startOfDay + (24 * 60 * 60 * 1000L) // +24 hours

            // The totals are computed in memory from every transaction in the window. Statuses
            // other than SUCCESS and FAILED count only toward total_transactions.
            val todayTransactions = database.parsedMessageDao().getAllTransactionsBetween(startOfDay, endOfDay)
            val successfulTransactions = todayTransactions.filter { it.status == "SUCCESS" }
            val failedTransactions = todayTransactions.filter { it.status == "FAILED" }

            // Revenue adds the amounts of successful transactions, with null counted as 0. Profit
            // and commission are both the sum of commissionCents, so the two columns always match.
            val totalRevenueCents = successfulTransactions.sumOf { it.amountCents ?: 0L }
            val totalProfitCents = successfulTransactions.sumOf { it.commissionCents }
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

            // Because the upsert conflicts on agent, device and summary date, every call on the
            // same day overwrites that day's row instead of adding one.
            success
        } catch (e: Exception) {
            e.message
            App.logException(e, "sync_daily_summary")
            false
        }
    }

    /**
     * Syncs today's error statistics, one row per error type.
     */
    suspend fun syncErrorStats(): Boolean = withContext(Dispatchers.IO) {
        // Uploads one row per error type for today. It returns true once the loop finishes,
        // whatever the individual upserts did.
        if (!SupabaseClient.isConfigured()) return@withContext false

        try {
            // Unlike syncDailySummary, a blank agent contact is not rejected here; only null is.
            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext false
            val androidId = DeviceInfoProvider.getAndroidId(context)
            val today = dateFormat.format(Date())

            // Aggregate failed transactions by error type for today
            val startOfDay = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
            }.timeInMillis

            // The cutoff zeroes hours, minutes and seconds but not milliseconds, so it lies 0 to
            // 999 ms after local midnight.
            val failedTransactions = database.parsedMessageDao()
                .getFailedTransactionsAfter(startOfDay)

            // Failures are grouped by error type, with null grouped under OTHER.
            val errorTypeCounts = failedTransactions.groupBy { it.errorType ?: "OTHER" }
            val zeroedCounts = mutableMapOf<String, Int>()

            // Error types already stored for today are reset to zero unless counted again
            try {
                // Types the server already holds for this device and date are first set to 0, then
                // replaced by any fresh count. For example, if the server has TIMEOUT and BALANCE
                // and local data has three TIMEOUT failures, the upserts send TIMEOUT=3 and
                // BALANCE=0. A failed fetch only skips the zeroing.
                val response = SupabaseClient.fetchRows(
                    "error_stats",
                    "select=error_type&device_id=eq.$androidId&date=eq.$today"
                )
                if (response != null) {
                    for (i in 0 until response.length()) {
                        val row = response.getJSONObject(i)
                        val errorType = row.optString("error_type", "")
                        if (errorType.isNotEmpty()) {
                            zeroedCounts[errorType] = 0
                        }
                    }
                }
            } catch (e: Exception) {
                e.message
            }

            errorTypeCounts.forEach { (errorType, transactions) ->
                zeroedCounts[errorType] = transactions.size
            }

            var upsertCount = 0
            // Each type gets its own upsert on device, date and error type. A failure is swallowed
            // so the remaining types are still sent.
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

            true
        } catch (e: Exception) {
            e.message
            false
        }
    }

    /**
     * Hands the agent number and this notifier to FcmTokenSyncer on the IO dispatcher and returns
     * its result.
     */
    suspend fun syncForAgent(agentNumber: String): Boolean = withContext(Dispatchers.IO) {
        return@withContext FcmTokenSyncer.sync(agentNumber, this@SubscriptionNotifier)
    }


    /**
     * Sync all offers to Supabase.
     *
     * Offers are upserted on the composite key (device_id, local_id); cloud offers of this
     * device that no longer exist locally are deleted afterwards.
     */
    suspend fun syncOffers(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            // Without an agent contact nothing is sent and the result is false.
            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext false
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            
            // Get all local offers
            val localOffers = database.offerDao().getAllOffersSync()
            // Per-offer success, failure and revenue figures come from one grouped query. An offer
            // with no stats row reports zeros.
            val syncStats = database.parsedMessageDao()
                .getSyncStatsGroupedByOffer()
                .associateBy { it.offerId }
            
            // Accumulate the whole offer set into ONE JSON array and upsert it once on the
            // (device_id, local_id) key, then run one de-sync DELETE instead of per-offer writes.
            val batchPayload = JSONArray()
            for (offer in localOffers) {
                val stat = syncStats[offer.id]
                val payload = JSONObject().apply {
                    put("agent_id", agentId)
                    put("device_id", deviceId)
                    // The local offer id; together with device_id it is the upsert key.
                    put("local_id", offer.id)
                    put("name", offer.name)
                    put("category", offer.category.name)
                    put("price_cents", offer.priceCents)
                    put("profit_cents", offer.commissionCents)
                    put("ussd_template", offer.ussdTemplate)
                    put("success_count", stat?.successCount ?: 0)
                    put("failure_count", stat?.failedCount ?: 0)
                    put("total_revenue_cents", stat?.revenueCents ?: 0L)
                    put("is_active", offer.isActive)
                    put("is_online_visible", offer.isOnlineVisible)
                    // The window columns go through the shared validity check, so invalid windows
                    // are sent as nulls.
                    putWindow(this, offer.windowStartMinutes, offer.windowEndMinutes)
                    // Both timestamps are day-only local dates, not full instants.
                    put("synced_at", dateFormat.format(Date()))
                    put("updated_at", dateFormat.format(Date()))
                }
                batchPayload.put(payload)
            }
            // One upsert for the full offer set. On a whole-batch failure fall back to
            // per-offer upserts on the same key.
            val batchUpserted = if (batchPayload.length() > 0) {
                // A successful batch counts every offer in it as upserted.
                val ok = SupabaseClient.upsertMinimal(
                    "offers",
                    batchPayload,
                    conflictColumns = "device_id,local_id"
                )
                if (ok) {
                    batchPayload.length()
                } else {
                    // Fallback: per-offer upsert. Counts per-offer successes so the
                    // return value reflects actual upserts.
                    var successCount = 0
                    // In the fallback each offer is retried alone with the same conflict key, and
                    // only those accepted are counted.
                    for (i in 0 until batchPayload.length()) {
                        val payload = batchPayload.getJSONObject(i)
                        try {
                            if (SupabaseClient.upsertMinimal(
                                    "offers",
                                    payload,
                                    conflictColumns = "device_id,local_id"
                                )
                            ) {
                                successCount++
                            }
                        } catch (e: Exception) {
                            // A failing offer does not stop the remaining upserts.
                        }
                    }
                    successCount
                }
            } else 0

            // De-sync: remove cloud offers that no longer exist locally, issued ONCE
            // as a single table-level DELETE scoped to this device (device_id).
            try {
                // The de-sync runs even when every upsert failed. Local ids are rendered by
                // OfferIdMapper.toDeviceText and joined with commas, and any cloud row of this
                // device whose local_id is not in that list is deleted. With no local offers,
                // every cloud offer of this device is deleted.
                if (localOffers.isNotEmpty()) {
                    val activeLocalIds = localOffers.joinToString(",") { OfferIdMapper.toDeviceText(it) }
                    SupabaseClient.deleteWhere(
                        "offers",
                        "device_id=eq.$deviceId&local_id=not.in.($activeLocalIds)"
                    )
                } else {
                    // No local offers left: remove all of this device's cloud offers in one shot.
                    SupabaseClient.deleteWhere("offers", "device_id=eq.$deviceId")
                }
            } catch (e: Exception) {
                // A failed de-sync does not change the upsert result.
            }
            // The result is true only if at least one offer was upserted. With no local offers it
            // is false, even when the delete succeeded.
            batchUpserted > 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Sync promotion remaining values and statuses to Supabase
     */
    suspend fun syncPromotions(): Int = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext 0
        try {
            val dao = database.promotionDao()
            // Only redemptions with pending local changes are sent; with none, the method returns
            // 0 at once.
            val dirtyRedemptions = dao.getDirtyPromotions()
            if (dirtyRedemptions.isEmpty()) return@withContext 0

            var totalSynced = 0
            for (redemption in dirtyRedemptions) {
                try {
                    // For example, a redemption with remaining value 0, or one whose expiresAt is
                    // earlier than now, is sent as expired. Otherwise its stored status is kept.
                    val body = org.json.JSONObject().apply {
                        put("remaining_value", redemption.remainingValue)
                        // Used-up or past-expiry redemptions are reported as expired.
                        val newStatus = if (redemption.remainingValue <= 0 || redemption.expiresAt < System.currentTimeMillis()) "expired" else redemption.status
                        put("status", newStatus)
                    }
                    // Each redemption is patched by its id. Only a successful patch clears the
                    // dirty mark. A failed one stays dirty, is sent again next time, and is also
                    // kept out of syncPromotions2's overwrite.
                    val success = SupabaseClient.patchWhereMinimal("promotion_redemptions", body, "id=eq.${redemption.id}")
                    if (success) {
                        dao.markAsSynced(redemption.id)
                        totalSynced++
                    }
                } catch (e: Exception) {
                    // A failing redemption does not stop the remaining ones.
                }
            }
            totalSynced
        } catch (e: Exception) {
            0
        }
    }


    // Gathers the app settings and uploads them unless they match the last synced snapshot.
    suspend fun syncSettings(): Unit = withContext(Dispatchers.IO) {
        // Returns silently in every case, so callers cannot tell whether the settings were
        // uploaded.
        if (!SupabaseClient.isConfigured()) return@withContext
        try {
            val androidId = DeviceInfoProvider.getAndroidId(context)
            val appSettings = AppSettings(context)
            // Reads the current value of each settings flow once, plus the static toggles, into
            // one snapshot.
            val settings = org.json.JSONObject().apply {
                put("auto_reply_enabled", appSettings.autoReplyEnabled.first())
                put("retry_enabled", appSettings.retryEnabled.first())
                put("sms_intake_enabled", appSettings.smsIntakeEnabled.first())
                put("ussd_automation_enabled", appSettings.ussdAutomationEnabled.first())
                put("sms_confirmations_enabled", appSettings.smsConfirmationsEnabled.first())
                put("max_retry_count", appSettings.maxRetryCount.first())
                put("session_timeout_seconds", appSettings.sessionTimeoutSeconds.first())
                put("ussd_speed_delay_ms", appSettings.ussdSpeedDelayMs.first())
                put("retry_delay_preset", appSettings.retryDelayPreset.first())
                put("processing_mode", appSettings.processingMode.first())
                put("sim_selection", appSettings.simSelection.first())
                put("sim1_receive_payments", appSettings.sim1ReceivePayments.first())
                put("sim2_receive_payments", appSettings.sim2ReceivePayments.first())
                put("sim1_run_ussd", appSettings.sim1RunUssd.first())
                put("sim2_run_ussd", appSettings.sim2RunUssd.first())
                put("sim1_auto_reply", appSettings.sim1AutoReply.first())
                put("sim2_auto_reply", appSettings.sim2AutoReply.first())
                put("ussd_auto_switch_enabled", AppSettings.isUssdAutoSwitchEnabled(context))
                put("smart_keyword_recovery_enabled", AppSettings.isSmartKeywordRecoveryEnabled(context))
                put("auto_topup_enabled", AppSettings.isAutoTopupEnabled(context))
                put("auto_fallback_enabled", AppSettings.isAutoFallbackEnabled(context))
                put("unmatched_topup_enabled", AppSettings.isUnmatchedTopupEnabled(context))
                put("auto_reschedule_enabled", AppSettings.isAutoRescheduleEnabled(context))
            }
            val settingsState = settings.toString()
            // Nothing is sent when the snapshot's String hash matches the last upload. The
            // snapshot is stored as a string in settings_state. settingsHash moves only after a
            // successful update, so a failed upload is retried on the next call.
            val currentHash = settingsState.hashCode()
            if (currentHash == settingsHash) return@withContext
            val values = JSONObject().apply {
                put("settings_state", settingsState)
                put("settings_synced_at", timestampFormat.format(Date()))
            }
            val success = DeviceStore.updateDeviceFields(androidId, values)
            if (success) {
                settingsHash = currentHash
            }
        } catch (e: Exception) {
            e.message
        }
    }


    /** Sync a single transaction using its numeric ID. */
    suspend fun syncTransaction(
        localId: Long
    ): Unit = withContext(Dispatchers.IO) {
        // Uploads one transaction. A missing row and any failure are both ignored without a
        // result.
        if (!SupabaseClient.isConfigured()) return@withContext

        try {
            val transaction = database.parsedMessageDao().getById(localId) ?: return@withContext
            val txJson = toSyncJson(transaction)

            // The conflict columns match toSyncJson's local_id and device_id, so syncing the same
            // transaction again updates its row.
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
    suspend fun syncSubscriptions2(): Boolean = withContext(Dispatchers.IO) {
        // Pushes the single active local subscription to the subscriptions table, patching an
        // existing row or inserting a new one.
        if (!SupabaseClient.isConfigured()) {
            return@withContext false
        }

        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context)
            if (agentId == null) {
                return@withContext false
            }

            // The active subscription is chosen at trusted time instead of the device clock.
            val local = database.subscriptionDao().getActiveSubscriptionSync(
                TrustedClock.now()
            )

            if (local == null) {
                // Already well-defined state, not a sync failure but we did nothing.
                return@withContext true
            }

            val deviceId = DeviceInfoProvider.getAndroidId(context)

            // Check whether a record for this agent, device and plan already exists.
            val normType = local.planType.trim()
            // The same filter, with the plan type trimmed, is used for the existence check and for
            // the patch, so the patch hits exactly the rows the check found.
            val patchUrl = "agent_id=eq.$agentId&device_id=eq.$deviceId&plan_type=eq.$normType"

            val existsCountResponse = SupabaseClient.fetchRows(
                table = "subscriptions",
                query = "select=id&$patchUrl&limit=1"
            )

            // A failed lookup returns null and is treated as "no row", which leads to an insert.
            val exists = (existsCountResponse?.length() ?: 0) > 0

            val isClockSynced = TrustedClock.isSynced()

            val payload = JSONObject().apply {
                put("agent_id", agentId)
                put("device_id", deviceId)
                put("plan_type", normType)
                put("status", if (local.isActive) "ACTIVE" else "EXPIRED")
                put("remaining_tasks", local.remainingTasks)
                put("total_tasks", local.totalTasks)

                // Dates of an existing record are only overwritten when the clock is trusted.
                if (!exists || isClockSynced) {
                    // For example, with an existing row and an unsynced clock, the payload leaves
                    // out both dates, so the server keeps its own. A new row always gets dates.
                    put("start_date", dateFormat.format(java.util.Date(local.startDate)))
                    put("end_date", dateFormat.format(java.util.Date(local.endDate)))
                }
            }

            // The method returns the result of whichever write was chosen.
            val success = if (exists) {
                SupabaseClient.patchWhereMinimal("subscriptions", payload, patchUrl)
            } else {
                SupabaseClient.insertRow("subscriptions", payload)
            }

            success
        } catch (error: Exception) {
            // Exceptions are reported as a SYNC anomaly and the method returns false.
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
        // Returns how many of the selected transactions were upserted, or 0 when not configured or
        // on error.
        if (!SupabaseClient.isConfigured()) {
            return@withContext 0
        }

        try {
            // Covers the last 86,400,000 ms by the device clock.
            val cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L

            val dao = database.parsedMessageDao()
            val transactions = dao.getAllTransactionsAfter(cutoff)
            // At most 50 rows are sent, the first 50 in the order the DAO returns them.
            val limited = transactions.take(50)

            val statusCounts = limited.groupBy { it.status }.mapValues { it.value.size }

            var syncedCount = 0

            // Each transaction is upserted on its own, and failures are skipped so the rest still
            // go through.
            for (transaction in limited) {
                try {
                    val txJson = toSyncJson(transaction)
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
            syncedCount
        } catch (error: Exception) {
            App.logException(error, "cloud_sync")
            0
        }
    }

    /**
     * Delegates to [SupabaseClient.checkHealth] and returns its result.
     */
    suspend fun flushPendingSync() = SupabaseClient.checkHealth()


    /**
     * Reconciliation job that syncs local subscription state with the server.
     */
    suspend fun reconcileSubscriptions(): Boolean = withContext(Dispatchers.IO) {
        // Compares local active subscriptions with the server and updates validation times, end
        // dates or the active flag. It returns true when the sweep completes and false when not
        // configured or on exception.
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val subscriptionDao = database.subscriptionDao()

            // Capture authoritative time once for the whole reconciliation sweep
            val syncTimestamp = TrustedClock.now()

            // 1. Get all active local subscriptions
            val subscriptionsToReconcile = subscriptionDao.getAllActiveSubscriptions(syncTimestamp)
            // With nothing active locally it returns true without a network call, and the final
            // NTP sync is skipped too.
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
            // When the fetch fails, this map stays empty, so every local subscription goes on to
            // the fleet-claim and grace-period checks.
            val serverSubs = mutableMapOf<String, ServerSubInfo>()
            if (serverRows != null) {
                for (i in 0 until serverRows.length()) {
                    val row = serverRows.getJSONObject(i)
                    val pType = row.optString("plan_type", "").trim()
                    if (pType.isNotEmpty()) {
                        // Keep the one with the latest end_date for each plan_type
                        val existing = serverSubs[pType]
                        val currentEnd = parseTimestamp(row.optString("end_date"))
                        // For each plan type the first row is always taken, and a later row
                        // replaces it only if it has a parsed end date later than the kept one. So
                        // [end null, end X] keeps X, and [end X, end null] also keeps X.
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
            // The plan types of rows this device has claimed count as proof a subscription still
            // exists, even without a matching subscriptions row.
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
                val serverSub = serverSubs[pType]

                // A matching server row refreshes lastValidatedAt at the sweep's timestamp.
                if (serverSub != null) {
                    // Always update last_validated_at when the server has a matching row
                    subscriptionDao.updateLastValidatedAt(localSub.id, syncTimestamp)

                    // Server has an active row for this plan.
                    // If the server date is later than the local date, bring the local record forward.
                    if (serverSub.endDate != null && serverSub.endDate > localSub.endDate) {
                        // Only a later server end date extends the local record. Its start is
                        // taken from the server when parsed, otherwise the local start is kept.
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
                    // Hours are counted with integer division by 3,600,000. A gap of 48.9 hours
                    // gives 48, which is not above 48, so the subscription stays active; 49.2
                    // hours gives 49 and deactivates it.
                    val diffHours = (syncTimestamp - lastSeen) / (1000 * 60 * 60)
                    
                    if (diffHours > 48) {
                        // Confirmed server-side termination after 48h grace period
                        val updatedSub = localSub.copy(isActive = false)
                        subscriptionDao.update(updatedSub)
                    }
                    // Otherwise do NOT update lastValidatedAt, so the grace period continues
                }
            }

            // The trusted clock is re-synced after a completed sweep, ready for the next caller.
            TrustedClock.syncWithNtp(context)
            return@withContext true
        } catch (e: Exception) {
            return@withContext false
        }
    }

    /**
     * Upserts on command_id, so acknowledging the same command again overwrites its status and
     * message. A missing Firebase user is sent as an empty agent_email, and every outcome is only
     * logged.
     */
    suspend fun writeCommandAck(
        commandId: String,
        action: String,
        status: String,
        message: String
    ): Int = withContext(Dispatchers.IO) {
        try {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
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
        // The agent contact only decides whether to go on. The filter uses just this device and
        // ACTIVE rows, so every plan of this device is cancelled at once.
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentId = DeviceInfoProvider.getAgentContactId(context)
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


    /**
     * Runs one sync pass. The first steps run every time; the second block runs at most
     * once an hour.
     */
    suspend fun runPeriodicSync(): Int {
        // The clock is synced first so TrustedClock.now is fresh for the reconciliation and claims
        // that follow. syncPromotions runs here and again inside syncPromotions2. Every result in
        // this method is ignored, and 0 is always returned.
        TrustedClock.syncWithNtp(context)
        reconcileSubscriptions()
        syncAgentMetadata()
        syncPromotions()
        syncPromotions2()
        syncSubscriptions()
        syncOffers()

        val now = System.currentTimeMillis()
        // The heavier block runs when at least 3,600,000 ms (one hour) have passed. lastSyncMillis
        // starts at 0, so the first call runs it. It is updated after the block whether or not the
        // steps succeeded.
        if (now - lastSyncMillis < 3600000L) {
            val minutesSinceLastSync = (now - lastSyncMillis) / 60000
        } else {
            // restoreFromServer runs after the plan refresh and before syncSubscriptions2. A
            // subscription restored in the same pass is therefore the one that gets pushed.
            syncDailySummary()
            syncSubscriptionPlans()
            restoreFromServer()
            syncAppConfig()
            syncRecentTransactions()
            syncSubscriptions2()
            lastSyncMillis = now
        }

        // Settings and the pause flag are checked on every pass, outside the hourly gate.
        syncSettings()
        refreshDeviceFlag()
        return 0
    }

    /**
     * Returns the newest active version row only if this device and agent pass the rollout gates.
     * Otherwise, and on any failure, it returns null, just as when no update exists.
     */
    suspend fun fetchLatestVersion(): AppVersionInfo? = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext null
        try {
            val rows = SupabaseClient.fetchRows(
                table = "app_versions",
                query = "select=version,changelog,url,is_active,sha256,size_bytes,version_code,rollout_percent,target_agent_ids&is_active=eq.true&order=created_at.desc&limit=1",
            ) ?: return@withContext null
            if (rows.length() == 0) return@withContext null
            val row = rows.getJSONObject(0)

            // A missing target_agent_ids array is passed on as an empty list to isAllowedTarget.
            val targetAgentIds = mutableListOf<String>()
            row.optJSONArray("target_agent_ids")?.let { arr ->
                for (i in 0 until arr.length()) targetAgentIds.add(arr.optString(i))
            }
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentEmail = FirebaseAuth.getInstance().currentUser?.email
            // A missing rollout_percent counts as 100.
            val rolloutPercent = row.optInt("rollout_percent", 100)

            // Staged rollout + agent gate: if this device isn't eligible, behave as "no update".
            if (!UpdateValidator.isInRollout(deviceId, rolloutPercent) ||
                !UpdateValidator.isAllowedTarget(agentEmail, targetAgentIds)
            ) {
                return@withContext null
            }

            // A missing version makes getString throw, and the method returns null. Blank strings
            // become null fields, and JSON nulls in size_bytes or version_code stay null.
            val info = AppVersionInfo(
                version = row.getString("version"),
                changelog = row.optString("changelog", "").ifBlank { null },
                downloadUrl = row.optString("url", "").ifBlank { null },
                isActive = row.optBoolean("is_active", true),
                sha256 = row.optString("sha256", "").ifBlank { null },
                sizeBytes = if (row.isNull("size_bytes")) null else row.optLong("size_bytes"),
                versionCode = if (row.isNull("version_code")) null else row.optLong("version_code"),
            )
            info.version
            info
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Three outcomes: true or false from the agent row's is_active, or null when there is no
     * Firebase user, no agent row, the field is missing, or an error occurs.
     */
    suspend fun fetchAgentStatus(): Boolean? = withContext(Dispatchers.IO) {
        try {
            val uid = FirebaseAuth.getInstance().currentUser?.uid
                ?: return@withContext null
            val row = SupabaseClient.fetchAgentBySupabaseUid(uid)
                ?: return@withContext null
            row.getBoolean("is_active")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Inserts one payment record and returns insertRow's result. It returns false when not
     * configured, when the agent contact is missing, or on exception.
     */
    suspend fun uploadSubscriptionPayment(
        paymentReference: String,
        planType: String,
        amountKes: Int,
        tasksAllocated: Int,
        paymentMethod: String,
        fleetDeviceCount: Int = 1,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context)
                ?: return@withContext false
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val normalizedPlanType = planType.trim()

            val payload = JSONObject().apply {
                put("payment_reference", paymentReference)
                put("agent_id", agentId)
                put("device_id", deviceId)
                put("plan_type", normalizedPlanType)
                // Whole shillings are converted to cents, so 250 becomes 25000. The status is
                // always SUCCESS, and paid_at is the upload time.
                put("amount_paid_cents", amountKes * 100)
                put("tasks_purchased", tasksAllocated)
                put("payment_method", paymentMethod)
                put("status", "SUCCESS")
                put("paid_at", timestampFormat.format(Date()))
                put("device_model", Build.MODEL)
                put("app_version", "4.0.25")
                put("fleet_device_count", fleetDeviceCount)
            }

            SupabaseClient.insertRow("subscription_payments", payload)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies every server config row into Room and returns how many were written. Keys missing
     * from the server stay in the local table.
     */
    suspend fun syncAppConfig(): Int = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext 0

        try {
            val rows = SupabaseClient.fetchRows(
                table = "app_config",
                query = "select=*",
            ) ?: return@withContext 0

            val dao = database.appConfigDao()
            var count = 0
            // Rows are written one at a time. A row without key or value throws, which returns 0
            // even though earlier rows are already stored.
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val key = row.getString("key")
                val value = row.getString("value")

                dao.setValue(AppConfigEntity(key = key, value = value))
                // Mirror the fleet `auth_mode` toggle into AuthModeStore.
                if (key == "auth_mode") {
                    // The auth_mode value is also pushed into AuthModeStore each time it is seen.
                    AuthModeStore.setAuthMode(value)
                }
                count++
            }

            count
        } catch (e: Exception) {
            0
        }
    }


    /**
     * Polls for fleet subscriptions assigned to this device and claims them.
     * Claiming creates or extends a local subscription entry so the agent can use it.
     *
     * @return Number of subscriptions claimed.
     */
    suspend fun syncSubscriptions(): Int = withContext(Dispatchers.IO) {
        // Claims pending fleet rows addressed to this device: each is rejected, marked duplicate,
        // marked expired, or applied locally and marked claimed.
        if (!SupabaseClient.isConfigured) {
            return@withContext 0
        }

        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentEmail = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext 0
            // Uses the same @agent.local suffix rule as pushFleetSubscription, so rows written by
            // that method match here.
            val normalizedAgentEmail = if (agentEmail.contains("@")) agentEmail else "$agentEmail@agent.local"

            // Pending subscriptions assigned to this device
            val pending = SupabaseClient.fetchRows(
                table = "fleet_subscriptions",
                query = "select=*&target_device_id=eq.$deviceId&status=eq.pending"
            ) ?: return@withContext 0

            if (pending.length() == 0) return@withContext 0

            val subscriptionDao = database.subscriptionDao()
            // Starts with the references this device has already claimed. It grows during the
            // loop, so a second pending row with the same reference in one batch is marked
            // duplicate.
            val existingRefs = mutableSetOf<String>()

            // Payment references already claimed on this device
            val claimedRows = SupabaseClient.fetchRows(
                table = "fleet_subscriptions",
                query = "select=payment_reference&target_device_id=eq.$deviceId&status=eq.claimed"
            )
            claimedRows?.let { arr ->
                for (i in 0 until arr.length()) {
                    val ref = arr.getJSONObject(i).optString("payment_reference", "")
                    if (ref.isNotBlank()) existingRefs.add(ref)
                }
            }

            var activatedCount = 0
            for (i in 0 until pending.length()) {
                val sub = pending.getJSONObject(i)
                val id = sub.getString("id")
                val planName = sub.getString("plan_type")
                val targetEmail = sub.optString("email", "")

                // Reject subscriptions addressed to another agent
                if (targetEmail.isNotBlank() && !targetEmail.equals(normalizedAgentEmail, ignoreCase = true)) {
                    // A row with a blank email is accepted by any agent. Otherwise the email must
                    // match, ignoring case, or the row is patched to rejected.
                    val blockData = JSONObject().apply { put("status", "rejected") }
                    SupabaseClient.patchWhereMinimal("fleet_subscriptions", blockData, "id=eq.$id")
                    continue
                }

                val amount = sub.optInt("amount_kes", 0)
                val endDateStr = sub.optString("end_date")
                val startDateStr = sub.optString("start_date")
                val tasks = sub.optInt("remaining_tasks", 0)
                val totalTasks = sub.optInt("total_tasks", 0)
                // When the key is absent, a time-based FLEET_ reference is made up. That value is
                // new on each call and never matches an earlier claim.
                val paymentRef = sub.optString("payment_reference", "FLEET_${System.currentTimeMillis()}")

                // Check for duplicates before processing
                if (paymentRef.isNotBlank() && paymentRef in existingRefs) {
                    // A reference already claimed on this device is marked duplicate and no local
                    // change is made.
                    val dup = JSONObject().apply { put("status", "duplicate") }
                    SupabaseClient.patchWhereMinimal("fleet_subscriptions", dup, "id=eq.$id")
                    continue
                }

                val nowMillis = TrustedClock.now()
                // A start that does not parse becomes now. An end that does not parse becomes now
                // plus 86,400,000 ms.
                val startDate = parseTimestamp(startDateStr) ?: nowMillis
                val endDate = parseTimestamp(endDateStr) ?: nowMillis + 24 * 60 * 60 * 1000L

                // Mark expired subscriptions
                if (endDate < nowMillis) {
                    // A row whose end is already past is marked expired and skipped.
                    val expired = JSONObject().apply { put("status", "expired") }
                    SupabaseClient.patchWhereMinimal("fleet_subscriptions", expired, "id=eq.$id")
                    continue
                }

                // A plan counts as time-based when it is not named Go and has no total tasks. For
                // example, "Weekly" with 0 tasks is time-based; Go, or any plan with tasks, goes
                // to the task branch.
                val isTillUsed = !planName.equals("Go", ignoreCase = true) && totalTasks <= 0

                if (isTillUsed) {
                    // An active local subscription with exactly the same plan name is extended by
                    // the incoming duration, whatever the incoming start. An end on day 10 plus a
                    // 3-day row gives day 13.
                    val existingActive = subscriptionDao.getAllActiveSubscriptions(nowMillis)
                        .find { it.planType == planName }
                    if (existingActive != null) {
                        val durationMillis = endDate - startDate
                        val newEndDate = existingActive.endDate + durationMillis
                        subscriptionDao.update(
                            existingActive.copy(
                                endDate = newEndDate
                            )
                        )
                        val addedHours = durationMillis / (1000 * 60 * 60)
                    } else {
                        // With no matching plan active, a new time subscription is stored with
                        // zero tasks.
                        val entity = SubscriptionEntity(
                            planType = planName,
                            startDate = startDate,
                            endDate = endDate,
                            remainingTasks = 0,
                            totalTasks = 0
                        )
                        subscriptionDao.insert(entity)
                    }
                } else {
                    // Consumption-based plan (Go) or fixed deals
                    // Check if one already exists
                    val existingActive = subscriptionDao.getAllActiveSubscriptions(nowMillis)
                        .find { it.planType.equals("Go", ignoreCase = true) }

                    // Incoming tasks are added to any active Go subscription, whatever the
                    // incoming plan name. totalTasks is added to both counters, and the later of
                    // the two end dates is kept. A new entity instead takes remaining_tasks from
                    // the row.
                    if (existingActive != null) {
                        // Stack/Increment
                        subscriptionDao.update(
                            existingActive.copy(
                                remainingTasks = existingActive.remainingTasks + totalTasks,
                                totalTasks = existingActive.totalTasks + totalTasks,
                                endDate = maxOf(existingActive.endDate, endDate)
                            )
                        )
                    } else {
                        val entity = SubscriptionEntity(
                            planType = planName,
                            startDate = startDate,
                            endDate = endDate,
                            remainingTasks = tasks,
                            totalTasks = totalTasks
                        )
                        subscriptionDao.insert(entity)
                    }
                }

                // Acknowledge claim to DB
                val data = JSONObject().apply {
                    put("status", "claimed")
                    put("claimed_at", displayDateFormat.format(Date()))
                }
                // The claim is patched after the local change and its result is not checked.
                // Claimed rows are what reconcileSubscriptions and restoreFromServer later read
                // back.
                SupabaseClient.patchWhereMinimal("fleet_subscriptions", data, "id=eq.$id")

                // The reference is recorded so later rows in this batch are caught as duplicates.
                if (paymentRef.isNotBlank()) {
                    existingRefs.add(paymentRef)
                }

                activatedCount++
            }

            activatedCount
        } catch (e: Exception) {
            e.message
            0
        }
    }


    /**
     * Fetches active promo redemptions from Supabase for the current device.
     * Upserts them into the local ROOM PromotionEntity table.
     * Returns the number of promotions saved, or 0 when nothing was synced or the sync failed.
     */
    suspend fun syncPromotions2(): Int = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) {
            return@withContext 0
        }

        try {
            // Local redemption changes are pushed first, before the server copy is read.
            syncPromotions()

            val agentId = DeviceInfoProvider.getAgentContactId(context)
            if (agentId == null) {
                return@withContext 0
            }

            val androidId = DeviceInfoProvider.getAndroidId(context)
            // The embedded promotions(*) select returns each redemption with its promotion as a
            // nested object.
            val query = "select=*,promotions(*)&device_id=eq.$androidId&status=eq.active"

            val result = SupabaseClient.fetchRows("promotion_redemptions", query)
            if (result == null) {
                return@withContext 0
            }

            val rows = result

            // Redemptions still dirty after that push keep their local values and are not
            // overwritten by server data.
            val dao = database.promotionDao()
            // Promotions with pending local changes are left untouched by the server data
            val locallyActiveDirty = dao.getDirtyPromotions().map { it.id }.toSet()

            val entities = mutableListOf<PromotionEntity>()
            val idsInServer = mutableSetOf<String>()

            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val redemptionId = row.getString("id")
                idsInServer.add(redemptionId)

                if (locallyActiveDirty.contains(redemptionId)) continue

                val promotionId = row.getString("promotion_id")
                val expiresAtStr = row.optString("expires_at")
                // An expiry that does not parse becomes one day (86,400,000 ms) from now.
                val expiresAt = parseTimestamp(expiresAtStr) ?: (System.currentTimeMillis() + 86_400_000L)

                val promoJson = row.optJSONObject("promotions")
                // optString returns an empty string for a missing key. So "Promotion" and "tokens"
                // apply only when the whole nested object is missing, and a value of 0 likewise.
                val promoName = promoJson?.optString("name") ?: "Promotion"
                val promoType = promoJson?.optString("type") ?: "tokens"
                val totalValue = promoJson?.optInt("value") ?: 0
                // Remaining value defaults to the promotion's full value.
                val remainingValue = row.optInt("remaining_value", totalValue)

                // minutes, hours and time, in any case, map to TIME; every other type is stored as
                // TOKEN.
                val dbType = if (promoType.equals("minutes", ignoreCase = true)
                    || promoType.equals("hours", ignoreCase = true)
                    || promoType.equals("time", ignoreCase = true))
                    "TIME" else "TOKEN"

                entities.add(
                    PromotionEntity(
                        id = redemptionId,
                        promotionId = promotionId,
                        name = promoName,
                        type = dbType,
                        value = totalValue,
                        remainingValue = remainingValue,
                        expiresAt = expiresAt,
                        status = "active"
                    )
                )
            }

            // The local table is cleared only when the server returned no active rows and nothing
            // is dirty locally. Local rows missing from a non-empty server result are not deleted
            // here.
            if (entities.isEmpty()) {
                if (idsInServer.isEmpty() && locallyActiveDirty.isEmpty()) {
                    dao.clearAll()
                }
                return@withContext 0
            }

            dao.insertAll(entities)

            entities.size
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Reads the device flag from the server and stores it in AppSettings when it
     * differs from the local value. Returns true if the local value was changed.
     */
    suspend fun refreshDeviceFlag(): Boolean = withContext(Dispatchers.IO) {
        // The server wins: a known server flag that differs from the local one overwrites it. A
        // null from DeviceStore or any exception leaves the local flag alone and returns false.
        try {
            val androidId = DeviceInfoProvider.getAndroidId(context)
            val status = DeviceStore.isDevicePaused(androidId) ?: return@withContext false

            val appSettings = AppSettings(context)
            val localIsPaused = appSettings.processingPaused.first()

            if (status != localIsPaused) {
                appSettings.setProcessingPaused(status)
                return@withContext true
            }
            false
        } catch (e: Exception) {
            false
        }
    }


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
        if (!SupabaseClient.isConfigured()) {
            return@withContext false
        }

        try {
            val dao = database.subscriptionDao()
            val now = TrustedClock.now()

            // Check if we already have a local active subscription — no need to restore
            val existing = dao.getActiveSubscriptionSync(now)
            // An active local subscription at trusted time means no restore is attempted.
            if (existing != null) return@withContext false

            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentId = DeviceInfoProvider.getAgentContactId(context)
            if (agentId == null) return@withContext false

            // --- Scenario A: Self-purchased subscriptions ---
            val selfQuery = "select=*&device_id=eq.$deviceId&status=eq.ACTIVE&order=end_date.desc&limit=5"

            // Up to five rows are read, latest end first. Every one still in force is inserted, so
            // one call can restore several subscriptions.
            val selfRows = SupabaseClient.fetchRows("subscriptions", selfQuery)
            if (selfRows != null && selfRows.length() > 0) {
                var restored = false
                for (i in 0 until selfRows.length()) {
                    val obj = selfRows.getJSONObject(i)
                    val endDateStr = obj.optString("end_date")
                    val endDate = parseTimestamp(endDateStr)
                    if (endDate == null || endDate < now) continue

                    val planType = obj.optString("plan_type", "Unknown")
                    val amountPaidCents = obj.optInt("amount_paid_cents", 0)
                    val startDateStr = obj.optString("start_date")
                    val startDate = parseTimestamp(startDateStr) ?: now
                    val remainingTasks = obj.optInt("remaining_tasks", 0)
                    val totalTasks = obj.optInt("total_tasks", 0)
                    val paymentRef = obj.optString("payment_reference", "RESTORED_$now")

                    val amountKes = amountPaidCents / 100

                    val entity = SubscriptionEntity(
                        planType = planType,
                        startDate = startDate,
                        endDate = endDate,
                        remainingTasks = remainingTasks,
                        totalTasks = totalTasks
                    )

                    dao.insert(entity)
                    restored = true
                    displayDateFormat.format(Date(endDate))
                }
                // Fleet rows are read only when no self-purchased row was restored.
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
                    val endDate = parseTimestamp(endDateStr)
                    if (endDate == null || endDate < now) continue

                    val planType = obj.optString("plan_type", "Unknown")
                    val amountKes = obj.optInt("amount_kes", 0)
                    val startDateStr = obj.optString("start_date")
                    val startDate = parseTimestamp(startDateStr) ?: now
                    val remainingTasks = obj.optInt("remaining_tasks", 0)
                    val totalTasks = obj.optInt("total_tasks", 0)
                    val paymentRef = obj.optString("payment_reference", "FLEET_RESTORED_$now")

                    val entity = SubscriptionEntity(
                        planType = planType,
                        startDate = startDate,
                        endDate = endDate,
                        remainingTasks = remainingTasks,
                        totalTasks = totalTasks
                    )

                    dao.insert(entity)
                    restored = true
                }
                if (restored) return@withContext true
            }

            return@withContext false

        } catch (e: Exception) {
            return@withContext false
        }
    }

    /**
     * Holds what fetchLatestVersion returns. The optional strings are null when the server value
     * is blank, and the sizes are null when the server sends JSON null.
     */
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

}
