package app.orders

import android.content.Context
import app.settings.AppSettings
import app.settings.EffectiveSmsShopSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import java.util.concurrent.ConcurrentHashMap

class ChatReplyGenerator(private val context: android.content.Context, private val database: AppDatabase, private val chatSessionDao: ChatSessionDao, private val chatOrderDao: ChatOrderDao, private val chatMessageDao: ChatMessageDao, private val offerDao: OfferDao) {

    // Feature settings resolved by the last resolveDirectOrder call
    private var cachedPaymentOption: String? = null
    private var cachedOrderExpiry: Int? = null
    private var cachedPaymentAlias: String? = null

    /**
     * Completes an online payment by creating the fulfillment job for the paid offer.
     * Returns true if an existing order is already past PAID or the order has left PAID
     * after the job was created; false in worker mode, when the offer is missing or the
     * order is still PAID.
     */
    suspend fun completeOnlinePayment(onlineOrderId: String, offerId: Long, offerCode: String, priceCents: Long, senderPhone: String, recipientNumber: String, sourceTag: String): Boolean {
        val settingsPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val mode = settingsPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        // Worker mode returns before any lookup or write, so no order row or job is created on
        // this device.
        if (mode == "WORKER") return false

        val existingOrder = chatOrderDao.findByOnlineOrderId(onlineOrderId)
        // An existing order that has moved past PAID counts as done
        if (existingOrder != null && existingOrder.status != "PAID") {
            // A repeated call for the same online order id returns true here without creating a
            // second fulfillment job.
            return true
        }

        val offer = offerDao.getById(offerId) ?: run {
            val errorMsg = "Offer $offerId ($offerCode) not found on this phone"
            if (existingOrder != null) {
                chatOrderDao.markFailed(existingOrder.id, errorMsg)
            }
            // Report the failure for the online order
            sendFulfillmentStatus(onlineOrderId, false, errorMsg)
            return false
        }

        // An existing PAID row is reused rather than inserted again. A new row has session id 0
        // because an online order has no chat session.
        val orderId = existingOrder?.id ?: chatOrderDao.insert(
            ChatOrderEntity(
                sessionId = 0L,
                senderPhone = normalizeDigitsToIntl(senderPhone),
                recipientPhone = normalizeDigitsToIntl(recipientNumber),
                offerId = offerId,
                offerCode = offerCode,
                priceCents = priceCents,
                status = "PAID",
                sourceTag = sourceTag,
                createdAt = System.currentTimeMillis(),
                orderType = "ONLINE",
                onlineOrderId = onlineOrderId
            )
        )

        val order = chatOrderDao.getById(orderId) ?: return false

        // Create the fulfillment job
        createFulfillmentJob(order, offer, sourceTag)

        // Success only once the order has moved past PAID
        val freshOrder = chatOrderDao.getById(orderId)
        // The order is read again after the job is created; if it is still PAID, the job did not
        // move it forward.
        if (freshOrder?.status == "PAID") {
            return false
        }

        return true
    }


    suspend fun resolveDirectOrder(phone: String, rawText: String, senderPhone: String, messageParts: List<String>, paymentOption: String?, orderExpiry: Int?, autoAssign: Boolean?, allowPending: Boolean?, paymentAlias: String?): ChatResponse {
        val fleetSettings = EffectiveSmsShopSettings.load(context)
        if (!fleetSettings.isEnabled()) {
            return ChatResponse.empty()
        }

        // Feature settings: standalone uses local device settings;
        // fleet-managed uses the fleet's settings.
        val effectivePaymentOption = if (fleetSettings.isFleetManaged()) fleetSettings.getPaymentOptionLabel().takeIf { it.isNotBlank() } else paymentOption?.takeIf { it.isNotBlank() }
        val effectiveOrderExpiry = if (fleetSettings.isFleetManaged()) fleetSettings.getOrderExpiryMinutes().takeIf { it > 0 } else orderExpiry?.takeIf { it > 0 }
        val effectivePaymentAlias = if (fleetSettings.isFleetManaged()) fleetSettings.getSupportContact().takeIf { it.isNotBlank() } else paymentAlias?.takeIf { it.isNotBlank() }
        // When the argument is null, a standalone device uses its stored setting.
        val directOrderEnabled = if (fleetSettings.isFleetManaged()) fleetSettings.isDirectOrderEnabled() else (autoAssign ?: AppSettings.readAutoAssign(context))
        val menuKeywordEnabled = if (fleetSettings.isFleetManaged()) fleetSettings.isMenuKeywordEnabled() else (allowPending ?: AppSettings.readAllowPending(context))
        // Fleet-managed: visible offers come from fleet settings; standalone: the passed message parts
        val effectiveMessageParts = if (fleetSettings.isFleetManaged()) fleetSettings.getVisibleOfferIds() else messageParts

        // These are overwritten on every call that gets past the enabled check. A disabled call
        // returns earlier and leaves the previous values in place.
        this.cachedPaymentOption = effectivePaymentOption
        this.cachedOrderExpiry = effectiveOrderExpiry
        this.cachedPaymentAlias = effectivePaymentAlias
        // Only a non-blank alias is saved, so a null or blank one keeps the stored alias.
        if (effectivePaymentAlias != null && effectivePaymentAlias.isNotBlank()) {
            app.settings.AppSettings.savePaymentAlias(context, effectivePaymentAlias)
        }

        val normalizedPhone = normalizeDigitsToIntl(phone)
        val messageText = rawText.trim()

        // The incoming text is logged before any matching, so it is recorded even when no reply
        // follows.
        insertChatMessage(chatId = null, phone = normalizedPhone, text = messageText, direction = "INCOMING", isAutoReply = false, senderPhone = senderPhone)

        // 1. Direct order (Auto Assign / "MSISDN AMOUNT")
        if (directOrderEnabled) {
            // The direct order check runs first, so text that parses as a direct order never
            // reaches the menu keyword or the session state.
            val directOrder = parseDirectOrder(messageText)
            if (directOrder != null) {
                return createDirectOrder(normalizedPhone, directOrder, senderPhone, effectiveMessageParts)
            }
        }

        // 2. Menu keyword starts offer selection
        if (menuKeywordEnabled) {
            if (isOwnNumber(messageText)) {
                return startOfferSelection(normalizedPhone, senderPhone, effectiveMessageParts)
            }
        }

        // 3. Otherwise consult session state
        val session = chatSessionDao.getActiveSession(normalizedPhone) ?: return ChatResponse.empty()

        return when (session.state) {
            "AWAITING_OFFER_SELECTION" -> selectOffer(session, messageText, senderPhone, effectiveMessageParts)

            "AWAITING_PHONE" -> handleAwaitingPhone(session, messageText, senderPhone)

            "AWAITING_PAYMENT" -> handleAwaitingPayment(session, senderPhone)
            else -> ChatResponse.empty()
        }
    }

    private data class DirectOrderData(
        val recipientPhone: String,
        val priceCents: Long
    )

    companion object {
        // Phone number in +254, 254 or 0 form; group 1 holds the subscriber digits
        private val phonePattern = Regex("^(?:\\+?254|0)([17]\\d{8})$")

        // "PHONE PRICE" or "PRICE PHONE", separated by commas or whitespace
        private val directOrderPattern = Regex(
            "^(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8}))$",
            RegexOption.IGNORE_CASE
        )

        private val sharedMap = ConcurrentHashMap<String, Any>()
        private val sharedLookup = ConcurrentHashMap<String, Any>()

        private val activeOrderStatuses = setOf("PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP")
    }
}
