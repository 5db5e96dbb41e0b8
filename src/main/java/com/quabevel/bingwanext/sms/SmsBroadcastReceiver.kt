package com.quabevel.bingwanext.sms

import android.content.Context
import android.content.Intent
import android.util.Log
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatMessageEntity
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.worker.WorkerService
import customer.phone.CustomerSync
import org.json.JSONArray
import org.json.JSONObject

object OfferNameMapper {
    fun nameOf(offer: OfferEntity): String = offer.name
}

private suspend fun Context.resolveMessage(
    receipt: String,
    rawMsisdn: String,
    accountName: String
) {
    // Every failure is swallowed, so the caller never learns whether resolution happened.
    try {
        val db = DatabaseProvider.get(this)
        val parsedDao = db.parsedMessageDao()
        // Only a message still pending resolution for this receipt is handled; anything else
        // returns quietly.
        val message = parsedDao.findPendingResolutionByReceipt(receipt) ?: return
        val normalizedMsisdn = normalizeMsisdn(rawMsisdn)
        val updated = parsedDao.resolveTransaction(message.id, normalizedMsisdn, "SAFARICOM_334")
        // Zero rows changed means the transaction was not resolved by this call, so customer sync
        // and offer resolution are skipped rather than repeated.
        if (updated == 0) return

        try {
            // A blank account name falls back to the name already parsed from the message.
            CustomerSync.syncCustomer(
                db.customerDao(),
                normalizedMsisdn,
                if (accountName.isBlank()) message.customerName else accountName,
                System.currentTimeMillis(),
                "SAFARICOM_334"
            )
        } catch (_: Exception) {
            // A failed customer sync does not stop the offer from being resolved
        }

        // The row is re-read after the update so offer resolution sees the stored MSISDN and
        // source, not the copy loaded before the update.
        val refreshed = parsedDao.getById(message.id) ?: return
        resolveOfferForTransaction(refreshed, normalizedMsisdn)
    } catch (_: Exception) {
    }
}

private fun Context.forwardChatSms(
    sender: String,
    body: String,
    workerId: String,
    visibleOfferIds: List<Long>,
    paymentOption: String,
    orderExpiryMinutes: Int,
    directOrderEnabled: Boolean,
    menuKeywordEnabled: Boolean,
    supportContact: String
) {
    try {
        val payload = org.json.JSONObject()
        payload.put("sender", sender)
        payload.put("body", body)
        payload.put("worker_id", workerId)
        payload.put("chat_visible_offer_ids", JSONArray(visibleOfferIds))
        payload.put("payment_option", paymentOption)
        payload.put("order_expiry_minutes", orderExpiryMinutes)
        payload.put("direct_order_enabled", directOrderEnabled)
        payload.put("menu_keyword_enabled", menuKeywordEnabled)
        payload.put("support_contact", supportContact)
        // Sender and body travel both inside the JSON payload and as separate extras.
        val intent = Intent(this, WorkerService::class.java).apply {
            action = "ACTION_FORWARD_CHAT_SMS"
            putExtra("payload", payload.toString())
            putExtra("sender", sender)
            putExtra("body", body)
        }
        startService(intent)
    } catch (e: Exception) {
        Log.e("SmsBroadcastReceiver", "Failed to forward chat SMS: ${e.message}")
    }
}

private suspend fun Context.handleChatMessage(
    sender: String,
    payload: String?,
    body: String
) {
    try {
        val db = DatabaseProvider.get(this)
        val msgDao = db.chatMessageDao()
        // The sender is converted to international form so sessions and messages share one key per
        // customer.
        val customerMsisdn = toInternationalMsisdn(sender)
        var handled = false
        var responseReply: String? = null
        var sessionId: Long? = null
        var orderId: Long? = null
        var orderJson: JSONObject? = null
        if (payload != null) {
            try {
                val response = JSONObject(payload)
                handled = response.optBoolean("handled", false)
                // An empty or blank reply counts as no reply.
                responseReply = response.optString("reply", "").takeIf { it.isNotBlank() }
                // optLong gives 0 for a missing key, so has() keeps an absent id as null instead
                // of 0.
                sessionId = response.optLong("session_id").takeIf { response.has("session_id") }
                orderId = response.optLong("order_id").takeIf { response.has("order_id") }
                orderJson = response.optJSONObject("order")
            } catch (e: Exception) {
                Log.e("SmsBroadcastReceiver", "Failed to parse chat payload: ${e.message}")
            }
        }

        // With a null or unparsable payload, handled stays false and not even the incoming message
        // is stored.
        if (handled) {
            // Find or create session
            val sessionDao = db.chatSessionDao()
            val session = sessionDao.getAnySession(customerMsisdn)
            // Any existing session for this MSISDN is reused whatever its state; only a new one
            // starts at AWAITING_OFFER_SELECTION.
            val chatSessionId = session?.id ?: sessionDao.insert(
                ChatSessionEntity(
                    customerMsisdn = customerMsisdn,
                    state = "AWAITING_OFFER_SELECTION"
                )
            )

            // Store incoming customer message
            msgDao.insert(
                ChatMessageEntity(
                    customerMsisdn = customerMsisdn,
                    direction = "INCOMING",
                    body = body
                )
            )

            // Store outgoing bot message
            val reply = responseReply
            if (!reply.isNullOrBlank()) {
                msgDao.insert(
                    ChatMessageEntity(
                        customerMsisdn = customerMsisdn,
                        direction = "OUTGOING",
                        body = reply
                    )
                )
            }

            // If an order was created, track it in ChatOrderDao
            orderJson?.let { orderResult ->
                try {
                    val chatOrderDao = db.chatOrderDao()
                    // Missing order fields fall back to this session, this customer, the current
                    // time, and 0 for id, offer and amount.
                    val newOrder = ChatOrderEntity(
                        id = orderResult.optLong("id", 0L),
                        sessionId = orderResult.optLong("session_id", chatSessionId),
                        customerMsisdn = orderResult.optString("customer_msisdn", customerMsisdn),
                        recipientMsisdn = orderResult.optString("recipient_msisdn", ""),
                        offerId = orderResult.optLong("offer_id", 0L),
                        offerName = orderResult.optString("offer_name", ""),
                        amountCents = orderResult.optLong("amount_cents", 0L),
                        status = orderResult.optString("status", "AWAITING_PAYMENT"),
                        createdAt = orderResult.optLong("created_at", System.currentTimeMillis())
                    )
                    // A failed order save is only logged; the messages stored above stay.
                    chatOrderDao.insert(newOrder)
                    Log.d("SmsBroadcastReceiver", "Chat order created: order=${newOrder.id} offer=${newOrder.offerName}")
                } catch (e: Exception) {
                    Log.e("SmsBroadcastReceiver", "Failed to save chat order: ${e.message}")
                }
            }
        }
    } catch (e: Exception) {
        Log.e("SmsBroadcastReceiver", "Failed to handle chat message: ${e.message}")
    }
}
