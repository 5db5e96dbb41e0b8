package app.cloud

import android.content.Context
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class SubscriptionNotifier(private val context: Context) {

    companion object {
        /** Writes the offer window minutes, or nulls when the window is not valid. */
        fun putWindowMinutes(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            val valid = OfferWindowValidator.isValid(startMinutes, endMinutes)
            // JSONObject.NULL keeps both keys present as JSON null. Putting a Kotlin null would
            // remove the key instead. Both fields are nulled together, so one is never sent
            // without the other.
            json.put("window_start_minutes", if (!valid) JSONObject.NULL else startMinutes)
            json.put("window_end_minutes", if (!valid) JSONObject.NULL else endMinutes)
        }
    }

    private val database by lazy { DatabaseProvider.get(context) }

    private var lastSyncMillis: Long = 0L
    private var batchSize: Int = 0
    private var attemptCount: Int = 0

    /**
     * The 'Z' is a literal, so the UTC time zone is what makes the suffix true. Without it, local
     * time would be labelled as UTC.
     */
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private suspend fun toSyncJson(entity: ParsedMessageEntity): JSONObject {
        val json = JSONObject()
        val agentContactId = DeviceInfoProvider.getAgentContactId(context)
        val deviceId = DeviceInfoProvider.getAndroidId(context)

        // put() with a null value removes the key, so null entity fields are left out of the
        // payload rather than sent as null.
        json.put("local_id", entity.id)
        json.put("receipt", entity.receipt)
        // A missing amount is sent as 0, not left out.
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
        // Both stamps are taken at build time, not when the row was stored.
        json.put("synced_at", isoFormat.format(Date()))
        json.put("updated_at", isoFormat.format(Date()))

        // Add offer_name from Room
        var offerName = entity.offerName
        // The Room lookup runs only when the stored name is blank and an offer id exists. A lookup
        // failure is ignored, and offer_name is then left out.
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
        json.put("msisdn_resolved", entity.msisdnResolved)
        if (entity.msisdnSource != null) json.put("msisdn_source", entity.msisdnSource)

        return json
    }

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
        if (!SupabaseClient.isConfigured()) {
            return@withContext 0
        }
        try {
            val rows = SupabaseClient.fetchRows(
                "subscription_plans",
                "select=*&is_active=eq.true&order=sort_order.asc"
            ) ?: return@withContext 0

            // All rows are parsed before anything is deleted. A row missing id, slug or name
            // throws, so the old cache is kept and 0 is returned.
            val entities = buildList {
                // Taken once, so every plan from one sync shares the same lastSyncedAt.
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
                            lastSyncedAt = now
                        )
                    )
                }
            }

            val dao = database.subscriptionPlanDao()
            // This replaces the cache rather than merging, so plans no longer returned as active
            // disappear locally.
            dao.deleteAll()
            dao.insertAll(entities)
            entities.size
        } catch (_: Exception) {
            0
        }
    }

    private fun parseTimestamp(timestamp: String?): Long? {
        if (timestamp.isNullOrBlank()) return null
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
            // UTC only affects the patterns with a literal 'Z'. The XXX patterns read their own
            // offset.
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

}
