package app.orders

import android.content.Context
import app.diagnostics.AnomalyReporter
import app.offer.window.OfferWindowFilter
import app.offer.window.TimestampFormatter
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import java.util.concurrent.ConcurrentHashMap

class ChatReplyGenerator(context: Context) {

    companion object {
        // Pattern for Kenyan phone numbers: supports 07xx, 011x (Kenyan mobile prefixes) and 254 formats
        // Kenyan mobile prefixes: 07 (Safaricom/Airtel) and 011 (Safaricom)
        // Matches: 0712345678, 0111234567, +254712345678, 254712345678
        // Group 1 captures the phone number WITHOUT the country code (e.g., 712345678)
        private val phonePattern = Regex("^(?:\\+?254|0)([17]\\d{8})$")

        // Pattern for combined phone + price messages (e.g., "0712345678 50" or "50 0712345678").
        // Restricted to Kenyan mobile prefixes (07xx/011x/+254/254) to avoid false matches on
        // ordinary text messages like "a person 50".
        private val PHONE_PRICE_PATTERN = Regex(
            "^(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|" +
                "(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8}))$",
            RegexOption.IGNORE_CASE
        )

        // In-memory mutex against duplicate orders
        private val activeOrders = ConcurrentHashMap<String, Long>()

        // Pre-defined statuses that indicate an order is in a final state
        private val FINAL_STATUSES = setOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")
        // Pre-defined statuses that indicate an order is still being processed (active)
        private val ACTIVE_STATUSES = setOf("PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP")

    }

    private var cachedText: String? = null
    /**
     * Keeps the application context so this long-lived generator does not hold on to an Activity.
     */
    private val context: Context = context.applicationContext
    private val database = AppDatabase.getInstance(context)
    private val chatSessionDao = database.chatSessionDao()
    private val chatOrderDao = database.chatOrderDao()
    private val chatMessageDao = database.chatMessageDao()

    // Direct order: "0712345678 50" or "50 0712345678"
    private data class DirectOrderData(
        val recipientPhone: String,
        val priceCents: Long,
    )

    /**
     * Creates a direct order from combined phone + price message.
     * Example: "0712345678 50" means send 50 Ksh offer to 0712345678
     */
    private suspend fun createDirectOrder(
        customerPhone: String,
        directOrderData: DirectOrderData,
        sessionKey: String,
        offers: List<OfferEntity>
    ): ChatResponse {
        // Get pending + enabled offers
        val enabledOffers = loadOffersForMenu(offers)
        val now = TimestampFormatter.toLocalTime(null, System.currentTimeMillis())

        val matchResult = OfferWindowFilter.resolve(enabledOffers, directOrderData.priceCents, now)
        val matchedOffer = when (matchResult) {
            is OfferWindowFilter.OfferWindowResult.Matched -> matchResult.offer
            OfferWindowFilter.OfferWindowResult.NoMatch -> null
            is OfferWindowFilter.OfferWindowResult.AmbiguousWindows -> {
                // A price that fits several time windows is not guessed. It is reported and then
                // handled like no match. Price is shown in Ksh, e.g. 5000 cents becomes 50.0.
                AnomalyReporter.reportWarning(
                    category = AnomalyCategory.JOB,
                    message = "SMS-shop: ambiguous time-windowed offers for Ksh ${directOrderData.priceCents / 100.0}",
                    context = mapOf(
                        "customer" to customerPhone,
                        "offers" to matchResult.offers.joinToString(", ") { OfferNameSelector.selectSmsShopMessageName(it.smsShopMessageName, it.name) }
                    )
                )
                null
            }
            // Without windows the first offer in list order at the exact price wins, even if
            // others share that price.
            OfferWindowFilter.OfferWindowResult.NoWindows -> {
                // No activation windows configured: match on price alone.
                enabledOffers.firstOrNull { it.priceCents == directOrderData.priceCents }
            }
        }

        // No session or order is stored when nothing matches, so a retry starts fresh.
        if (matchedOffer == null) {
            // A disabled template means silence: nothing is sent and an empty response is
            // returned.
            if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.NO_MATCHING_OFFER)) {
                return ChatResponse.empty()
            }

            // Only offers active right now are listed, in whole Ksh. Integer division drops cents
            // (5050 becomes 50), and distinct removes repeated prices.
            val validOffers = enabledOffers
                .filter { OfferWindowFilter.isActiveAt(it, now) }
                .map { it.priceCents / 100 }
            val availablePrices = validOffers.distinct().joinToString(", ")
            val message = ReplyTemplates.fillPlaceholders(
                ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.NO_MATCHING_OFFER),
                "price" to (directOrderData.priceCents / 100).toString(),
                "availablePrices" to availablePrices
            )
            sendOutgoingMessage(null, customerPhone, message, sessionKey)
            return ChatResponse.forMessage(message)
        }

        // Normalized once so the session and the order store the same form of the recipient
        // number.
        val recipientPhone = normalizeDigitsToLocal(directOrderData.recipientPhone)

        // Create session in AWAITING_PAYMENT state
        val session = ChatSessionEntity(
            phoneNumber = customerPhone,
            sessionKey = sessionKey,
            state = "AWAITING_PAYMENT",
            selectedOfferId = matchedOffer.id,
            selectedOfferName = matchedOffer.name,
            offerPriceCents = matchedOffer.priceCents,
            recipientPhone = recipientPhone
        )
        // The session must be inserted first because the order references its generated id.
        val sessionId = chatSessionDao.insert(session)

        // Create order in AWAITING_PAYMENT state
        val order = ChatOrderEntity(
            sessionId = sessionId,
            phoneNumber = customerPhone,
            recipientPhone = recipientPhone,
            offerId = matchedOffer.id,
            offerName = matchedOffer.name,
            priceCents = matchedOffer.priceCents,
            status = "AWAITING_PAYMENT"
        )
        val orderId = chatOrderDao.insert(order)
        // Re-read after insert so the response carries the stored row, including values the
        // database filled in.
        val insertedOrder = chatOrderDao.getById(orderId)

        val priceKsh = matchedOffer.priceCents / 100

        // The order is created even when the confirmation template is disabled. Only the outgoing
        // message is skipped.
        val response = if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.ORDER_CONFIRMATION)) {
            ChatResponse.forMessage("", sessionId, orderId, insertedOrder)
        } else {
            val message = buildOrderConfirmation(matchedOffer.name, priceKsh, recipientPhone)
            sendOutgoingMessage(sessionId, customerPhone, message, sessionKey)
            ChatResponse.forMessage(message, sessionId, orderId, insertedOrder)
        }

        return response
    }

    /**
     * Entry point for offer-based conversations (new converstion).
     */
    private suspend fun startOfferSelection(
        customerPhone: String,
        sessionKey: String,
        offers: List<OfferEntity>
    ): ChatResponse {
        // Get pending + enabled offers
        val enabledOffers = OfferWindowFilter.mapActiveOffers(loadOffersForMenu(offers), System.currentTimeMillis())

        // With no active offers, no session is created and any existing one is left untouched.
        if (enabledOffers.isEmpty()) {
            if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.NO_OFFERS_AVAILABLE)) {
                return ChatResponse.empty()
            }

            val message = ReplyTemplates.getTemplate(context, ReplyTemplates.ReplyType.NO_OFFERS_AVAILABLE)
            sendOutgoingMessage(null, customerPhone, message, sessionKey)
            return ChatResponse.forMessage(message)
        }

        // Check for existing active session and expire it
        val existingSession = chatSessionDao.getActiveSession(customerPhone)
        // The previous active session is expired before the new one is inserted, so later replies
        // are not matched to the old menu.
        if (existingSession != null) {
            chatSessionDao.updateState(existingSession.id, "EXPIRED")
        }

        // Create new session
        val session = ChatSessionEntity(
            phoneNumber = customerPhone,
            sessionKey = sessionKey,
            state = "AWAITING_OFFER_SELECTION"
        )
        val sessionId = chatSessionDao.insert(session)

        // The session is kept in AWAITING_OFFER_SELECTION even when no menu is sent.
        if (!ReplyTemplates.isEnabled(context, ReplyTemplates.ReplyType.OFFER_MENU_HEADER)) {
            return ChatResponse.forMessage("", sessionId)
        }

        // Build menu
        val menu = buildOfferMenu(enabledOffers)
        sendOutgoingMessage(sessionId, customerPhone, menu, sessionKey)

        return ChatResponse.forMessage(menu, sessionId)
    }
}
