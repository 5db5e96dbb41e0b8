/*
 * Receives incoming SMS on the device and sends each one down one path in the background: reversal
 * notices, subscription payment notices, Safaricom's replies that reveal a masked payer, M-PESA
 * payments to store and match to offers, Safaricom confirmations of pending sales, or customer
 * chat messages. The route steps are tried in a fixed order, and each step that recognises the
 * text returns early, except the subscription payment step, which lets routing continue. All paths
 * share the database from DatabaseProvider and the "app_mode" value in the "app_settings"
 * preferences. That value chooses between queuing server jobs (SERVER), reporting to a master or
 * forwarding chat (WORKER), and handling things on the device (any other mode).
 */
package com.quabevel.bingwanext.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log
import app.autoreply.TransactionRepository
import app.diagnostics.AnomalyReporter
import app.discovery.SmsConfirmationStore
import app.network.ApiClient
import app.offer.window.OfferWindowFilter
import app.orders.ChatReplyGenerator
import app.settings.AppSettings
import app.settings.EffectiveSmsShopSettings
import app.sms.parser.MsisdnAmountUtils.normalizeMsisdn
import app.sms.parser.ParsedMessage
import app.sms.parser.ReversalNotice
import app.sms.parser.ReversalParser
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.ChatMessageEntity
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.AutoReplyManager
import com.quabevel.bingwanext.ussd.UssdExecutor
import com.quabevel.bingwanext.ussd.UssdUtils
import com.quabevel.bingwanext.worker.SmsConfirmationTimeoutWorker
import com.quabevel.bingwanext.worker.WorkerService
import customer.phone.CustomerSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import subscription.ReversalGuard
import subscription.ReversalManager
import subscription.SubscriptionPaymentManager

/**
 * Returns the offer's stored name unchanged.
 */
object OfferNameMapper {
    fun nameOf(offer: OfferEntity): String = offer.name
}

/**
 * Finishes a payment whose payer number was masked, using the receipt, full number and name from
 * Safaricom's reply; any failure is swallowed, so routing still ends normally.
 */
private suspend fun Context.resolveMessage(
    receipt: String,
    rawMsisdn: String,
    accountName: String
) {
    try {
        val db = DatabaseProvider.get(this)
        val parsedDao = db.parsedMessageDao()
        // Only a stored payment still waiting for resolution under this receipt is touched;
        // without one the reply is dropped.
        val message = parsedDao.findPendingResolutionByReceipt(receipt) ?: return
        val normalizedMsisdn = normalizeMsisdn(rawMsisdn)
        val updated = parsedDao.resolveTransaction(message.id, normalizedMsisdn, "SAFARICOM_334")
        // Zero updated rows means the row was not changed by this call, so the offer is not handed
        // on.
        if (updated == 0) return

        try {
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

        // The row is read again so the offer step sees the resolved number and status rather than
        // the stale copy.
        val refreshed = parsedDao.getById(message.id) ?: return
        resolveOfferForTransaction(refreshed, normalizedMsisdn)
    } catch (_: Exception) {
    }
}

/**
 * Packs the shop settings and the customer's text into one JSON payload and starts WorkerService
 * with ACTION_FORWARD_CHAT_SMS; sender and body also travel as separate extras.
 */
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
        // The id list becomes a JSON array, for example listOf(3, 7) gives [3,7].
        payload.put("chat_visible_offer_ids", JSONArray(visibleOfferIds))
        payload.put("payment_option", paymentOption)
        payload.put("order_expiry_minutes", orderExpiryMinutes)
        payload.put("direct_order_enabled", directOrderEnabled)
        payload.put("menu_keyword_enabled", menuKeywordEnabled)
        payload.put("support_contact", supportContact)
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

/**
 * Records a chat exchange from a server response payload: nothing is stored unless the payload
 * says "handled" is true, and an unparsable payload counts as not handled.
 */
private suspend fun Context.handleChatMessage(
    sender: String,
    payload: String?,
    body: String
) {
    try {
        val db = DatabaseProvider.get(this)
        val msgDao = db.chatMessageDao()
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
                responseReply = response.optString("reply", "").takeIf { it.isNotBlank() }
                // optLong gives 0 for a missing key, so has() is checked to keep an absent id null
                // instead of 0.
                sessionId = response.optLong("session_id").takeIf { response.has("session_id") }
                orderId = response.optLong("order_id").takeIf { response.has("order_id") }
                orderJson = response.optJSONObject("order")
            } catch (e: Exception) {
                Log.e("SmsBroadcastReceiver", "Failed to parse chat payload: ${e.message}")
            }
        }

        if (handled) {
            // Find or create session
            val sessionDao = db.chatSessionDao()
            // Any existing session for this number is reused; otherwise a new one starts in
            // AWAITING_OFFER_SELECTION and the inserted row id is used.
            val session = sessionDao.getAnySession(customerMsisdn)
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
            // A blank or missing reply stores only the incoming side of the exchange.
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
                    // time, and 0 for id, offer, amount and expiry.
                    val newOrder = ChatOrderEntity(
                        id = orderResult.optLong("id", 0L),
                        sessionId = orderResult.optLong("session_id", chatSessionId),
                        customerMsisdn = orderResult.optString("customer_msisdn", customerMsisdn),
                        recipientMsisdn = orderResult.optString("recipient_msisdn", ""),
                        offerId = orderResult.optLong("offer_id", 0L),
                        offerName = orderResult.optString("offer_name", ""),
                        amountCents = orderResult.optLong("amount_cents", 0L),
                        status = orderResult.optString("status", "AWAITING_PAYMENT"),
                        createdAt = orderResult.optLong("created_at", System.currentTimeMillis()),
                        expiresAt = orderResult.optLong("expires_at", 0L)
                    )
                    // A failed order insert is logged, and the messages stored above stay in
                    // place.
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

/** A sender's number in 254 form: "+254712345678", "0712345678" and "712345678" give "254712345678". */
private fun toInternationalMsisdn(sender: String): String = normalizeMsisdn(sender.filter { it.isDigit() })

/**
 * Hands a stored payment on by the app mode: SERVER queues a job for a worker, the other modes give
 * it to the USSD queue. A payment whose amount no active offer costs stays unmatched (FAILED,
 * UNMATCHED_OFFER) and the payer may be offered the top-ups to the next offers.
 */
private suspend fun Context.resolveOfferForTransaction(entity: ParsedMessageEntity, msisdn: String) {
    val db = DatabaseProvider.get(this)
    // A payment without an amount counts as 0 cents, so it can only match an offer priced at 0.
    val amountCents = entity.amountCents ?: 0L
    val offers = db.offerDao().getActive()
    // Matching needs exact cents: a Ksh 50 payment (5000 cents) matches only offers priced 5000.
    val priced = offers.filter { it.priceCents == amountCents }
    if (priced.isEmpty()) {
        db.parsedMessageDao().updateUssdStatus(entity.id, "FAILED", System.currentTimeMillis(), "UNMATCHED_OFFER",
            "No active offer costs Ksh ${amountCents / 100}", entity.retryCount, null, null)
        // Top-up suggestions need the feature turned on and a payment no larger than the
        // configured cap.
        if (AppSettings.isUnmatchedTopupEnabled(this) && amountCents <= AppSettings.getUnmatchedMaxPaymentCents(this)) {
            // Example: a 4000-cent payment with offers at 5000 and 10000 and a gap limit of 2000
            // keeps only the 5000 offer, giving the pair (1000, its name), cheapest first, cut to
            // the allowed number of options.
            val options = offers
                .filter { it.priceCents > amountCents && it.priceCents - amountCents <= AppSettings.getUnmatchedMaxTopupGapCents(this) }
                .sortedWith(SmsBroadcastReceiver.PriceCentsComparator())
                .take(AppSettings.getUnmatchedMaxOptions(this))
                .map { it.priceCents - amountCents to it.name }
            if (options.isNotEmpty()) AutoReplyManager(this).sendUnmatchedTopUpSuggestion(entity.copy(msisdn = msisdn), options.map {
                SmsBroadcastReceiver.PaymentSummaryFormatter.paymentSummary(it).toString() to SmsBroadcastReceiver.PairTextMapper.pairText(it).toString()
            })
        }
        return
    }
    val appMode = getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE")
    // Outside SERVER mode, the entity with the normalised number goes to AccessibilityController
    // and nothing is queued here.
    if (appMode != "SERVER") return AccessibilityController.onParsedMessage(this, entity.copy(msisdn = msisdn))

    // The worker dials the offer active at payment time, else the first at that price.
    val offer = (OfferWindowFilter.resolve(priced, amountCents, entity.mpesaTimestamp ?: entity.receivedAt)
        as? OfferWindowFilter.OfferWindowResult.Matched)?.offer ?: priced.first()
    val phone = UssdUtils.normalizePhoneNumber(msisdn)
    // The chosen offer is recorded on the payment row before its job is queued.
    db.parsedMessageDao().updateOfferReference(entity.id, offer.id)
    // The template's {{msisdn}}, {{ph}} and bare @ become the normalised phone, and {{amount}}
    // becomes whole shillings; integer division drops cents, so 5050 cents gives 50.
    JobQueueManager(db, this).enqueueJob(
        ussdCode = AppSettings.resolveUssdTemplate(this, offer.id, offer.ussdTemplate)
            .replace("{{msisdn}}", phone).replace("{{ph}}", phone).replace("@", phone).replace("{{amount}}", (amountCents / 100).toString()),
        receipt = entity.receipt, msisdn = msisdn, amountKes = (amountCents / 100).toInt(), offerId = offer.id,
        offerName = offer.name, customerName = entity.customerName, rawMessage = entity.raw
    )
}

/** Safaricom's answer about a masked payer: a receipt, then the payer's full number and name. */
private val MASKED_PAYER_REPLY = Regex(
    """\b([A-Z][A-Z0-9]{9})\b.*?(?<!\d)\+?((?:254|0)[17]\d{8})(?!\d)[\s:,-]*([A-Za-z][A-Za-z' ]*[A-Za-z])?""",
    RegexOption.DOT_MATCHES_ALL
)

/**
 * Entry point for incoming SMS, with small formatting helpers and one task class per route branch.
 */
class SmsBroadcastReceiver : BroadcastReceiver() {
    object MessageBodyExtractor {
        /**
         * The text of one SMS part; onReceive joins all parts.
         */
        fun messageBody(message: SmsMessage): CharSequence = message.messageBody
    }
    
    object OfferNameLabel {
        fun nameLabel(offer: OfferEntity): CharSequence = offer.name
    }
    
    object OfferPriceLabel {
        /**
         * Divides by 100.0, so 5050 cents shows as "KES 50.5".
         */
        fun priceLabel(offer: OfferEntity): CharSequence = "KES ${offer.priceCents / 100.0}"
    }
    
    object PaymentSummaryFormatter {
        fun paymentSummary(pair: Pair<Long, String>): CharSequence {
            val (amount, name) = pair
            // The pair holds the top-up cents and an offer name; 2500 and "Daily" give "Ksh 25 for
            // Daily", with "%.0f" rounding away any cents.
            return "Ksh ${String.format("%.0f", amount.toDouble() / 100)} for $name"
        }
    }
    
    class OfferKeyMapper(private val base: Long) {
        /**
         * Key is the price gap from base plus the id: base 4000 and an offer priced 5000 with id 7
         * give "1000:7".
         */
        fun offerKey(offer: OfferEntity): CharSequence = "${offer.priceCents - base}:${offer.id}"
    }
    
    object PairTextMapper {
        fun pairText(it: Pair<Long, String>): CharSequence = it.second
    }
    
    class PriceCentsComparator : Comparator<OfferEntity> {
        /**
         * Ascending by price, so the smallest top-ups come first.
         */
        override fun compare(o1: OfferEntity, o2: OfferEntity): Int = compareValues(o1.priceCents, o2.priceCents)
    }
    
    // Fits the (Boolean, String) callback shape that completeJob is given in
    // confirmSafaricomSmsStatic.
    class ResultCallback(private val pending: SmsConfirmationStore.PendingConfirmation) : (Boolean, String) -> Unit {
        override fun invoke(success: Boolean, message: String) {
            // The outcome needs no further handling here.
        }
    }
    
    
    // Passes a parsed reversal notice to ReversalManager.
    class LatchReversalTask(
        private val context: Context,
        private val notice: ReversalNotice
    ) {
        suspend fun execute() {
            try {
                val appContext = context.applicationContext
                ReversalManager.processReversal(appContext, notice)
            } catch (e: Exception) {
                // A failure is reported as a PARSE anomaly tagged with the receipt instead of
                // being thrown, so route returns normally.
                AnomalyReporter.reportError(
                    category = AnomalyCategory.PARSE,
                    message = "Failed to latch reversal for ${notice.receipt}",
                    throwable = e,
                    metadata = mapOf("receipt" to notice.receipt)
                )
            }
        }
    }
// Settles the subscription payment waiting for an M-PESA SMS; the three flags come from the
// keyword checks in route.
class ProcessPendingPaymentTask(
        private val context: Context,
        private val smsBody: String,
        private val isPaidToSms: Boolean,
        private val isAwaitingSms: Boolean,
        private val isTopUpSms: Boolean
    ) {
        suspend fun execute() {
            try {
                val txDao = DatabaseProvider.get(context).subscriptionTransactionDao()

                val awaitingTxs = txDao.getByStatuses(listOf("AWAITING_SMS"))
                // With nothing awaiting an SMS, the message is ignored here.
                val tx = awaitingTxs ?: return

                val configDao = DatabaseProvider.get(context).appConfigDao()
                val paymentManager = SubscriptionPaymentManager(context)

                // A failure or insufficient-funds notice resolves the pending payment as failed,
                // with the first 200 characters of the SMS as the reason.
                if (!isPaidToSms) {
                    if (isAwaitingSms || isTopUpSms) {
                        paymentManager.resolvePendingTransactions(false, null, smsBody.take(200))
                    }
                    return
                }

                // "Ksh1,050.00 paid to" gives "1,050.00", then 1050.0 after the comma is dropped,
                // then 1050 as an Int.
                val amountMatch = Regex("""Ksh([\d,]+\.\d{2})\s+paid to""", RegexOption.IGNORE_CASE).find(smsBody)
                val extractedAmount = (amountMatch?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull())?.toInt()

                // The lazy group stops at the first period or " on ", so "paid to Corner Shop.
                // New" gives "Corner Shop".
                val businessMatch = Regex("""paid to\s+(.+?)(?:\.|\s+on\s)""", RegexOption.IGNORE_CASE).find(smsBody)
                val extractedBusiness = businessMatch?.groupValues?.get(1)?.trim()

                val expectedBusiness = configDao.getValue("mpesa_business_name")

                // An amount that differs from the pending payment leaves it unresolved.
                if (extractedAmount == tx.amountKes) {
                    // A missing expected or extracted name passes; only two present names that
                    // differ, ignoring case, fail.
                    val merchantMatch = expectedBusiness.isNullOrBlank() ||
                            extractedBusiness.isNullOrBlank() ||
                            extractedBusiness.equals(expectedBusiness, ignoreCase = true)

                    if (merchantMatch) {
                        // The receipt is the leading ten characters starting with a letter, such
                        // as "QAB12CD34E" in "QAB12CD34E Confirmed".
                        val receipt = Regex("""^([A-Z][A-Z0-9]{9})""").find(smsBody.trim())?.groupValues?.get(1)
                        paymentManager.resolvePendingTransactions(true, receipt, null)
                    } else {
                        paymentManager.resolvePendingTransactions(false, null, "Payment went to wrong business: $extractedBusiness")
                    }
                }
            } catch (e: Exception) {
                // Payment matching failures are ignored.
            }
        }
    }
// Settles a pending sale from a Safaricom SMS: a WORKER reports the job to its master, and the
// other modes settle the sale on the device.
class ProcessByAppModeTask(
        private val context: Context,
        private val receiver: SmsBroadcastReceiver,
        private val smsBody: String
    ) {
        suspend fun execute() {
            try {
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

                when (appMode) {
                    "WORKER" -> receiver.confirmSafaricomSmsStatic(context, smsBody)
                    else -> receiver.confirmPendingStatic(context, smsBody)
                }
            } catch (e: Exception) {
            }
        }
    }
// Ids of offers marked visible in chat, sent along with a forwarded chat SMS.
class ChatVisibleOfferIds(private val database: AppDatabase) {
        suspend fun load(): List<Long> {
            return database.offerDao().getChatVisible().map { it.id }
        }
    }
// Answers a customer's SMS with a reply generated on the device, sending only when the generator
// handled the text and produced a reply.
class SendSmsTask(
        private val context: Context,
        private val to: String,
        private val message: String
    ) {
        suspend fun execute() {
            try {
                val generator = ChatReplyGenerator(context)
                val reply = generator.generateReply(to, message, null)

                if (reply.wasHandled && reply.smsReply != null) {
                    // Send the SMS back
                    val smsManager = android.telephony.SmsManager.getDefault()
                    // divideMessage splits the reply into parts a single SMS can carry; more than
                    // one part needs the multipart send.
                    val parts = smsManager.divideMessage(reply.smsReply)
                    if (parts.size > 1) {
                        smsManager.sendMultipartTextMessage(to, null, parts, null, null)
                    } else {
                        smsManager.sendTextMessage(to, null, reply.smsReply, null, null)
                    }
                }
            } catch (e: Exception) {
                // Reply failures are ignored.
            }
        }
    }

    /** Joins the parts of the incoming SMS and routes the whole text off the main thread. */
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        // Null parts are dropped, and an intent without messages gives an empty list, which ends
        // at the sender check.
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        val sender = messages.firstOrNull()?.displayOriginatingAddress ?: return
        // Parts are joined in their received order with no separator, rebuilding a long message.
        val body = messages.joinToString("") { MessageBodyExtractor.messageBody(it) }
        // goAsync keeps the broadcast alive after onReceive returns; the finally block releases it
        // whether routing succeeds or throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The application context is passed because the receiver's own context is only
                // valid during onReceive.
                route(context.applicationContext, sender, body)
            } catch (e: Exception) {
                AnomalyReporter.reportError(AnomalyCategory.PARSE, "Failed to process SMS from $sender", throwable = e)
            } finally {
                pending.finish()
            }
        }
    }

    // Tries each kind of message in turn; the first step that recognises the text ends routing.
    private suspend fun route(context: Context, sender: String, body: String) {
        // A reversal notice is handled by LatchReversalTask and nothing else.
        ReversalParser.parse(body)?.let { return LatchReversalTask(context, it).execute() }

        // A subscription payment by M-PESA: its confirmation, or an M-PESA failure or shortfall notice
        val lower = body.lowercase()
        // Keywords are checked in lower case, so "Paid to" and "M-PESA" match as well.
        val isPaidToSms = "paid to" in lower
        val isAwaitingSms = "failed" in lower && "m-pesa" in lower
        val isTopUpSms = "insufficient" in lower
        // This step does not return, so the same text still goes through the payment parsing
        // below.
        if (isPaidToSms || isAwaitingSms || isTopUpSms) {
            ProcessPendingPaymentTask(context, body, isPaidToSms, isAwaitingSms, isTopUpSms).execute()
        }

        val db = DatabaseProvider.get(context)
        MASKED_PAYER_REPLY.find(body)?.let { reply ->
            val (receipt, msisdn, name) = reply.destructured
            // A masked-payer reply is acted on only when a payment under that receipt awaits
            // resolution; otherwise routing continues.
            if (db.parsedMessageDao().findPendingResolutionByReceipt(receipt) != null) return context.resolveMessage(receipt, msisdn, name)
        }

        val settings = AppSettings(context)
        // Only the transaction types enabled in settings are parsed; each setting flow is read
        // once with first().
        val kinds = listOfNotNull(
            TransactionType.MPESA_RECEIVED.takeIf { settings.processMpesaReceived.first() },
            TransactionType.MPESA_TILL.takeIf { settings.processTillPayment.first() },
            TransactionType.MPESA_PAYBILL.takeIf { settings.processPaybill.first() },
            TransactionType.MPESA_BUY_GOODS.takeIf { settings.processBuyGoods.first() },
            TransactionType.BONGA_POINTS.takeIf { settings.processBonga.first() }
        )
        // A parsed payment is stored and routing stops.
        SmsParserRouter.parse(body, kinds)?.let { return storePayment(context, db, it) }

        val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE")
        // A customer writes from a phone number; Safaricom's own messages come from names and short codes.
        if (!sender.trimStart('+').all { it.isDigit() } || sender.length < 9) return ProcessByAppModeTask(context, this, body).execute()
        // Outside WORKER mode a customer's SMS gets an on-device reply.
        if (appMode != "WORKER") return SendSmsTask(context, sender, body).execute()
        val shop = EffectiveSmsShopSettings.load(context)
        // A worker forwards chat only when the SMS shop is enabled, sending an empty worker id if
        // none is saved.
        if (shop.enabled) context.forwardChatSms(
            sender, body, context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).getString("worker_id", "") ?: "",
            ChatVisibleOfferIds(db).load(), shop.getPaymentOptionLabel(), shop.orderExpiryMinutes, shop.directOrderEnabled,
            shop.menuKeywordEnabled, shop.supportContact
        )
    }

    /**
     * Stores a payment once per receipt and hands it on: a chat order waiting for it first, else by
     * offer and mode. Payouts and business payments are only recorded, a masked payer waits for
     * Safaricom's answer (asked by SMS to 334 when auto-resolve is on), a reversed receipt is closed.
     */
    private suspend fun storePayment(context: Context, db: AppDatabase, payment: ParsedMessage) {
        // A receipt already stored is ignored, so a repeated SMS is never stored or handed on
        // twice.
        if (db.parsedMessageDao().getByReceipt(payment.receipt) != null) return
        val status = when {
            // The reversal guard is checked before the message kind, so a reversed receipt is
            // stored as REVERSED whatever the kind.
            ReversalGuard.isBlocked(db, payment.receipt, "SmsBroadcastReceiver") -> "REVERSED"
            else -> when (PaymentMessageParser.parse(payment.rawMessage, PaymentMessageParser.Config()).kind) {
                PaymentMessageParser.PaymentKind.FORWARDER_PAYOUT -> "PAYOUT_RECEIVED"
                PaymentMessageParser.PaymentKind.BUSINESS_PAYMENT -> "BUSINESS_PAYMENT"
                // A customer payment with a masked number waits for resolution; any other customer
                // payment is PENDING.
                PaymentMessageParser.PaymentKind.CUSTOMER_PAYMENT_CANDIDATE -> if (payment.isMsisdnMasked) "PENDING_RESOLUTION" else "PENDING"
            }
        }
        val amountCents = payment.amountCents.toLong()
        // A plain pending payment that completes a waiting chat order stops here and is not stored
        // as a payment.
        if (status == "PENDING" && ChatReplyGenerator(context).completePayment(payment.msisdn, amountCents, payment.receipt, payment.mpesaTimestamp)) return

        // A masked payment is forwarded to 334 only when auto-resolve is on, and the forward time
        // is stored with it.
        val forward = status == "PENDING_RESOLUTION" && AppSettings.isAutoResolveMaskedEnabled(context)
        val entity = ParsedMessageEntity(
            receipt = payment.receipt, amountCents = amountCents, msisdn = payment.msisdn, customerName = payment.customerName,
            raw = payment.rawMessage, status = status, mpesaTimestamp = payment.mpesaTimestamp,
            maskedMsisdn = payment.msisdn.takeIf { payment.isMsisdnMasked },
            maskedAutoForwarded = forward, forwardedTo334At = if (forward) System.currentTimeMillis() else null
        )
        // The id returned by the save is copied in, because the entity was built before it had
        // one.
        val id = TransactionRepository(context).saveMessage(entity)
        if (status == "PENDING") context.resolveOfferForTransaction(entity.copy(id = id), payment.msisdn)
        if (forward) {
            // A negative slot, or a slot without a subscription id, falls back to the default
            // SmsManager.
            val slot = AppSettings.getAutoResolveSimSlot(context)
            val sms = (if (slot >= 0) UssdUtils.getSubscriptionIdForSlot(context, slot) else null)
                ?.let { SmsManager.getSmsManagerForSubscriptionId(it) } ?: SmsManager.getDefault()
            // The full raw payment SMS is sent to 334, split into parts as needed.
            sms.sendMultipartTextMessage("334", null, sms.divideMessage(payment.rawMessage), null, null)
        }
    }

    /** A Safaricom SMS naming the number of a sale that ended CONFIRMING settles the sale as bought. */
    suspend fun confirmPendingStatic(context: Context, body: String) {
        // Nothing happens unless the text matches a stored pending confirmation.
        val pending = SmsConfirmationStore.findPendingMatch(context, body) ?: return
        SmsConfirmationStore.removePending(context, pending.transactionId)
        // The pending entry is removed and its timeout cancelled before settling, so the timeout
        // worker does not also act on it.
        SmsConfirmationTimeoutWorker.cancelConfirmation(context, pending.transactionId)
        val sale = DatabaseProvider.get(context).parsedMessageDao().getById(pending.transactionId) ?: return
        // Only a sale still in CONFIRMING is settled; a sale in any other state keeps its status.
        if (sale.status == "CONFIRMING") UssdExecutor(context).handleOutcome(sale.id, true, null, null, body)
    }

    /** A worker's job that ended CONFIRMING is reported to the master as done (LAN, else cloud relay). */
    fun confirmSafaricomSmsStatic(context: Context, body: String) {
        // The match is removed before reporting, so a second matching SMS finds nothing to report.
        val pending = SmsConfirmationStore.findPendingMatch(context, body) ?: return
        SmsConfirmationStore.removePending(context, pending.transactionId)
        val serverUrl = pending.serverUrl
        // With a stored server URL the result goes straight to the master through ApiClient, with
        // a null response passed on as ""; otherwise WorkerService relays it through the cloud.
        if (serverUrl != null) {
            val callback = ResultCallback(pending)
            ApiClient(context).completeJob(serverUrl, pending.jobId, "SUCCESS") { success, response -> callback(success, response ?: "") }
        } else {
            context.startService(Intent(context, WorkerService::class.java).setAction(WorkerService.ACTION_REPORT_CLOUD_RESULT)
                .putExtra("job_id", pending.jobId).putExtra("status", "SUCCESS"))
        }
    }
}
