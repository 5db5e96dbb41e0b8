package app.orders

import android.content.Context
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.server.JobQueueManager
import app.offer.window.OfferWindowFilter
import java.util.concurrent.ConcurrentHashMap

class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase,
    private val chatSessionDao: ChatSessionDao,
    private val chatOrderDao: ChatOrderDao,
    private val chatMessageDao: ChatMessageDao
) {
    private suspend fun selectOffer(
        session: ChatSessionEntity,
        body: String,
        sessionKey: String,
        offers: List<OfferEntity>
    ): ChatResponse {
        // Anything that is not a positive whole number, such as "abc", "0" or "-2", counts as an
        // invalid selection.
        val idx = body.trim().toIntOrNull()
        if (idx == null || idx < 1) {
            // With the invalid-selection template disabled, no reply is sent and the session is
            // left unchanged.
            if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.INVALID_SELECTION)) return ChatResponse.empty()
            val text = ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.INVALID_SELECTION)
            sendChatReply(session.id, session.customerMsisdn, text, sessionKey)
            return ChatResponse.reply(text, session.id)
        }
        val visible = loadOffersForMenu(offers)
        // When the menu is empty this reply reads "choose 1-0".
        if (idx > visible.size) {
            val text = "Invalid selection. Please choose 1-${visible.size}."
            sendChatReply(session.id, session.customerMsisdn, text, sessionKey)
            return ChatResponse.reply(text, session.id)
        }
        // Menu numbers start at 1, so a reply of "1" picks the first visible offer.
        val selected = visible[idx - 1]
        // Availability is checked when the offer is picked, not when the menu was built.
        if (!OfferWindowFilter.isActiveAt(selected, System.currentTimeMillis())) {
            return sendUnavailableOfferReply(session, selected, sessionKey)
        }
        // The session state and chosen offer are saved even if the confirmation template is
        // disabled.
        chatSessionDao.updateWithOffer(session.id, "AWAITING_PHONE", selected.id, selected.name, selected.priceCents)
        if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.OFFER_SELECTED)) return ChatResponse.reply("", session.id)
        val text = ReplyTemplates.format(ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.OFFER_SELECTED),
            "offerName" to selected.name, "price" to "${selected.priceCents / 100}")
        sendChatReply(session.id, session.customerMsisdn, text, sessionKey)
        return ChatResponse.reply(text, session.id)
    }

    suspend fun retryPendingOrder(orderId: Long, isRetry: Boolean, forcedMessage: String?) {
        val order = chatOrderDao.getById(orderId) ?: return
        if (!isRetry) {
            // Chat order job ids carry the parsed message id after this prefix
            val txId = order.jobId?.let { it.removePrefix("chat-order-").toLongOrNull() }
            val txStatus = txId?.let { database.parsedMessageDao().getById(it)?.status }
            // The retry is deferred only when the linked transaction is known and still active.
            // Otherwise the retry runs now.
            if (txId != null && txStatus != null && txStatus in ACTIVE_STATUSES) {
                // Transaction is still in progress: remember which chat order it belongs to
                chatIdByOrderId[txId] = order.id
                return
            }
        }
        handleOrderRetry(order, isRetry, forcedMessage)
    }

    suspend fun onOrderStatusChanged(onlineOrderId: String) {
        val order = chatOrderDao.findByOnlineOrderId(onlineOrderId) ?: return
        when (order.status) {
            "FULFILLING" -> {
                // The stored transaction id is used first. The id parsed from the job id is the
                // fallback.
                val txId = order.transactionId ?: order.jobId?.let { it.removePrefix("chat-order-").toLongOrNull() } ?: return
                val message = database.parsedMessageDao().getById(txId) ?: return
                val receipt = order.mpesaReceipt
                if (!receipt.isNullOrBlank()) {
                    val job = database.jobQueueDao().getJobByReceipt(receipt)
                    // While a job for this receipt is still active, the outcome is not yet final.
                    if (job != null && job.status in JobQueueManager.activeStatuses()) return
                }
                // Other message statuses leave the order waiting.
                when (message.status) {
                    "SUCCESS" -> handleOrderRetry(order, true, null)
                    "FAILED" -> handleOrderRetry(order, false, message.errorMessage)
                }
            }
            "FULFILLED", "FAILED" -> {
                sendFulfillmentStatus(onlineOrderId, order.status == "FULFILLED", order.errorMessage)
            }
        }
    }

    suspend fun sendOutgoingMessage(
        customerPhone: String,
        message: String,
        sessionKey: String
    ) {
        insertChatMessage(
            null,
            normalizeDigitsToIntl(customerPhone),
            message,
            "OUTGOING",
            true,
            sessionKey
        )
    }

    private data class DirectOrderData(val recipientPhone: String, val priceCents: Long)

    companion object {
        /**
         * Accepts a "+254", "254" or "0" prefix and captures the nine digits after it, for example
         * "712345678" from "0712345678".
         */
        private val phonePattern = Regex("^(?:\\+?254|0)([17]\\d{8})$")
        /**
         * Shared by every instance and safe for concurrent access from coroutines.
         */
        private val chatIdByOrderId = ConcurrentHashMap<Long, Long>()
        private val ACTIVE_STATUSES = setOf(
            "PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP"
        )
    }

}
