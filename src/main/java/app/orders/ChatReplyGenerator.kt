/*
 * Runs an SMS shop conversation and the life of each order. Each incoming text goes through
 * resolveDirectOrder, which stores it and then either parses a "phone amount" direct order, starts
 * an offer menu on the menu keyword, or moves the customer's active session from offer choice to
 * recipient number to awaiting payment. completePayment and fulfill mark an order paid and pass it
 * to createFulfillmentJob. That method either records a pending parsed message for
 * AccessibilityController or queues a USSD job for workers. Job results come back through
 * resolveStatus, completeReply and finishOrder, which go through processOrderLocked so that
 * processOrder marks the order, notifies the customer, updates the remote online order and pushes
 * the change to the worker. The payment option, expiry and alias caches are set by each
 * resolveDirectOrder call and read later by message builders, while the companion maps are shared
 * by every instance.
 */
package app.orders

import android.content.Context
import android.telephony.SmsManager
import android.util.Log
import app.autoreply.TransactionRepository
import app.cloud.SupabaseClient
import app.diagnostics.AnomalyReporter
import app.offer.window.OfferWindowFilter
import app.orders.ChatResponse.Companion.empty
import app.orders.ChatResponse.Companion.forMessage
import app.settings.AppSettings
import app.settings.EffectiveSmsShopSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.ChatMessageEntity
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.server.WorkerMessageRelay
import com.quabevel.bingwanext.ussd.AccessibilityController
import customer.phone.CustomerSync
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import subscription.ReversalGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * Generates chat-based replies for incoming customer messages.
 */
class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase = DatabaseProvider.get(context)
) {

    // Direct order: "0712345678 50" or "50 0712345678"
    private data class DirectOrderData(val recipientPhone: String, val priceCents: Long)

    /**
     * Holds state shared by every instance: the regexes, the pending reply map and the per-order
     * locks. Separate ChatReplyGenerator objects, built for different callers, therefore still
     * serialize work on the same order id.
     */
    companion object {
        // Pattern for Kenyan phone numbers: supports 07xx, 011x (Kenyan mobile prefixes) and 254 formats
        // Kenyan mobile prefixes: 07 (Safaricom/Airtel) and 011 (Safaricom)
        // Matches: 0712345678, 0111234567, +254712345678, 254712345678
        // Group 1 captures the phone number WITHOUT the country code (e.g., 712345678)
        private val phonePattern = Regex("^(?:\\+?254|0)([17]\\d{8})$")
        /**
         * Matches a whole message that is either a phone then an amount, or an amount then a
         * phone, separated by commas or whitespace. The named groups tell which form matched.
         * Example: "0712345678 50" fills phone1 and price1, while "50, +254712345678" fills price2
         * and phone2. Because of the anchors, any extra word such as "0712345678 50 please" makes
         * find return null.
         */
        private val PHONE_PRICE_PATTERN = Regex(
            "^(?:(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8})))$",
            RegexOption.IGNORE_CASE
        )

        // Parsed message id -> chat order id for jobs handed to the USSD controller
        val pendingReplyIds = ConcurrentHashMap<Long, Long>()

        // One mutex per order id so the same order is never processed concurrently.
        private val activeOrders = ConcurrentHashMap<Long, Mutex>()

        // Callers holding or waiting on each order's mutex; only changed inside activeOrders.compute.
        private val orderWaiters = ConcurrentHashMap<Long, Int>()

        /**
         * resolveStatus treats these as final. Any other non-null status makes it return without
         * touching the order.
         */
        private val FINAL_STATUSES = setOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")
        /**
         * completeReply treats these parsed message statuses as still running. For such a message
         * it only records the order in pendingReplyIds and sends nothing.
         */
        private val ACTIVE_STATUSES = setOf("PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP")

        /**
         * Returns the same map object as pendingReplyIds, typed with wildcards, so callers can
         * inspect or clear it without knowing its key and value types.
         */
        fun getCache(): ConcurrentHashMap<*, *> = pendingReplyIds

        /**
         * Compares two numbers by their last nine digits, so 0712345678, 254712345678 and "+254
         * 712 345 678" all match. If the first number has fewer than nine digits the result is
         * false. If only the second is short, na is compared with null, which is also false.
         */
        fun samePhone(a: String?, b: String?): Boolean {
            val na = normalizePhone(a) ?: return false
            val nb = normalizePhone(b)
            return na == nb
        }

        // Last nine digits of the number, or null when it has fewer
        private fun normalizePhone(value: String?): String? {
            // Every non-digit is dropped before counting, including '+', spaces and dashes.
            val digits = value.orEmpty().filter { it.isDigit() }
            // Example: "+254712345678" gives the digits 254712345678, and the result is 712345678.
            return if (digits.length >= 9) digits.takeLast(9) else null
        }
    }

    // Feature settings resolved by the last resolveDirectOrder call
    private var cachedPaymentOption: String? = null
    /**
     * Order expiry in minutes. Null makes orderExpiresAt and buildOrderConfirmation fall back to
     * AppSettings.
     */
    private var cachedOrderExpiry: Int? = null
    /**
     * Set in resolveDirectOrder from the support contact that was passed in or comes from fleet
     * settings.
     */
    private var cachedPaymentAlias: String? = null
    private var cachedSupportContact: String? = null

    /**
     * The DAOs are taken once from the database given to the constructor, which by default comes
     * from DatabaseProvider.
     */
    private val chatSessionDao: ChatSessionDao = database.chatSessionDao()
    private val chatOrderDao: ChatOrderDao = database.chatOrderDao()
    private val chatMessageDao: ChatMessageDao = database.chatMessageDao()
    private val offerDao: OfferDao = database.offerDao()

    /** A customer's SMS on this phone: the conversation runs on the stored shop settings. */
    suspend fun generateReply(sender: String, message: String, responseTarget: String?): ChatResponse =
        resolveDirectOrder(sender, message, responseTarget, emptyList(), null, null, null, null, null)

    /** A customer's SMS forwarded by a worker, with the worker's shop settings. */
    suspend fun processMessage(
        sender: String, message: String, responseTarget: String?, allowedOfferIds: List<Long>, paymentOption: String?,
        expiryMinutes: Int?, directOrderEnabled: Boolean?, menuKeywordEnabled: Boolean?, supportContact: String?
    ): ChatResponse = resolveDirectOrder(
        sender, message, responseTarget, allowedOfferIds, paymentOption, expiryMinutes, directOrderEnabled, menuKeywordEnabled, supportContact
    )

    /** A worker's result for a job: the chat order of that job is finished with it. */
    suspend fun updateChatOrderForJob(jobId: String, success: Boolean, transactionReceipt: String?, errorMessage: String?) =
        resolveStatus(jobId, success, errorMessage, null)

    /** A job result relayed through the cloud: the chat order of that job is finished with it. */
    suspend fun sendReply(derivedReceiptId: String, isSuccess: Boolean, responseMessage: String?, subStatus: String?) =
        resolveStatus(derivedReceiptId, isSuccess, responseMessage, subStatus)

    /**
     * Answers a customer whose session is AWAITING_PAYMENT by repeating the order and the amount
     * due, found through the session id. If the session has no order, the customer is told the
     * session expired. The text argument is the sender key that resolveDirectOrder received, and
     * it is stored with the reply.
     */
    private suspend fun pendingOrderReply(session: ChatSessionEntity, text: String?): ChatResponse {
        val currentOrder = chatOrderDao.getBySessionId(session.id)
        if (currentOrder == null) {
            val message = "Your session has expired. Text 'offers' to start a new order."
            sendOutgoingMessage(session.id, session.customerMsisdn, message, text)
            return forMessage(message, session.id)
        }
        // Integer division drops the cents: 5050 cents is shown as KES 50.
        val priceKes = currentOrder.amountCents / 100
        val message = buildString {
            append("You have a pending order for ${currentOrder.offerName} (KES $priceKes)")
            append(" to ${currentOrder.recipientMsisdn}.\n\n")
            append("Please send KES $priceKes to complete your order.")
        }
        sendOutgoingMessage(session.id, session.customerMsisdn, message, text)
        return forMessage(message, session.id, currentOrder.id)
    }

    /**
     * Handles the message sent while in AWAITING_PHONE, whose body is taken as the recipient
     * number. A valid number creates an AWAITING_PAYMENT order for the offer chosen earlier. It
     * also moves the session to AWAITING_PAYMENT, with the recipient stored in local 0-prefixed
     * form.
     */
    private suspend fun processSelectedOffer(
        session: ChatSessionEntity,
        recipientPhone: String,
        text: String?
    ): ChatResponse {
        // Only the digits are checked, so "0712 345 678" passes. An invalid number leaves the
        // session in AWAITING_PHONE, so the customer's next text is tried again as a number.
        if (!isValidPhone(recipientPhone.trim())) {
            val replyType = SmsTemplates.Key.INVALID_PHONE
            // When the template is disabled there is no reply at all; no fallback text is used.
            if (!SmsTemplates.isEnabled(context, replyType)) return empty()
            val errorMessage = SmsTemplates.currentMessage(context, replyType)
            sendOutgoingMessage(session.id, session.customerMsisdn, errorMessage, text)
            return forMessage(errorMessage, session.id)
        }

        // Re-validate the offer window before committing to a pending order.
        val selectedOfferId = session.selectedOfferId
        // If the chosen offer no longer exists, currentOffer is null and the window check is
        // skipped. The order is then built from the name and price stored on the session.
        val currentOffer = if (selectedOfferId != null) offerDao.getById(selectedOfferId) else null
        // The offer window is checked again at this point because time may have passed since the
        // offer was selected. An offer outside its window sends the session back to offer
        // selection.
        if (currentOffer != null && !OfferWindowFilter.isActiveAt(currentOffer, System.currentTimeMillis())) {
            return sendUnavailableOfferReply(session, currentOffer, text)
        }

        // Example: "+254712345678" becomes "0712345678". The same form is written to both the
        // session and the order.
        val normalizedRecipient = normalizeDigitsToLocal(recipientPhone.trim())
        chatSessionDao.updateWithRecipient(session.id, "AWAITING_PAYMENT", normalizedRecipient)

        // The !! assertions rely on selectOffer having stored the offer id, name and price when it
        // set AWAITING_PHONE. A session that reaches this state without them throws here.
        val orderId = chatOrderDao.insert(
            ChatOrderEntity(
                sessionId = session.id,
                customerMsisdn = session.customerMsisdn,
                recipientMsisdn = normalizedRecipient,
                offerId = session.selectedOfferId!!,
                offerName = session.selectedOfferName!!,
                amountCents = session.selectedOfferPriceCents!!,
                status = "AWAITING_PAYMENT",
                expiresAt = orderExpiresAt()
            )
        )
        // The order is read back so the response carries the stored entity, including fields the
        // database assigned.
        val order = chatOrderDao.getById(orderId)
        val priceKes = session.selectedOfferPriceCents!! / 100
        // ORDER_CONFIRMATION disabled: keep the order but send no confirmation message.
        if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.ORDER_CONFIRMATION)) {
            // The empty message still carries the session id, order id and order, so the caller
            // can track the new order.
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

    /** An unpaid order expires after the order expiry the shop set (in minutes). */
    private fun orderExpiresAt(): Long =
        System.currentTimeMillis() + (cachedOrderExpiry ?: AppSettings.getOrderExpiryMinutes(context)) * 60_000L

    /**
     * Only the incoming text is trimmed; the configured menu keyword is just lowercased.
     */
    private fun isOwnNumber(phone: String): Boolean =
        phone.lowercase(Locale.ROOT).trim() == AppSettings.getOfferKeyword(context).lowercase(Locale.ROOT)

    /**
     * Accepts three digit shapes after stripping everything else: 10 digits starting 07 or 01; 12
     * digits starting 254 followed by 7 or 1; or 9 digits starting 7 or 1. Example: "+254 712 345
     * 678" has 12 digits with '7' at index 3, so it passes. "0812345678" fails.
     */
    private fun isValidPhone(phone: String): Boolean {
        val digits = phone.filter { it.isDigit() }
        return when {
            digits.length == 10 && (digits.startsWith("07") || digits.startsWith("01")) -> true
            digits.length == 12 && digits.startsWith("254") && (digits[3] == '7' || digits[3] == '1') -> true
            digits.length == 9 && (digits.startsWith("7") || digits.startsWith("1")) -> true
            else -> false
        }
    }

    /**
     * Runs processOrder under a mutex kept per order id in the companion, so two results for the
     * same order are applied one after the other. Because processOrder reads the order again, the
     * second result sees the status the first one wrote. autoAssignOnly is passed on as
     * processOrder's success flag and incomingText as its reason.
     */
    private suspend fun processOrderLocked(
        order: ChatOrderEntity,
        autoAssignOnly: Boolean,
        incomingText: String?
    ) {
        // compute makes creating or reusing the mutex and raising the waiter count one atomic step
        // against the removal in finally. Without it, a caller could get a mutex that another
        // caller is removing at that moment.
        val mutex = activeOrders.compute(order.id) { _, existing ->
            orderWaiters.merge(order.id, 1) { a, b -> a + b }
            existing ?: Mutex()
        }!!
        // The try also covers the wait for the lock, so a cancelled waiter still lowers the count.
        try {
            mutex.withLock {
                processOrder(order, autoAssignOnly, incomingText)
            }
        } finally {
            // The entry is dropped once no caller holds or waits on it, so the map does not keep
            // one mutex for every order ever processed.
            activeOrders.computeIfPresent(order.id) { _, existing ->
                if (orderWaiters.merge(order.id, -1) { a, b -> (a + b).takeIf { it > 0 } } == null) null else existing
            }
        }
    }

    /**
     * Applies a final result to a chat order. Orders whose source is not ONLINE are marked, and
     * the customer gets a template notice, sent by the phone's SMS in STANDALONE mode or through
     * the worker relay otherwise. ONLINE orders are marked, the remote online order gets the
     * status, and the assigned worker is sent the update.
     */
    private suspend fun processOrder(
        order: ChatOrderEntity,
        success: Boolean,
        reason: String?
    ) {
        // The order is read again so that decisions use the stored status rather than the caller's
        // copy.
        val current = chatOrderDao.getById(order.id) ?: return
        // && binds tighter than ||, so this reads: FULFILLED, or (FAILED and this result is also a
        // failure). A later success can therefore still turn a FAILED order into FULFILLED.
        if (current.status == "FULFILLED" ||
            current.status == "FAILED" && !success
        ) {
            return
        }
        // The branch is chosen by the source of the fresh copy. Orders created by fulfill carry
        // ONLINE.
        if (current.source != "ONLINE") {
            // Compares by the last nine digits, so a customer who bought for "254712345678" while
            // texting from "0712345678" counts as buying for themselves.
            val customerFulfilledOwn = samePhone(order.customerMsisdn, order.recipientMsisdn)
            if (success) {
                chatOrderDao.markFulfilled(order.id)
            } else {
                chatOrderDao.markFailed(order.id, reason.orEmpty())
            }
            // Customers who topped up their own number get no separate notice
            val message: String? = if (customerFulfilledOwn) {
                null
            } else if (success) {
                val templateType = SmsTemplates.Key.ORDER_DELIVERED
                if (SmsTemplates.isEnabled(context, templateType)) {
                    val text = SmsTemplates.render(
                        SmsTemplates.currentMessage(context, templateType),
                        "offerName" to order.offerName,
                        "recipientPhone" to order.recipientMsisdn
                    )
                    sendOutgoingMessage(order.sessionId, order.customerMsisdn, text, null)
                    text
                } else {
                    null
                }
            } else {
                val templateType = SmsTemplates.Key.ORDER_FAILED
                if (!SmsTemplates.isEnabled(context, templateType)) {
                    null
                } else {
                    val supportContact = cachedSupportContact
                        ?: AppSettings.getSupportContact(context).ifBlank { "support" }
                    val text = SmsTemplates.render(
                        SmsTemplates.currentMessage(context, templateType),
                        "offerName" to order.offerName,
                        "errorMessage" to (reason ?: "Unknown"),
                        "contactSupport" to supportContact
                    )
                    sendOutgoingMessage(order.sessionId, order.customerMsisdn, text, null)
                    text
                }
            }
            // No notice means nothing is sent, either because the customer bought for their own
            // number or because the template is off. The order status is already written at this
            // point.
            if (message == null) return

            // The mode is read when the notice is sent, and a missing preference counts as
            // STANDALONE.
            val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
            if (appMode == "STANDALONE") {
                try {
                    // The notice goes to the local 0-prefixed form of the customer number.
                    val customerPhone = normalizeDigitsToLocal(order.customerMsisdn)
                    val smsManager = SmsManager.getDefault()
                    // divideMessage splits text that does not fit one SMS. Multipart sending keeps
                    // the parts together as one message on the handset.
                    val parts = smsManager.divideMessage(message)
                    if (parts.size > 1) {
                        smsManager.sendMultipartTextMessage(customerPhone, null, parts, null, null)
                    } else {
                        smsManager.sendTextMessage(customerPhone, null, message, null, null)
                    }
                } catch (e: Exception) {
                    // A send failure is only logged, and the stored status stays as written.
                    Log.w("ChatReplyGenerator", "Order ${order.id} result SMS not sent: ${e.message}", e)
                }
                return
            }
            try {
                // The worker id comes from the order's session. When that session is not found,
                // workerDeviceId is null and the relay receives null.
                val relay = WorkerMessageRelay(database, context)
                val customerPhone = normalizeDigitsToLocal(order.customerMsisdn)
                val session = chatSessionDao.getById(order.sessionId)
                val workerDeviceId = session?.workerDeviceId
                relay.sendMessage(
                    customerPhone,
                    message,
                    null,
                    customerPhone,
                    "Shop Order Update",
                    workerDeviceId
                )
            } catch (e: Exception) {
                // Relay failures are swallowed, and the status change above stands.
                e.message
            }
            return
        } else {
            // ONLINE orders get no customer SMS here. Only the stored status, the remote order and
            // the worker are updated.
            if (success) {
                chatOrderDao.markFulfilled(order.id)
            } else {
                chatOrderDao.markFailed(order.id, reason.orEmpty())
            }
        }
        // The remote id is taken from the fresh copy. The remote order is skipped when that id is
        // null or blank.
        val onlineId = current.onlineOrderId
        if (!onlineId.isNullOrBlank()) {
            sendFulfillmentStatus(onlineId, success, reason)
        }
        // This line is reached only on the ONLINE branch. forwardToWorker reads the order again,
        // so the worker receives the status just written.
        forwardToWorker(order.id)
    }

    /**
     * Example: "0712345678" and "712345678" both become "254712345678". Other lengths, including
     * an existing 12-digit 254 number, come back as bare digits. Sessions, messages and ONLINE
     * orders use this form.
     */
    private fun normalizeDigitsToIntl(input: String): String {
        val digits = input.filter { it.isDigit() }
        return when {
            digits.startsWith("0") && digits.length == 10 -> "254${digits.substring(1)}"
            digits.length == 9 -> "254$digits"
            else -> digits
        }
    }

    /**
     * The local counterpart: "254712345678" and "712345678" both become "0712345678". Other shapes
     * come back as bare digits, so an 11-digit input only loses its non-digits.
     */
    private fun normalizeDigitsToLocal(input: String): String {
        val digits = input.filter { it.isDigit() }
        return when {
            digits.startsWith("254") && digits.length == 12 -> "0${digits.substring(3)}"
            digits.startsWith("0") && digits.length == 10 -> digits
            digits.length == 9 -> "0$digits"
            else -> digits
        }
    }

    /**
     * Writes only fulfillment_error on the remote online_orders row, cut to 500 characters, and
     * leaves fulfillment_status as it is. It is used to show why an online order is waiting. It
     * returns quietly when the cloud client is not configured or when the patch throws.
     */
    private suspend fun reportFulfillmentError(orderId: String, message: String) {
        if (!SupabaseClient.isConfigured()) return
        try {
            val payload = JSONObject().put("fulfillment_error", message.take(500))
            SupabaseClient.patchById("online_orders", orderId, payload)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Sends the order's current state to the worker assigned to its job. The local server push is
     * tried first, and the cloud client is used only when that push is unavailable or returns
     * false. A missing order, job id, job or assigned worker ends the call without an error.
     */
    private suspend fun forwardToWorker(orderId: Long) {
        try {
            val order = chatOrderDao.getById(orderId) ?: return
            val jobId = order.jobId ?: return
            val job = database.jobQueueDao().getJobById(jobId) ?: return
            val workerId = job.assignedWorkerId ?: return

            // The elvis operator turns both a missing server and a null result into false.
            val tcpSent = HttpServerService.activeTcpServer
                ?.pushChatOrderUpdate(workerId, order)
                ?: false
            if (tcpSent) return

            HttpServerService.activeCloudClient?.pushChatOrderUpdate(workerId, order)
        } catch (e: Exception) {
            Log.w("ChatReplyGenerator", "Order $orderId update not pushed to worker: ${e.message}", e)
        }
    }

    /**
     * Puts the session back in AWAITING_OFFER_SELECTION, so the customer's next number is read as
     * a menu choice again. The keyword named in the reply is the one configured in AppSettings.
     */
    private suspend fun sendUnavailableOfferReply(
        session: ChatSessionEntity,
        offer: OfferEntity,
        incomingMessageId: String?
    ): ChatResponse {
        chatSessionDao.updateState(session.id, "AWAITING_OFFER_SELECTION")
        val keyword = AppSettings.getOfferKeyword(context)
        val reply = "Sorry, ${offer.name} is not available now. Reply with another offer number, or text '$keyword' to see what's available."
        sendOutgoingMessage(session.id, session.customerMsisdn, reply, incomingMessageId)
        return ChatResponse.forMessage(reply, session.id)
    }

    /**
     * Chooses the offer list in order of preference: the given ids if they resolve to any offers,
     * otherwise chat-visible offers, otherwise all active offers. Example: ids that all point to
     * deleted offers fall through to the chat-visible list. selectOffer indexes this list by
     * position, so it must be called with the same ids the menu was built from.
     */
    private suspend fun loadOffersForMenu(offerIds: List<Long>): List<OfferEntity> {
        val offers = if (offerIds.isNotEmpty()) offerDao.getByIds(offerIds) else emptyList()
        return if (offers.isNotEmpty()) offers else offerDao.getChatVisible().ifEmpty { offerDao.getActive() }
    }

    /**
     * Stores one chat line. The isAutomated flag is written to isAgentReply, and incomingMessageId
     * to workerDeviceId, which is why callers pass the sender key there.
     */
    private suspend fun insertChatMessage(
        sessionId: Long?,
        phone: String,
        text: String,
        direction: String,
        isAutomated: Boolean,
        incomingMessageId: String?
    ) {
        chatMessageDao.insert(
            ChatMessageEntity(
                sessionId = sessionId,
                customerMsisdn = phone,
                direction = direction,
                body = text,
                isAgentReply = isAutomated,
                workerDeviceId = incomingMessageId
            )
        )
    }

    /**
     * Only stores the reply as an OUTGOING line with isAgentReply false. No SMS is sent here; the
     * text travels back to the caller in the ChatResponse.
     */
    private suspend fun sendOutgoingMessage(sessionId: Long?, phone: String, text: String, incomingMessageId: String?) {
        insertChatMessage(sessionId, phone, text, "OUTGOING", isAutomated = false, incomingMessageId = incomingMessageId)
    }

    /**
     * Example: "50 0712345678" matches the second alternative, so the phone comes from phone2 and
     * the price from price2, giving DirectOrderData("0712345678", 5000). The phone keeps the form
     * the customer typed, and createDirectOrder normalizes it later.
     */
    private fun parseDirectOrder(messageText: String): DirectOrderData? {
        val match = PHONE_PRICE_PATTERN.find(messageText) ?: return null
        val phone = match.groups["phone1"]?.value ?: match.groups["phone2"]?.value ?: return null
        val priceStr = match.groups["price1"]?.value ?: match.groups["price2"]?.value ?: return null
        // toLongOrNull returns null for an amount too long for a Long, so such text is not a
        // direct order. times(100) converts shillings to cents.
        val price = priceStr.toLongOrNull()?.times(100) ?: return null
        return DirectOrderData(phone, price)
    }

    /**
     * On success, marks the remote online order COMPLETED, sets fulfilled_at to the current UTC
     * time with milliseconds, and clears fulfillment_error to JSON null. On failure it sets FAILED
     * and, if a reason is given, stores its first 500 characters. A failure without a reason
     * leaves the remote error column unchanged.
     */
    private suspend fun sendFulfillmentStatus(orderId: String, success: Boolean, errorMessage: String?) {
        if (!SupabaseClient.isConfigured()) return

        val updateData = JSONObject().apply {
            put("fulfillment_status", if (success) "COMPLETED" else "FAILED")
            if (success) {
                // 'Z' is quoted as a literal, which is only correct because the next line sets the
                // formatter's zone to UTC.
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                put("fulfilled_at", formatter.format(Date()))
                put("fulfillment_error", JSONObject.NULL)
            } else if (!errorMessage.isNullOrBlank()) {
                put("fulfillment_error", errorMessage.take(500))
            }
        }

        try {
            SupabaseClient.patchById("online_orders", orderId, updateData)
        } catch (e: Exception) {
            // Failures to update the remote order are ignored.
        }
    }

    /**
     * The numbers come from the pairs made by OfferWindowFilter.mapActiveOffers, not from the
     * position in this list. Example: a pair (1, an offer of 9950 cents named Daily) gives the
     * line "1. Daily - KES 99".
     */
    private fun buildOfferMenu(offers: List<Pair<Int, OfferEntity>>): String {
        val sb = StringBuilder()
        sb.append(SmsTemplates.currentMessage(context, SmsTemplates.Key.OFFER_MENU_HEADER))
        sb.append("\n")
        offers.forEach { (index, offer) ->
            val price = offer.priceCents / 100
            sb.append("$index. ${offer.name} - KES $price\n")
        }
        sb.append(SmsTemplates.currentMessage(context, SmsTemplates.Key.OFFER_MENU_FOOTER))
        return sb.toString()
    }

    /**
     * price is in whole shillings. The payment option and expiry cached by the last
     * resolveDirectOrder call take precedence over AppSettings.
     */
    private fun buildOrderConfirmation(offerName: String, price: Long, recipientPhone: String): String {
        val paymentOption = cachedPaymentOption ?: AppSettings.getPaymentOptionDisplay(context)
        val orderExpiry = cachedOrderExpiry ?: AppSettings.getOrderExpiryMinutes(context)

        val template = SmsTemplates.currentMessage(context, SmsTemplates.Key.ORDER_CONFIRMATION)
        return SmsTemplates.render(
            template,
            "offerName" to offerName,
            "recipientPhone" to recipientPhone,
            "price" to price.toString(),
            "paymentOption" to paymentOption,
            "orderExpiry" to orderExpiry.toString()
        )
    }

    /**
     * Returns true as soon as any worker could take the order. AUTOMATIC or any unrecognised mode
     * counts at once; BY_OFFER counts when the offer id is assigned; BY_AMOUNT counts when the
     * exact price in cents is assigned. Whether the worker is online is not checked, and an empty
     * worker list gives false.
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
                    // This is an exact match in cents: 5000 matches only a stored amount of 5000.
                    if (assignedAmounts.contains(priceCents)) return true
                }
                else -> return true
            }
        }
        return false
    }

    // ================================================================
    // FULFILLMENT JOB CREATION
    // ================================================================

    /**
     * Turns a paid chat order into a fulfillment job.
     *
     *   - Reversed payments mark the order failed instead
     *   - Standalone mode records a PENDING ParsedMessageEntity and hands it to AccessibilityController
     *   - Other modes check worker availability and queue the USSD job through JobQueueManager
     */
    private suspend fun createFulfillmentJob(
        chatOrder: ChatOrderEntity,
        offer: OfferEntity,
        receiptId: String
    ) {
        // The whole body is wrapped so that any exception marks the order FAILED with its message,
        // rather than leaving it PAID.
        try {
            // A reversed receipt ends here with the order FAILED. The remote order is told only
            // for ONLINE orders that have a non-blank remote id.
            if (ReversalGuard.isBlocked(database, receiptId, "ChatOrderManager.createFulfillmentJob")) {
                val reversalMessage = "Payment reversed — order not fulfilled"
                chatOrderDao.markFailed(chatOrder.id, reversalMessage)
                val onlineOrderId = chatOrder.onlineOrderId
                if (chatOrder.source == "ONLINE" && onlineOrderId != null && onlineOrderId.isNotBlank()) {
                    sendFulfillmentStatus(onlineOrderId, false, reversalMessage)
                }
                return
            }

            val rawMsisdn = normalizeDigitsToLocal(chatOrder.recipientMsisdn)
            // Every placeholder is replaced by the same local number, including any bare '@'.
            // Example: the template "*123*@#" with recipient 254712345678 becomes
            // "*123*0712345678#".
            val ussdCode = AppSettings.resolveUssdTemplate(context, offer.id, offer.ussdTemplate)
                .replace("{{msisdn}}", rawMsisdn)
                .replace("{{ph}}", rawMsisdn)
                .replace("@", rawMsisdn)
                .replace("{{phone}}", rawMsisdn)

            val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE")
            // Every mode other than STANDALONE takes the queued-job path.
            if ((appMode ?: "STANDALONE") != "STANDALONE") {
                val chatSharedIsOnline = chatOrder.source == "ONLINE"
                val hasWorker = checkWorkerAvailable(offer.id, chatOrder.amountCents)
                // A non-online order with no capable worker fails at once through
                // processOrderLocked, which also sends the customer the failure template. Online
                // orders are queued even without a worker.
                if (!hasWorker && !chatSharedIsOnline) {
                    processOrderLocked(
                        chatOrder,
                        false,
                        "No worker is configured to handle ${offer.name} (KES ${chatOrder.amountCents / 100})"
                    )
                    return
                }

                if (chatSharedIsOnline) {
                    // Online orders are still queued; the seller is only alerted that nobody can deliver yet
                    val waitReason = if (!hasWorker) {
                        OnlineOrderAlerts.WaitReason.NO_WORKER_SELLS_OFFER
                    } else if (database.workerDao().getActiveWorkerCount(System.currentTimeMillis() - 300000L) == 0) {
                        OnlineOrderAlerts.WaitReason.NO_WORKER_ONLINE
                    } else {
                        null
                    }

                    if (waitReason != null) {
                        OnlineOrderAlerts.notifyWaitingOrder(
                            context,
                            waitReason,
                            offer.name,
                            chatOrder.amountCents,
                        )
                        val onlineOrderId = chatOrder.onlineOrderId
                        // The reason is also written to the remote order's error field, while its
                        // status is left unchanged.
                        if (onlineOrderId != null) {
                            reportFulfillmentError(
                                onlineOrderId,
                                OnlineOrderAlerts.describeWaitReason(waitReason, offer.name)
                            )
                        }
                    }
                }

                // Customer tables store numbers in 254 form
                val lookupPhone = if (rawMsisdn.startsWith("0") && rawMsisdn.length == 10) {
                    "254" + rawMsisdn.substring(1)
                } else {
                    // Any number that is not a 10-digit 0-prefixed form is used for the lookup as
                    // it is.
                    rawMsisdn
                }
                // The name lookup tries the customer table first, then imported customers. Blank
                // names count as missing, and the raw number is used when both lookups fail.
                val customer = database.customerDao().getByPhone(lookupPhone)
                val recipientName = customer?.name?.takeIf { it.isNotBlank() }
                    ?: database.importedCustomerDao().getByPhone(lookupPhone)?.name?.takeIf { it.isNotBlank() }

                // Online orders get one parsed message per receipt
                var parsedMessageId: Long? = null
                if (chatSharedIsOnline) {
                    // If a parsed message already exists for this receipt, nothing is inserted, so
                    // a repeated fulfill call adds no second record. parsedMessageId then stays
                    // null and the link below is skipped.
                    if (database.parsedMessageDao().getByReceipt(receiptId) == null) {
                        try {
                            val insertedId = database.parsedMessageDao().insert(
                                ParsedMessageEntity(
                                    receipt = receiptId,
                                    amountCents = chatOrder.amountCents,
                                    msisdn = lookupPhone,
                                    customerName = recipientName ?: rawMsisdn,
                                    raw = "Online Order: ${offer.name} to $rawMsisdn",
                                    receivedAt = System.currentTimeMillis(),
                                    status = "SHOP_QUEUED",
                                    offerId = offer.id,
                                    offerName = offer.name
                                )
                            )
                            // A non-positive id is treated as no row inserted.
                            parsedMessageId = if (insertedId <= 0L) null else insertedId
                        } catch (e: Exception) {
                            // The job is queued even without a parsed message record
                        }
                    }
                }

                val orderLabel = if (chatSharedIsOnline) "Online Order" else "Shop Order"
                val jobQueueManager = JobQueueManager(database, context)
                // EXPRESS offers are queued in EXPRESS mode, and every other delivery method in
                // ADVANCED mode.
                val deliveryMode = if (offer.deliveryMethod.name == "EXPRESS") "EXPRESS" else "ADVANCED"
                // amountKes drops the cents: 9950 cents is queued as 99.
                val transactionId = jobQueueManager.enqueueJob(
                    ussdCode = ussdCode,
                    priority = 10,
                    receipt = receiptId,
                    msisdn = rawMsisdn,
                    ussdMode = deliveryMode,
                    amountKes = (chatOrder.amountCents / 100).toInt(),
                    offerId = offer.id,
                    offerName = offer.name,
                    customerName = recipientName ?: rawMsisdn,
                    rawMessage = "$orderLabel: ${offer.name} to $rawMsisdn"
                )

                // The queue's transaction id is recorded on the order together with FULFILLING.
                // Job results are later matched back to the order through it.
                chatOrderDao.markFulfilling(chatOrder.id, transactionId)

                // Link the chat order to its parsed message
                if (parsedMessageId != null) {
                    // The order is read again after markFulfilling, so the copy keeps the new
                    // status and job reference and only transactionId changes.
                    val storedOrder = chatOrderDao.getById(chatOrder.id)
                    if (storedOrder != null) {
                        chatOrderDao.update(storedOrder.copy(transactionId = parsedMessageId))
                    }
                }
                return
            }

            // This is the STANDALONE path: the job runs on this phone through
            // AccessibilityController, not through the queue.
            val transactionRepository = TransactionRepository(context)
            // Customer tables store numbers in 254 form
            val lookupPhone = if (rawMsisdn.startsWith("0") && rawMsisdn.length == 10) {
                "254" + rawMsisdn.substring(1)
            } else {
                rawMsisdn
            }
            val customer = database.customerDao().getByPhone(lookupPhone)
            val recipientName = customer?.name?.takeIf { it.isNotBlank() }
                ?: database.importedCustomerDao().getByPhone(lookupPhone)?.name?.takeIf { it.isNotBlank() }

            val parsedMessage = ParsedMessageEntity(
                receipt = receiptId,
                amountCents = chatOrder.amountCents,
                msisdn = lookupPhone,
                customerName = recipientName ?: rawMsisdn,
                raw = "${if (chatOrder.source == "ONLINE") "Online Order" else "Chat Order"}: ${offer.name} to $rawMsisdn",
                receivedAt = System.currentTimeMillis(),
                status = "PENDING",
                offerId = offer.id,
                offerName = offer.name
            )
            // The returned id links three things: the parsed message, the order's FULFILLING job
            // reference, and the pendingReplyIds entry.
            val parsedId = transactionRepository.saveMessage(parsedMessage)

            try {
                // The recipient is recorded as a customer with source CHAT at the time of the
                // parsed message.
                CustomerSync.syncCustomer(
                    database.customerDao(),
                    lookupPhone,
                    recipientName ?: rawMsisdn,
                    parsedMessage.receivedAt,
                    "CHAT"
                )
            } catch (e: Exception) {
                // Customer bookkeeping must not stop fulfillment
            }

            // The copy carries the stored id, which the controller needs in order to report its
            // result against the right record.
            val parsed = parsedMessage.copy(id = parsedId)
            // completeReply and finishOrder strip the "chat-order-" prefix to find this parsed
            // message again. Example: parsed id 42 gives "chat-order-42".
            chatOrderDao.markFulfilling(chatOrder.id, "chat-order-$parsedId")
            // The mapping is registered before the controller is triggered, so a result that comes
            // back quickly can already find its order.
            pendingReplyIds[parsedId] = chatOrder.id

            // Trigger processing
            AccessibilityController.onParsedMessage(context, parsed)

        } catch (e: Exception) {
            // This also catches failures in the reversal check and in queueing. Only the local
            // order is marked; the remote order is not told.
            val errorMsg = "Failed to create fulfillment job: ${e.message}"
            chatOrderDao.markFailed(chatOrder.id, errorMsg)
        }
    }

    /**
     * Creates a direct order from combined phone + price message.
     * Example: "0712345678 50" means send 50 Ksh offer to 0712345678
     */
    private suspend fun createDirectOrder(
        customerPhone: String,
        directOrderData: DirectOrderData,
        sessionKey: String?,
        offers: List<Long>
    ): ChatResponse {
        // Get pending + enabled offers
        val enabledOffers = loadOffersForMenu(offers)
        // now is read once, so the match and the list of active prices below use the same moment.
        val now = System.currentTimeMillis()

        // The result is chosen from price and activation windows together. The four cases below
        // decide which offer, if any, is ordered.
        val matchResult = OfferWindowFilter.resolve(enabledOffers, directOrderData.priceCents, now)
        val matchedOffer = when (matchResult) {
            is OfferWindowFilter.OfferWindowResult.Matched -> matchResult.offer
            OfferWindowFilter.OfferWindowResult.NoMatch -> null
            is OfferWindowFilter.OfferWindowResult.AmbiguousActiveWindows -> {
                // Two or more offers active at this price are reported as an anomaly and then
                // handled like no match, so nothing is ordered.
                AnomalyReporter.reportWarning(
                    category = AnomalyCategory.JOB,
                    message = "SMS-shop: ambiguous time-windowed offers for Ksh ${directOrderData.priceCents / 100.0}",
                    metadata = mapOf(
                        "customer" to customerPhone,
                        "offers" to matchResult.offers.joinToString(", ", transform = OfferNameSelector())
                    )
                )
                null
            }
            // Example: offers of 5000 and 10000 cents without windows, and a direct order for 50,
            // pick the 5000-cent offer. When two offers share the price, the first in list order
            // wins.
            OfferWindowFilter.OfferWindowResult.NoWindows -> {
                // No activation windows configured: match on price alone.
                enabledOffers.firstOrNull { it.priceCents == directOrderData.priceCents }
            }
        }

        if (matchedOffer == null) {
            if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.NO_MATCHING_OFFER)) {
                return ChatResponse.empty()
            }

            // Lists the whole-shilling prices of offers active now, without repeats. Offers of
            // 5000, 5050 and 10000 cents show as "50, 100".
            val validOffers = enabledOffers
                .filter { OfferWindowFilter.isActiveAt(it, now) }
                .map { it.priceCents / 100 }
            val availablePrices = validOffers.distinct().joinToString(", ")
            val message = SmsTemplates.render(
                SmsTemplates.currentMessage(context, SmsTemplates.Key.NO_MATCHING_OFFER),
                "price" to (directOrderData.priceCents / 100).toString(),
                "availablePrices" to availablePrices
            )
            // No session exists yet, so the reply is stored with a null session.
            sendOutgoingMessage(null, customerPhone, message, sessionKey)
            return ChatResponse.forMessage(message)
        }

        val recipientPhone = normalizeDigitsToLocal(directOrderData.recipientPhone)

        // Create session in AWAITING_PAYMENT state
        val session = ChatSessionEntity(
            customerMsisdn = customerPhone,
            workerDeviceId = sessionKey,
            state = "AWAITING_PAYMENT",
            selectedOfferId = matchedOffer.id,
            selectedOfferName = matchedOffer.name,
            selectedOfferPriceCents = matchedOffer.priceCents,
            recipientMsisdn = recipientPhone
        )
        // A direct order creates its own session directly in AWAITING_PAYMENT, with the sender key
        // stored as workerDeviceId. An earlier active session of the customer is not expired here.
        val sessionId = chatSessionDao.insert(session)

        // Create order in AWAITING_PAYMENT state
        val order = ChatOrderEntity(
            sessionId = sessionId,
            customerMsisdn = customerPhone,
            recipientMsisdn = recipientPhone,
            offerId = matchedOffer.id,
            offerName = matchedOffer.name,
            amountCents = matchedOffer.priceCents,
            status = "AWAITING_PAYMENT",
            expiresAt = orderExpiresAt()
        )
        // The order takes the matched offer's price, so completePayment later finds it through
        // that amount.
        val orderId = chatOrderDao.insert(order)
        val insertedOrder = chatOrderDao.getById(orderId)

        val priceKsh = matchedOffer.priceCents / 100

        // When the confirmation template is off, the order still exists and the response carries
        // it with an empty message.
        val response = if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.ORDER_CONFIRMATION)) {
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
        sessionKey: String?,
        offers: List<Long>
    ): ChatResponse {
        // Get pending + enabled offers
        val enabledOffers = OfferWindowFilter.mapActiveOffers(loadOffersForMenu(offers), System.currentTimeMillis())

        // No offer active right now means no session is created and any old session is left as it
        // is.
        if (enabledOffers.isEmpty()) {
            if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.NO_OFFERS_AVAILABLE)) {
                return ChatResponse.empty()
            }

            val message = SmsTemplates.currentMessage(context, SmsTemplates.Key.NO_OFFERS_AVAILABLE)
            sendOutgoingMessage(null, customerPhone, message, sessionKey)
            return ChatResponse.forMessage(message)
        }

        // Check for existing active session and expire it
        val existingSession = chatSessionDao.getActiveSession(customerPhone)
        // Each customer keeps at most one active session from this path. The old one is set
        // EXPIRED before the new menu session is inserted, so it no longer receives replies.
        if (existingSession != null) {
            chatSessionDao.updateState(existingSession.id, "EXPIRED")
        }

        // Create new session
        val session = ChatSessionEntity(
            customerMsisdn = customerPhone,
            workerDeviceId = sessionKey,
            state = "AWAITING_OFFER_SELECTION"
        )
        val sessionId = chatSessionDao.insert(session)

        // With the header template off, the session still exists. The customer's next number is
        // treated as a menu choice even though no menu was shown.
        if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.OFFER_MENU_HEADER)) {
            return ChatResponse.forMessage("", sessionId)
        }

        // Build menu
        val menu = buildOfferMenu(enabledOffers)
        // The menu is stored under the new session, with the sender key as workerDeviceId.
        sendOutgoingMessage(sessionId, customerPhone, menu, sessionKey)

        return ChatResponse.forMessage(menu, sessionId)
    }

    private suspend fun selectOffer(
        session: ChatSessionEntity,
        body: String,
        sessionKey: String?,
        offers: List<Long>
    ): ChatResponse {
        // Non-numbers, zero and negative numbers get the INVALID_SELECTION template. A number
        // larger than the list gets a fixed message that names the valid range.
        val idx = body.trim().toIntOrNull()
        if (idx == null || idx < 1) {
            if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.INVALID_SELECTION)) return ChatResponse.empty()
            val text = SmsTemplates.currentMessage(context, SmsTemplates.Key.INVALID_SELECTION)
            sendOutgoingMessage(session.id, session.customerMsisdn, text, sessionKey)
            return ChatResponse.forMessage(text, session.id)
        }
        // The list is rebuilt from the same ids, without filtering by time window, and indexed by
        // position. An offer outside its window is caught below instead of being skipped.
        val visible = loadOffersForMenu(offers)
        if (idx > visible.size) {
            // Example: with 3 offers, "5" gives "Invalid selection. Please choose 1-3." and the
            // session stays in offer selection.
            val text = "Invalid selection. Please choose 1-${visible.size}."
            sendOutgoingMessage(session.id, session.customerMsisdn, text, sessionKey)
            return ChatResponse.forMessage(text, session.id)
        }
        val selected = visible[idx - 1]
        if (!OfferWindowFilter.isActiveAt(selected, System.currentTimeMillis())) {
            return sendUnavailableOfferReply(session, selected, sessionKey)
        }
        // The id, name and price are stored on the session because processSelectedOffer builds the
        // order from them when the recipient number arrives.
        chatSessionDao.updateWithOffer(session.id, "AWAITING_PHONE", selected.id, selected.name, selected.priceCents)
        if (!SmsTemplates.isEnabled(context, SmsTemplates.Key.OFFER_SELECTED)) return ChatResponse.forMessage("", session.id)
        // The price is shown in whole shillings: 9950 cents renders as 99.
        val text = SmsTemplates.render(SmsTemplates.currentMessage(context, SmsTemplates.Key.OFFER_SELECTED),
            "offerName" to selected.name, "price" to "${selected.priceCents / 100}")
        sendOutgoingMessage(session.id, session.customerMsisdn, text, sessionKey)
        return ChatResponse.forMessage(text, session.id)
    }

    /**
     * Unless isRetry is set, it first checks the parsed message behind a "chat-order-N" job
     * reference. If that message is still active, the order is only recorded in pendingReplyIds.
     * Otherwise processOrderLocked receives isRetry as its flag and forcedMessage as the reason.
     */
    suspend fun completeReply(orderId: Long, isRetry: Boolean, forcedMessage: String?) {
        val order = chatOrderDao.getById(orderId) ?: return
        if (!isRetry) {
            // Chat order job ids carry the parsed message id after this prefix
            val txId = order.jobId?.let { it.removePrefix("chat-order-").toLongOrNull() }
            val txStatus = txId?.let { database.parsedMessageDao().getById(it)?.status }
            if (txId != null && txStatus != null && txStatus in ACTIVE_STATUSES) {
                // Transaction is still in progress: remember which chat order it belongs to
                pendingReplyIds[txId] = order.id
                return
            }
        }
        processOrderLocked(order, isRetry, forcedMessage)
    }

    suspend fun finishOrder(onlineOrderId: String) {
        val order = chatOrderDao.findByOnlineOrderId(onlineOrderId) ?: return
        when (order.status) {
            "FULFILLING" -> {
                // transactionId is tried first, since the queued path sets it to the parsed
                // message id. The "chat-order-" job reference is the fallback.
                val txId = order.transactionId ?: order.jobId?.let { it.removePrefix("chat-order-").toLongOrNull() } ?: return
                val message = database.parsedMessageDao().getById(txId) ?: return
                val receipt = order.mpesaReceipt
                if (!receipt.isNullOrBlank()) {
                    val job = database.jobQueueDao().getJobByReceipt(receipt)
                    // While a queue job for the receipt is still in an active status, the call
                    // returns without changing anything.
                    if (job != null && job.status in JobQueueManager.activeStatuses()) return
                }
                // Only SUCCESS and FAILED finish the order. Any other message status leaves it
                // FULFILLING.
                when (message.status) {
                    "SUCCESS" -> processOrderLocked(order, true, null)
                    "FAILED" -> processOrderLocked(order, false, message.errorMessage)
                }
            }
            "FULFILLED", "FAILED" -> {
                // An order that is already finished only has its status sent to the remote order
                // again.
                sendFulfillmentStatus(onlineOrderId, order.status == "FULFILLED", order.errorMessage)
            }
        }
    }

    /**
     * Only stores the message as OUTGOING with isAgentReply true, under the 254-form number and
     * with no session. No SMS is sent here.
     */
    suspend fun sendSms(
        customerPhone: String,
        message: String,
        sessionKey: String?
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

    /**
     * Completes an online payment by creating the fulfillment job for the paid offer.
     * Returns true if an existing order is already past PAID or the order has left PAID
     * after the job was created; false in worker mode, when the offer is missing or the
     * order is still PAID.
     */
    suspend fun fulfill(orderId: String, offerId: Long, offerName: String, amountCents: Long, senderMsisdn: String, resolvedTo: String, mpesaReceipt: String): Boolean {
        val settingsPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val mode = settingsPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        // In WORKER mode, online orders are not fulfilled on this phone.
        if (mode == "WORKER") return false

        // The order is looked up by its remote id, so a repeated call finds the order it created
        // before instead of inserting a duplicate.
        val existingOrder = chatOrderDao.findByOnlineOrderId(orderId)
        // An existing order that has moved past PAID counts as done
        if (existingOrder != null && existingOrder.status != "PAID") {
            return true
        }

        // A missing offer fails both the local order, if one exists, and the remote order.
        val offer = offerDao.getById(offerId) ?: run {
            val errorMsg = "Offer $offerId ($offerName) not found on this phone"
            if (existingOrder != null) {
                chatOrderDao.markFailed(existingOrder.id, errorMsg)
            }
            // Report the failure for the online order
            sendFulfillmentStatus(orderId, false, errorMsg)
            return false
        }

        val now = System.currentTimeMillis()
        // A new ONLINE order starts PAID, with session id 0 and an expiry equal to its creation
        // time. Both numbers are stored in 254 form. Example: sender "0712345678" is stored as
        // "254712345678".
        val newOrderId = existingOrder?.id ?: chatOrderDao.insert(
            ChatOrderEntity(
                sessionId = 0L,
                customerMsisdn = normalizeDigitsToIntl(senderMsisdn),
                recipientMsisdn = normalizeDigitsToIntl(resolvedTo),
                offerId = offerId,
                offerName = offerName,
                amountCents = amountCents,
                status = "PAID",
                mpesaReceipt = mpesaReceipt,
                createdAt = now,
                expiresAt = now,
                source = "ONLINE",
                onlineOrderId = orderId
            )
        )

        val order = chatOrderDao.getById(newOrderId) ?: return false

        // Create the fulfillment job
        createFulfillmentJob(order, offer, mpesaReceipt)

        // Success only once the order has moved past PAID
        val freshOrder = chatOrderDao.getById(newOrderId)
        // If the status is still PAID, createFulfillmentJob moved the order neither to FULFILLING
        // nor to FAILED, and the call reports false.
        if (freshOrder?.status == "PAID") {
            return false
        }

        return true
    }

    /**
     * senderPhone carries the sender key that is stored with messages and sessions. messageParts
     * holds the allowed offer ids; autoAssign and allowPending are the direct-order and
     * menu-keyword switches; paymentAlias is the support contact. The order of checks matters: a
     * "phone amount" text becomes a direct order even in the middle of a conversation, the keyword
     * restarts the menu, and only then does the session state decide.
     */
    private suspend fun resolveDirectOrder(phone: String, rawText: String, senderPhone: String?, messageParts: List<Long>, paymentOption: String?, orderExpiry: Int?, autoAssign: Boolean?, allowPending: Boolean?, paymentAlias: String?): ChatResponse {
        val fleetSettings = EffectiveSmsShopSettings.load(context)
        // When the shop is disabled, nothing is recorded, not even the incoming text.
        if (!fleetSettings.enabled) {
            return ChatResponse.empty()
        }

        // Feature settings: standalone uses local device settings;
        // fleet-managed uses the fleet's settings.
        val effectivePaymentOption = if (fleetSettings.isFleetManaged) fleetSettings.getPaymentOptionLabel().takeIf { it.isNotBlank() } else paymentOption?.takeIf { it.isNotBlank() }
        // Fleet-managed settings replace every value the caller passed in. Blank or non-positive
        // values become null, so the AppSettings fallbacks apply.
        val effectiveOrderExpiry = if (fleetSettings.isFleetManaged) fleetSettings.orderExpiryMinutes.takeIf { it > 0 } else orderExpiry?.takeIf { it > 0 }
        val effectivePaymentAlias = if (fleetSettings.isFleetManaged) fleetSettings.supportContact.takeIf { it.isNotBlank() } else paymentAlias?.takeIf { it.isNotBlank() }
        val directOrderEnabled = if (fleetSettings.isFleetManaged) fleetSettings.directOrderEnabled else (autoAssign ?: AppSettings.isDirectOrderEnabled(context))
        val menuKeywordEnabled = if (fleetSettings.isFleetManaged) fleetSettings.menuKeywordEnabled else (allowPending ?: AppSettings.isMenuKeywordEnabled(context))
        // Fleet-managed: visible offers come from fleet settings; standalone: the passed message parts
        val effectiveMessageParts = if (fleetSettings.isFleetManaged) fleetSettings.visibleOfferIds else messageParts

        // These are stored on the instance for buildOrderConfirmation and orderExpiresAt. An
        // instance that is reused keeps them until its next resolveDirectOrder call.
        this.cachedPaymentOption = effectivePaymentOption
        this.cachedOrderExpiry = effectiveOrderExpiry
        this.cachedPaymentAlias = effectivePaymentAlias
        // A non-blank alias is also saved to AppSettings as the support contact, which
        // processOrder's failure notice then reads.
        if (effectivePaymentAlias != null && effectivePaymentAlias.isNotBlank()) {
            app.settings.AppSettings.setSupportContact(context, effectivePaymentAlias)
        }

        // Sessions and messages are keyed by the 254 form: "0712345678" and "+254712345678" both
        // become "254712345678".
        val normalizedPhone = normalizeDigitsToIntl(phone)
        val messageText = rawText.trim()

        // The incoming text is stored before routing, so it is kept even when no reply follows.
        insertChatMessage(sessionId = null, phone = normalizedPhone, text = messageText, direction = "INCOMING", isAutomated = false, incomingMessageId = senderPhone)

        // 1. Direct order (Auto Assign / "MSISDN AMOUNT")
        if (directOrderEnabled) {
            val directOrder = parseDirectOrder(messageText)
            if (directOrder != null) {
                return createDirectOrder(normalizedPhone, directOrder, senderPhone, effectiveMessageParts)
            }
        }

        // 2. Menu keyword starts offer selection
        if (menuKeywordEnabled) {
            // Only a text equal to the configured menu keyword starts a new menu. Any other text
            // goes on to the session check below.
            if (isOwnNumber(messageText)) {
                return startOfferSelection(normalizedPhone, senderPhone, effectiveMessageParts)
            }
        }

        // 3. Otherwise consult session state
        val session = chatSessionDao.getActiveSession(normalizedPhone) ?: return ChatResponse.empty()

        // States not listed here get no reply. Which sessions count as active is decided by
        // getActiveSession.
        return when (session.state) {
            "AWAITING_OFFER_SELECTION" -> selectOffer(session, messageText, senderPhone, effectiveMessageParts)

            "AWAITING_PHONE" -> processSelectedOffer(session, messageText, senderPhone)

            "AWAITING_PAYMENT" -> pendingOrderReply(session, senderPhone)
            else -> ChatResponse.empty()
        }
    }

    /**
     * Applies a job result found by its job id. updateChatOrderForJob and sendReply pass their
     * success flag as isRetry, and processOrderLocked receives it the same way. Unless isRetry is
     * set, an active queue job under the order's receipt takes precedence and the result is
     * dropped.
     */
    suspend fun resolveStatus(jobId: String, isRetry: Boolean, reference: String?, status: String?) {
        val pending = chatOrderDao.getByJobId(jobId)
        if (pending == null) {
            return
        }
        // A null status counts as final, which is what updateChatOrderForJob passes. Progress
        // updates with a non-final status do not finish the order.
        if (status != null && !FINAL_STATUSES.contains(status)) {
            return
        }

        // With an M-Pesa receipt, a fulfillment job may already be queued under that receipt;
        // do not enqueue a second job.
        if (!isRetry) {
            val receipt = pending.mpesaReceipt
            val existing = if (receipt.isNullOrBlank()) {
                null
            } else {
                database.jobQueueDao().getJobByReceipt(receipt)
            }
            if (existing != null && JobQueueManager.activeStatuses().contains(existing.status)) {
                // A result for one job while a different job for the same receipt is still active
                // links the order to that other job and drops the result.
                if (existing.id != jobId) {
                    chatOrderDao.markFulfilling(pending.id, existing.id)
                }
                return
            }
        }

        processOrderLocked(
            pending,
            isRetry,
            reference,
        )
    }

    /**
     * Matches a payment to an AWAITING_PAYMENT order by the 254-form number and the amount. On a
     * match it marks the order PAID with the receipt and payment time (the current time when none
     * is given), completes the session and starts fulfillment. It returns false only when no order
     * matches.
     */
    suspend fun completePayment(
        recipientPhone: String,
        amount: Long,
        receipt: String,
        paidAtMs: Long?,
    ): Boolean {
        val normalizedPhone = normalizeDigitsToIntl(recipientPhone)
        val pendingOrder = chatOrderDao.findAwaitingPayment(normalizedPhone, amount)
        if (pendingOrder == null) {
            return false
        }
        // The session is completed before the offer check, so a missing offer still ends the
        // conversation.
        chatOrderDao.markPaid(pendingOrder.id, receipt, null, paidAtMs ?: System.currentTimeMillis())
        chatSessionDao.updateState(pendingOrder.sessionId, "COMPLETED")

        val offer = offerDao.getById(pendingOrder.offerId)
        // pendingOrder is the copy read before markPaid, so createFulfillmentJob gets the receipt
        // as an argument rather than from the order.
        if (offer != null) createFulfillmentJob(pendingOrder, offer, receipt)
        else chatOrderDao.markFailed(pendingOrder.id, "Offer not found")

        return true
    }
}
