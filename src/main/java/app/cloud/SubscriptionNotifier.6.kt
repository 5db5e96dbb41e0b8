package app.cloud

import android.content.Context
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Pushes local offers and dirty promotion redemptions to Supabase; both syncs run on
 * Dispatchers.IO and report failure as a return value instead of throwing.
 */
class SubscriptionNotifier(
    private val context: Context,
    private val dateFormat: SimpleDateFormat,
) {
    private val database: AppDatabase by lazy { AppDatabase.getInstance(context) }
    private var lastSyncMillis: Long = 0L
    private var batchSize: Int = 0
    private var attemptCount: Int = 0

    /**
     * Sync all offers to Supabase.
     *
     * Offers are upserted on the composite key (device_id, local_id); cloud offers of this
     * device that no longer exist locally are deleted afterwards.
     */
    suspend fun syncOffers(): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            // Without an agent contact id nothing is sent or deleted.
            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext false
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            
            // Get all local offers
            val localOffers = database.offerDao().getAllOffersSync()
            // associateBy keeps the last stat per offerId; offers without stats are sent with zero
            // counts and revenue.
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
                    putWindow(this, offer.windowStartMinutes, offer.windowEndMinutes)
                    // Date() is taken per field, so synced_at and updated_at can differ slightly
                    // within one offer and across offers.
                    put("synced_at", dateFormat.format(Date()))
                    put("updated_at", dateFormat.format(Date()))
                }
                batchPayload.put(payload)
            }
            // One upsert for the full offer set. On a whole-batch failure fall back to
            // per-offer upserts on the same key.
            val batchUpserted = if (batchPayload.length() > 0) {
                val ok = SupabaseClient.upsertMinimal(
                    "offers",
                    batchPayload,
                    conflictColumns = "device_id,local_id"
                )
                if (ok) {
                    // Counts every offer as upserted once the single batch call succeeds.
                    batchPayload.length()
                } else {
                    // Fallback: per-offer upsert. Counts per-offer successes so the
                    // return value reflects actual upserts.
                    var successCount = 0
                    for (i in 0 until batchPayload.length()) {
                        val payload = batchPayload.getJSONObject(i)
                        try {
                            // Reuses the batch's JSON objects, so the fallback sends exactly the
                            // same fields per offer.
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
                // De-sync runs even when every upsert failed, since it only deletes rows whose
                // local_id is absent locally.
                if (localOffers.isNotEmpty()) {
                    // The else branch covers an empty offer list, so this never builds an empty
                    // not.in.() filter; ids are comma-joined inside the parentheses.
                    val activeLocalIds = localOffers.joinToString(",") { OfferIdMapper.toIdText(it) }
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
            // True only if at least one offer was upserted; an empty offer set or a failed de-sync
            // never makes this true.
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
            val dirtyRedemptions = dao.getDirtyPromotions()
            if (dirtyRedemptions.isEmpty()) return@withContext 0

            var totalSynced = 0
            for (redemption in dirtyRedemptions) {
                try {
                    val body = org.json.JSONObject().apply {
                        put("remaining_value", redemption.remainingValue)
                        // Used-up or past-expiry redemptions are reported as expired.
                        val newStatus = if (redemption.remainingValue <= 0 || redemption.expiresAt < System.currentTimeMillis()) "expired" else redemption.status
                        put("status", newStatus)
                    }
                    val success = SupabaseClient.patchWhereMinimal("promotion_redemptions", body, "id=eq.${redemption.id}")
                    if (success) {
                        // Only patched redemptions are marked synced, so failed ones stay dirty
                        // and are retried on the next call.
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

    companion object {
        /**
         * Writes the offer's time window to [json], or JSON nulls when the window is not valid.
         */
        fun putWindow(json: JSONObject, windowStartMinutes: Int?, windowEndMinutes: Int?) {
            // Both window fields become null together when invalid; one is never null while the
            // other is set.
            val valid = OfferWindowValidator.isValidWindow(windowStartMinutes, windowEndMinutes)
            json.put("window_start_minutes", if (!valid) JSONObject.NULL else windowStartMinutes)
            json.put("window_end_minutes", if (!valid) JSONObject.NULL else windowEndMinutes)
        }
    }
}
