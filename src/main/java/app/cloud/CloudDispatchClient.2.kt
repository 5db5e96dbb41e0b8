/*
 * Handles requests from cloud workers against the local database from DatabaseProvider. It cancels
 * a queued job and its linked transaction, answers an incoming chat message through
 * ChatReplyGenerator and queues an SMS reply, loads the orders and top-ups updated for one worker
 * since a timestamp, and cancels chat orders by id. Every method catches its own exceptions and
 * logs them with the NETWORK tag instead of throwing. Only the chat path reports a failure back to
 * the worker.
 */
package app.cloud

import app.autoreply.TransactionRepository
import app.diagnostics.AppLogger
import app.orders.ChatReplyGenerator
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Processes messages received from cloud workers against the local database
 * and sends responses back to the worker that sent them.
 */
class CloudDispatchClient(
) {

    /**
     * Forwards the worker id to dispatchMessageFor with no checks of its own.
     */
    private suspend fun dispatchToWorker(workerId: String) {
        dispatchMessageFor(workerId)
    }

    private suspend fun cancelJob(
        jobId: String?, receipt: String?, cancelledBy: String,
    ) {
        try {
            val db = DatabaseProvider.get(context)

            // The job id and the receipt are handled separately. A call can cancel only the queued
            // job, only the transaction, or both, and a null or empty value skips its part.
            if (!jobId.isNullOrEmpty()) {
                db.jobQueueDao().cancelJob(jobId, System.currentTimeMillis())
            }

            if (!receipt.isNullOrEmpty()) {
                val repo = TransactionRepository(context)
                // If no parsed message matches the receipt, no status is changed and no scheduled
                // transactions are touched.
                val txn = db.parsedMessageDao().getByReceipt(receipt)
                if (txn != null) {
                    // The retry count is passed through unchanged, so cancelling does not reset or
                    // add retries.
                    repo.updateUssdDialStatus(
                        id = txn.id,
                        status = "CANCELLED",
                        updatedAt = System.currentTimeMillis(),
                        lastError = "CANCELLED_BY_USER",
                        requestedBy = cancelledBy,
                        currentRetryCount = txn.retryCount,
                    )
                    // Runs after the status update and cancels the scheduled transactions linked
                    // to the same transaction id.
                    db.scheduledTransactionDao().cancelByLinkedTransactionId(txn.id)
                }
            }
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Cancel job error: ${e.message}", e, "NETWORK")
        }
    }

    private suspend fun handleChatIncoming(
        json: JSONObject, sender: String, body: String, responseTarget: String,
    ) {
        try {
            // When the array is absent, an empty list is passed on. A non-numeric entry makes
            // getLong throw, which leads to the error response below.
            val rawOfferIds = json.optJSONArray("chat_visible_offer_ids")
            val visibleOfferIds = if (rawOfferIds != null) {
                (0 until rawOfferIds.length()).map { rawOfferIds.getLong(it) }
            } else emptyList<Long>()

            val paymentOption = json.optString("payment_option", "")
            // Missing keys fall back to 30 minutes, both flags enabled, and empty strings for the
            // payment option and support contact.
            val expiryMinutes = json.optInt("order_expiry_minutes", 30)
            val directOrderEnabled = json.optBoolean("direct_order_enabled", true)
            val menuKeywordEnabled = json.optBoolean("menu_keyword_enabled", true)
            val supportContact = json.optString("support_contact", "")

            val generator = ChatReplyGenerator(context)

            val result = generator.processMessage(
                sender = sender,
                message = body,
                responseTarget = responseTarget,
                allowedOfferIds = visibleOfferIds,
                paymentOption = paymentOption,
                expiryMinutes = expiryMinutes,
                directOrderEnabled = directOrderEnabled,
                menuKeywordEnabled = menuKeywordEnabled,
                supportContact = supportContact,
            )

            val response = JSONObject()
            response.put("type", "chat_response")
            response.put("success", true)
            response.put("handled", result.wasHandled)
            result.smsReply?.let { response.put("reply", it) }
            result.sessionId?.let { response.put("session_id", it) }
            result.orderId?.let { response.put("order_id", it) }

            // The worker gets its response before the SMS job is queued. If queuing then throws,
            // the catch sends a second chat_response with success false.
            sendToWorker(responseTarget, response)

            // An SMS job is created only when the generator produced a reply, and the sender's
            // phone number is also used as the job's receipt.
            if (result.smsReply != null) {
                val jobId = jobQueueManager.enqueueSmsReply(
                    phone = sender,
                    message = result.smsReply,
                    receipt = sender,
                    sourceLabel = "Shop Chat Reply",
                    responseTarget = responseTarget,
                )
                AppLogger.info("CloudDispatchClient", "SMS reply job created: $jobId for $sender (target: $responseTarget)", "NETWORK")
            }

        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Chat incoming error: ${e.message}", e, "NETWORK")
            val errorResponse = JSONObject()
            errorResponse.put("type", "chat_response")
            errorResponse.put("success", false)
            // When the exception has no message, org.json drops the null value, so the error key
            // is left out.
            errorResponse.put("error", e.message)
            sendToWorker(responseTarget, errorResponse)
        }
    }

    private suspend fun loadUpdatedOrders(responseTarget: String, sinceMs: Long): Pair<List<ChatOrderEntity>, List<ParsedMessageEntity>> {
        return try {
            val db = DatabaseProvider.get(context)
            // Each query falls back to an empty list on its own, so a failed order query still
            // returns the top-ups. The outer catch covers failure to get the database.
            val orders = try { db.chatOrderDao().getUpdatedOrdersForWorker(responseTarget, sinceMs) } catch (_: Exception) { emptyList() }
            val topUps = try { db.parsedMessageDao().getResolvedTopUpsByWorker(responseTarget, sinceMs) } catch (_: Exception) { emptyList() }
            Pair(orders, topUps)
        } catch (_: Exception) {
            Pair(emptyList(), emptyList())
        }
    }

    private suspend fun cancelChatOrders(orderIds: JSONArray, responseTarget: String) {
        try {
            // A non-numeric id throws before any order is cancelled. The DAO's return value is
            // logged as the number of cancelled orders.
            val ids = (0 until orderIds.length()).map { orderIds.getLong(it) }
            val db = DatabaseProvider.get(context)
            val cancelled = db.chatOrderDao().cancelOrders(ids)
            AppLogger.info("CloudDispatchClient", "Cancelled $cancelled chat orders from cloud worker $responseTarget", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Chat orders cancel error: ${e.message}", e, "NETWORK")
        }
    }
}
