/*
 * Builds one JSON object with an agent's and device's running totals for a customer, mapping each
 * parameter to its own snake_case key.
 */
package app.cloud

import org.json.JSONObject

object SaleJsonBuilder {
    fun buildSaleJson(
        agentId: String,
        deviceId: String,
        customerMsisdn: String,
        customerName: String,
        customerTotalPurchases: Int,
        customerTotalSpentCents: Long,
        lastPurchaseIso: String,
        updatedAtIso: String,
        customerFirstPurchase: String?,
        customerSuccessfulPurchases: Int?,
    ): JSONObject =
        JSONObject().apply {
            put("agent_id", agentId)
            put("device_id", deviceId)
            put("customer_msisdn", customerMsisdn)
            put("customer_name", customerName)
            put("total_purchases", customerTotalPurchases)
            put("total_spent_cents", customerTotalSpentCents)
            put("last_purchase", lastPurchaseIso)
            put("updated_at", updatedAtIso)
            // A missing first purchase or success count is stored as explicit JSON null, because
            // org.json's put with a plain null removes the key instead of keeping it.
            put("first_purchase", customerFirstPurchase ?: JSONObject.NULL)
            put("successful_purchases", customerSuccessfulPurchases ?: JSONObject.NULL)
        }
}
