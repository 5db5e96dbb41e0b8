package app.cloud

import android.content.Context
import com.quabevel.bingwanext.data.local.entity.PromotionEntity
import app.settings.AppSettings
import app.offer.window.OfferWindowValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class SubscriptionNotifier(private val context: Context) {

    companion object {
        /**
         * Writes the offer time window into [json]; both bounds are written as null
         * when the window is not valid.
         */
        @Throws(JSONException::class)
        fun putOfferWindow(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            val isValid = OfferWindowValidator.isValid(startMinutes, endMinutes)
            // An invalid window writes both bounds as JSON null rather than omitting the keys.
            json.put("window_start_minutes", if (!isValid) JSONObject.NULL else startMinutes)
            json.put("window_end_minutes", if (!isValid) JSONObject.NULL else endMinutes)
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
            syncPromotions()

            val agentId = DeviceInfoProvider.getAgentContactId(context)
            if (agentId == null) {
                return@withContext 0
            }

            val androidId = DeviceInfoProvider.getAndroidId(context)
            val query = "select=*,promotions(*)&device_id=eq.$androidId&status=eq.active"

            val result = SupabaseClient.fetchRows("promotion_redemptions", query)
            // A null result is reported as 0, just like an empty sync.
            if (result == null) {
                return@withContext 0
            }

            val rows = result

            val dao = database.promotionDao()
            // Promotions with pending local changes are left untouched by the server data
            val locallyActiveDirty = dao.getDirtyPromotions().map { it.id }.toSet()

            val entities = mutableListOf<PromotionEntity>()
            val idsInServer = mutableSetOf<String>()

            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val redemptionId = row.getString("id")
                idsInServer.add(redemptionId)

                // Rows with pending local edits are still counted in idsInServer, so the table is
                // not cleared when every server row is skipped.
                if (locallyActiveDirty.contains(redemptionId)) continue

                val promotionId = row.getString("promotion_id")
                val expiresAtStr = row.optString("expires_at")
                // A missing or unparseable expiry defaults to 24 hours from now (86,400,000 ms).
                val expiresAt = parseTimestamp(expiresAtStr) ?: (System.currentTimeMillis() + 86_400_000L)

                val promoJson = row.optJSONObject("promotions")
                val promoName = promoJson?.optString("name") ?: "Promotion"
                val promoType = promoJson?.optString("type") ?: "tokens"
                val totalValue = promoJson?.optInt("value") ?: 0
                // With no remaining_value in the row, the full promotion value is treated as
                // unused.
                val remainingValue = row.optInt("remaining_value", totalValue)

                // Types "minutes", "hours" and "time", in any case, map to TIME. Any other type,
                // or none, maps to TOKEN.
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
                        totalValue = totalValue,
                        remainingValue = remainingValue,
                        expiresAt = expiresAt,
                        status = "active",
                        isDeleted = false
                    )
                )
            }

            if (entities.isEmpty()) {
                // Local rows are wiped only when the server returns no redemptions and no local
                // changes are pending. Otherwise existing rows are kept and 0 is returned.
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
        try {
            val androidId = DeviceInfoProvider.getAndroidId(context)
            // A null server answer leaves the local setting unchanged and reports no change.
            val status = DeviceStore.isDevicePaused(androidId) ?: return@withContext false

            val appSettings = AppSettings(context)
            val localIsPaused = appSettings.processingPaused.first()

            if (status != localIsPaused) {
                appSettings.setRetryAlreadyRecommended(status)
                return@withContext true
            }
            false
        } catch (e: Exception) {
            false
        }
    }
}
