package app.phone

import org.json.JSONObject

/** The online shop's phone check and the back-office payloads of its settings and payout number. */
object PhoneNormalizer {

    /** A Kenyan mobile number (07…, 01…, 254…, +254…) in 2547…/2541… form; null for anything else. */
    fun normalize(phone: String): String? =
        customer.phone.PhoneNormalizer.normalize(phone)?.takeIf { Regex("254[17]\\d{8}").matches(it) }

    fun settingsPayload(
        agentId: String,
        deviceId: String,
        isActive: Boolean,
        shopName: String,
        shopSlug: String,
        supportContact: String,
        now: String
    ): JSONObject = JSONObject()
        .put("agent_id", agentId)
        .put("device_id", deviceId)
        .put("is_active", isActive)
        .put("shop_name", shopName)
        .put("shop_slug", shopSlug)
        .put("support_contact", supportContact)
        .put("updated_at", now)

    fun payoutPayload(agentId: String, payoutPhone: String): JSONObject =
        JSONObject().put("p_agent_id", agentId).put("p_phone", normalize(payoutPhone) ?: payoutPhone)

    /** set_payout_phone answers true once the number is stored. */
    fun isPayoutSaved(response: String?): Boolean = response?.trim() == "true"
}
