package app.orders

import android.content.Context
import app.offer.window.OfferWindowFilter
import app.orders.ChatResponse.Companion.empty
import app.orders.ChatResponse.Companion.forMessage
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase
) {

    private data class DirectOrderData(val recipientPhone: String, val priceCents: Long)

    companion object {
        private val phonePattern = Regex("^(?:\\+?254|0)([17]\\d{8})$")
        /**
         * Accepts phone then price ("0712345678 50") or price then phone ("50, 0712345678"),
         * separated by commas or whitespace.
         */
        private val PHONE_PRICE_PATTERN = Regex(
            "^(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8}))$",
            RegexOption.IGNORE_CASE
        )

        val chatIdByOrderId = ConcurrentHashMap<Long, Long>()

        // One mutex per order id so the same order is never processed concurrently.
        private val activeOrders = ConcurrentHashMap<Long, Mutex>()

        private val terminalStatuses = setOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")
        private val activeStatuses = setOf("PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP")
    }

    private var cachedPaymentOption: String? = null
    private var cachedOrderExpiry: Int? = null
    private var cachedPaymentAlias: String? = null

    private val chatSessionDao: ChatSessionDao = database.chatSessionDao()
    private val chatOrderDao: ChatOrderDao = database.chatOrderDao()
    private val chatMessageDao: ChatMessageDao = database.chatMessageDao()
    private val offerDao: OfferDao = database.offerDao()

    private suspend fun pendingOrderReply(session: ChatSessionEntity, text: String): ChatResponse {
        val currentOrder = chatOrderDao.getBySessionId(session.id)
        // With no order for the session, the customer is told to start over.
        if (currentOrder == null) {
            val message = "Your session has expired. Text 'offers' to start a new order."
            sendOutgoingMessage(session.id, session.customerMsisdn, message, text)
            return forMessage(message, session.id)
        }
        // Integer division drops the cents, so 4999 cents shows as KES 49.
        val priceKes = currentOrder.amountCents / 100
        val message = buildString {
            append("You have a pending order for ${currentOrder.offerName} (KES $priceKes)")
            append(" to ${currentOrder.recipientMsisdn}.\n\n")
            append("Please send KES $priceKes to complete your order.")
        }
        sendOutgoingMessage(session.id, session.customerMsisdn, message, text)
        return forMessage(message, session.id, currentOrder.id)
    }

    private suspend fun processSelectedOffer(
        session: ChatSessionEntity,
        recipientPhone: String,
        text: String
    ): ChatResponse {
        // With the INVALID_PHONE template disabled the customer gets no reply at all.
        if (!isValidPhone(recipientPhone.trim())) {
            val replyType = ReplyTemplates.ReplyType.INVALID_PHONE
            if (!ReplyTemplates.isEnabled(context, replyType)) return empty()
            val errorMessage = ReplyTemplates.text(context, replyType)
            sendOutgoingMessage(session.id, session.customerMsisdn, errorMessage, text)
            return forMessage(errorMessage, session.id)
        }

        // Re-validate the offer window before committing to a pending order.
        val selectedOfferId = session.selectedOfferId
        val currentOffer = if (selectedOfferId != null) offerDao.getById(selectedOfferId) else null
        // An offer id that no longer resolves skips the window check.
        if (currentOffer != null && !OfferWindowFilter.isActiveAt(currentOffer, System.currentTimeMillis())) {
            return sendUnavailableOfferReply(session, currentOffer, text)
        }

        val normalizedRecipient = normalizeDigitsToLocal(recipientPhone.trim())
        // The session moves to AWAITING_PAYMENT with the normalized recipient before the order row
        // is inserted.
        chatSessionDao.updateWithRecipient(session.id, "AWAITING_PAYMENT", normalizedRecipient)

        val orderId = chatOrderDao.insert(
            ChatOrderEntity(
                chatSessionId = session.id,
                customerMsisdn = session.customerMsisdn,
                recipientMsisdn = normalizedRecipient,
                offerId = session.selectedOfferId!!,
                offerName = session.selectedOfferName!!,
                amountCents = session.selectedOfferPriceCents!!,
                status = "AWAITING_PAYMENT"
            )
        )
        val order = chatOrderDao.getById(orderId)
        val priceKes = session.selectedOfferPriceCents!! / 100
        // ORDER_CONFIRMATION disabled: keep the order but send no confirmation message.
        if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.ORDER_CONFIRMATION)) {
            // The order is still created and returned, only with an empty message.
            return forMessage("", session.id, orderId, order)
        }
        val message = buildOrderConfirmation(
            session.selectedOfferName!!,
            priceKes,
            normalizedRecipient
        )
        sendOutgoingMessage(session.id, session.customerMsisdn, message, text)
        return forMessage(message, session.id, orderId, order)
    }

    /**
     * Only the incoming number is trimmed; the configured number is just lowercased.
     */
    private fun isOwnNumber(phone: String): Boolean =
        phone.lowercase(Locale.ROOT).trim() == AppSettings.ownNumber(context).lowercase(Locale.ROOT)

    private fun isValidPhone(phone: String): Boolean {
        // Only digits are counted, so spaces or dashes in the input are ignored. 0712345678,
        // 254712345678 and 712345678 all pass.
        val digits = phone.filter { it.isDigit() }
        return when {
            digits.length == 10 && (digits.startsWith("07") || digits.startsWith("01")) -> true
            digits.length == 12 && digits.startsWith("254") && (digits[3] == '7' || digits[3] == '1') -> true
            digits.length == 9 && (digits.startsWith("7") || digits.startsWith("1")) -> true
            else -> false
        }
    }

    private suspend fun processOrderLocked(
        order: ChatOrderEntity,
        autoAssignOnly: Boolean,
        incomingText: String
    ) {
        // The mutex is looked up or created per order id, so a second call for the same order
        // waits here until the first finishes instead of running alongside it.
        activeOrders.getOrPut(order.id) { Mutex() }.withLock {
            processOrder(order, autoAssignOnly, incomingText)
        }
        // The entry is dropped after the locked call returns so the map does not keep one mutex
        // for every order ever processed.
        activeOrders.remove(order.id)
    }
}
