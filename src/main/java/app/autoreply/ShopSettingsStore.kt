package app.autoreply

import android.content.Context
import app.cloud.DeviceInfoProvider
import app.cloud.SupabaseClient
import app.settings.ShopSettings
import com.quabevel.bingwanext.server.HttpServerService
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The fleet's shop settings: kept in the agent's `agent_mpesa_config` row (`shop_settings`,
 * `shop_settings_version`) and cached on the phone for the fleet's devices.
 */
object ShopSettingsStore {

    private fun prefs(context: Context) = context.getSharedPreferences("shop_settings_cache", Context.MODE_PRIVATE)

    fun loadCachedSettings(context: Context): ShopSettings? =
        prefs(context).getString("shop_settings", null)?.let { fromJson(JSONObject(it)) }

    /** Reads the agent's settings from the back office and caches them; null when there are none. */
    suspend fun fetchRemoteSettings(context: Context): ShopSettings? {
        if (!SupabaseClient.isConfigured()) return null
        val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return null
        val rows = SupabaseClient.fetchRows("agent_mpesa_config", "agent_id=eq.${URLEncoder.encode(agentId, "UTF-8")}&select=shop_settings") ?: return null
        val json = rows.optJSONObject(0)?.optJSONObject("shop_settings") ?: return null
        prefs(context).edit().putString("shop_settings", json.toString()).apply()
        return fromJson(json)
    }

    /** Saves [settings] for the agent; the new version, -1 when the agent has no config row, null on failure. */
    suspend fun uploadSettings(context: Context, settings: ShopSettings): Long? {
        if (!SupabaseClient.isConfigured()) return null
        val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return null
        val filter = "agent_id=eq.${URLEncoder.encode(agentId, "UTF-8")}"
        val rows = SupabaseClient.fetchRows("agent_mpesa_config", "$filter&select=shop_settings_version") ?: return null
        if (rows.length() == 0) return -1L
        val version = rows.getJSONObject(0).optLong("shop_settings_version", 0L) + 1
        val json = toJson(settings)
        val patch = JSONObject().put("shop_settings", json).put("shop_settings_version", version)
        if (!SupabaseClient.patchWhere("agent_mpesa_config", filter, patch)) return null
        prefs(context).edit().putString("shop_settings", json.toString()).apply()
        HttpServerService.activeTcpServer?.broadcastShopSettings(version)
        return version
    }

    private fun toJson(shop: ShopSettings): JSONObject {
        val s = shop.settings
        return JSONObject()
            .put("enabled", s.enabled).put("offer_list_visible", s.offerListVisible).put("keyword", s.keyword)
            .put("flag_enabled", s.flagEnabled).put("payment_type", s.paymentType).put("payment_target", s.paymentTarget)
            .put("support_contact", s.supportContact).put("expiry_minutes", s.expiryMinutes)
            .put("active_offers", JSONArray(s.activeOffers)).put("push_targets", JSONArray(shop.pushTargets.ids))
    }

    private fun fromJson(json: JSONObject): ShopSettings {
        val defaults = ShopSettings.Settings()
        fun ids(name: String) = json.optJSONArray(name)?.let { a -> List(a.length()) { a.getLong(it) } } ?: emptyList()
        return ShopSettings(
            ShopSettings.Settings(
                enabled = json.optBoolean("enabled", defaults.enabled),
                offerListVisible = json.optBoolean("offer_list_visible", defaults.offerListVisible),
                keyword = json.optString("keyword", defaults.keyword),
                flagEnabled = json.optBoolean("flag_enabled", defaults.flagEnabled),
                paymentType = json.optString("payment_type", defaults.paymentType),
                paymentTarget = json.optString("payment_target", defaults.paymentTarget),
                supportContact = json.optString("support_contact", defaults.supportContact),
                expiryMinutes = json.optInt("expiry_minutes", defaults.expiryMinutes),
                activeOffers = ids("active_offers")
            ),
            ShopSettings.PushTargets(ids("push_targets"))
        )
    }
}
