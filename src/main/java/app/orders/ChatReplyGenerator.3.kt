package app.orders

import android.content.Context
import app.cloud.SupabaseClient
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.entity.ChatMessageEntity
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Generates chat-based replies for incoming customer messages.
 */
class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase,
    private val chatSessionDao: ChatSessionDao,
    private val chatOrderDao: ChatOrderDao,
    private val chatMessageDao: ChatMessageDao,
    private val offerDao: OfferDao
) {

    private data class DirectOrderData(val recipientPhone: String, val priceCents: Long)

    companion object {
        /**
         * Matches a phone and a whole-number price in either order, separated by commas or
         * whitespace. The phone is 254, +254 or 0, then 7 or 1, then eight digits, e.g.
         * "0712345678 50" or "50, +254712345678".
         */
        private val PHONE_PRICE_PATTERN = """^(?:(?<phone1>(?:\+?254|0)[17]\d{8})[,\s]+(?<price1>\d+))|(?:(?<price2>\d+)[,\s]+(?<phone2>(?:\+?254|0)[17]\d{8}))$""".toRegex(RegexOption.IGNORE_CASE)
        private val phonePattern = """^(?:\+?254|0)([17]\d{8})$""".toRegex()

        /**
         * These maps live in the companion object, so all instances share them.
         */
        private val chatIdByOrderId = java.util.concurrent.ConcurrentHashMap<Long, Long>()
        private val activeOrders = java.util.concurrent.ConcurrentHashMap<Long, ChatOrderEntity>()

        private val FINAL_STATUSES = setOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")
        private val ACTIVE_STATUSES = setOf("PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP")
    }

    // Cache AppSettings values
    private var cachedPaymentOption: String? = null
    private var cachedOrderExpiry: Int? = null
    private var cachedPaymentAlias: String? = null

    private suspend fun sendUnavailableOfferReply(
        session: ChatSessionEntity,
        offer: OfferEntity,
        incomingMessageId: String
    ): ChatResponse {
        // The state is set before replying, so the customer's next message is read as an offer
        // selection.
        chatSessionDao.updateState(session.id, "AWAITING_OFFER_SELECTION")
        val keyword = AppSettings.getMenuKeyword(context)
        val reply = "Sorry, ${offer.name} is not available now. Reply with another offer number, or text '$keyword' to see what's available."
        sendOutgoingMessage(session.id, session.customerMsisdn, reply, incomingMessageId)
        return ChatResponse.forMessage(reply, session.id)
    }

    private suspend fun loadOffersForMenu(offerIds: List<Long>): List<OfferEntity> {
        val offers = if (offerIds.isNotEmpty()) offerDao.getByIds(offerIds) else emptyList()
        // Fallback order: the requested ids, then chat-visible offers, then all active offers.
        return if (offers.isNotEmpty()) offers else offerDao.getChatVisible().ifEmpty { offerDao.getActive() }
    }

    private suspend fun insertChatMessage(
        sessionId: Long?,
        phone: String,
        text: String,
        direction: String,
        isAutomated: Boolean,
        incomingMessageId: String
    ) {
        chatMessageDao.insert(
            ChatMessageEntity(
                sessionId = sessionId,
                customerMsisdn = phone,
                direction = direction,
                messageText = text,
                isAutomated = isAutomated,
                incomingMessageId = incomingMessageId
            )
        )
    }

    private suspend fun sendOutgoingMessage(sessionId: Long?, phone: String, text: String, incomingMessageId: String) {
        insertChatMessage(sessionId, phone, text, "OUTGOING", isAutomated = false, incomingMessageId = incomingMessageId)
    }

    private fun parseDirectOrder(messageText: String): DirectOrderData? {
        val match = PHONE_PRICE_PATTERN.find(messageText) ?: return null
        val phone = match.groups["phone1"]?.value ?: match.groups["phone2"]?.value ?: return null
        val priceStr = match.groups["price1"]?.value ?: match.groups["price2"]?.value ?: return null
        // The price is read as whole shillings and stored as cents: "50" becomes 5000. A digit run
        // too long for a Long yields null, so no order is parsed.
        val price = priceStr.toLongOrNull()?.times(100) ?: return null
        return DirectOrderData(phone, price)
    }

    private suspend fun sendFulfillmentStatus(orderId: String, success: Boolean, errorMessage: String?) {
        // Without a configured client the remote order is never updated and nothing is reported.
        if (!SupabaseClient.isConfigured()) return

        val updateData = JSONObject().apply {
            put("fulfillment_status", if (success) "COMPLETED" else "FAILED")
            if (success) {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                // The pattern writes a literal 'Z', so the formatter must use UTC for the
                // timestamp to be correct.
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                put("fulfilled_at", formatter.format(Date()))
                // A success explicitly nulls any earlier error text.
                put("fulfillment_error", JSONObject.NULL)
            } else if (!errorMessage.isNullOrBlank()) {
                // Errors are capped at 500 characters. A blank message leaves the stored error
                // unchanged.
                put("fulfillment_error", errorMessage.take(500))
            }
        }

        try {
            SupabaseClient.patchById("online_orders", orderId, updateData)
        } catch (e: Exception) {
            // Failures to update the remote order are ignored.
        }
    }

    private fun buildOfferMenu(offers: List<Pair<Int, OfferEntity>>): String {
        val sb = StringBuilder()
        sb.append(ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.OFFER_MENU_HEADER))
        sb.append("\n")
        offers.forEach { (index, offer) ->
            val price = offer.priceCents / 100
            sb.append("$index. ${offer.name} - KES $price\n")
        }
        sb.append(ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.OFFER_MENU_FOOTER))
        return sb.toString()
    }

    private fun buildOrderConfirmation(offerName: String, price: Long, recipientPhone: String): String {
        val paymentOption = cachedPaymentOption ?: AppSettings.getDefaultPaymentOption(context)
        val orderExpiry = cachedOrderExpiry ?: AppSettings.getDefaultOrderExpiry(context)

        val template = ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.ORDER_CONFIRMATION)
        return ReplyTemplates.render(
            template,
            "offerName" to offerName,
            "recipientPhone" to recipientPhone,
            "price" to price.toString(),
            "paymentOption" to paymentOption,
            "orderExpiry" to orderExpiry.toString()
        )
    }

    /**
     * Returns true at the first worker that can take the order. AUTOMATIC and any unrecognised
     * mode accept every order, and with no workers at all the result is false.
     */
    private suspend fun checkWorkerAvailable(offerId: Long, priceCents: Long): Boolean {
        val workers = database.workerDao().getAllWorkers()

        for (worker in workers) {
            when (worker.assignmentMode) {
                "BY_OFFER" -> {
                    val assignedOfferIds = database.workerOfferAssignmentDao().getOfferIdsByWorkerId(worker.id)
                    if (assignedOfferIds.contains(offerId)) return true
                }
                "AUTOMATIC" -> return true
                "BY_AMOUNT" -> {
                    val assignedAmounts = database.workerAmountAssignmentDao().getAmountsByWorkerId(worker.id)
                    // Assigned amounts are compared with the price in cents, so they must be
                    // stored in cents to match.
                    if (assignedAmounts.contains(priceCents)) return true
                }
                else -> return true
            }
        }
        return false
    }

}
