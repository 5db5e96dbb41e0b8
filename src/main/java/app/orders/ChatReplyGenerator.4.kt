package app.orders

import android.content.Context
import subscription.ReversalGuard
import app.autoreply.TransactionRepository
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.ussd.AccessibilityController
import customer.phone.CustomerSync
import app.settings.AppSettings
import java.util.concurrent.ConcurrentHashMap

class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase = AppDatabase.getDatabase(context)
) {

    companion object {
        // Kenyan mobile number in local (0…) or international (+254/254) form
        private val PHONE_PATTERN = Regex("^(?:\\+?254|0)([17]\\d{8})$")

        // "phone price" or "price phone", separated by commas or whitespace
        private val DIRECT_ORDER_PATTERN = Regex(
            "^(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8}))$",
            RegexOption.IGNORE_CASE
        )

        // Parsed message id -> chat order id for jobs handed to the USSD controller
        private val parsedMessageToChatOrder = ConcurrentHashMap<Long, Long>()
        private val pendingDirectOrders = ConcurrentHashMap<String, DirectOrderData>()

        private val TERMINAL_STATUSES = setOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")
        private val ACTIVE_STATUSES = setOf("PENDING", "PROCESSING", "RETRYING", "RESCHEDULED", "AWAITING_TOPUP")
    }

    private var cachedStatus: String? = null

    private val chatSessionDao = database.chatSessionDao()
    private val chatOrderDao = database.chatOrderDao()
    private val chatMessageDao = database.chatMessageDao()

    // ================================================================
    // DATA CLASSES
    // ================================================================

    private data class DirectOrderData(
        val recipientPhone: String,
        val priceCents: Long
    )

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
        try {
            // Checked before any USSD code or job is built, so a reversed receipt never reaches a
            // worker or the accessibility controller.
            if (ReversalGuard.isBlocked(database, receiptId, "ChatOrderManager.createFulfillmentJob")) {
                val reversalMessage = "Payment reversed — order not fulfilled"
                chatOrderDao.markFailed(chatOrder.id, reversalMessage)
                val onlineOrderId = chatOrder.onlineOrderId
                // Only online orders with a non-blank id get a status push; chat orders are just
                // marked failed.
                if (chatOrder.source == "ONLINE" && onlineOrderId != null && onlineOrderId.isNotBlank()) {
                    sendFulfillmentStatus(onlineOrderId, false, reversalMessage)
                }
                return
            }

            val rawMsisdn = normalizeDigitsToLocal(chatOrder.recipientMsisdn)
            // Every placeholder form, including a bare "@", is replaced with the local number, so
            // a template must not use "@" for anything else.
            val ussdCode = AppSettings.buildUssdCode(context, offer.id, offer.ussdTemplate)
                .replace("{{msisdn}}", rawMsisdn)
                .replace("{{ph}}", rawMsisdn)
                .replace("@", rawMsisdn)
                .replace("{{phone}}", rawMsisdn)

            val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE")
            // A missing mode setting counts as standalone, the same as the default.
            if ((appMode ?: "STANDALONE") != "STANDALONE") {
                val chatSharedIsOnline = chatOrder.source == "ONLINE"
                val hasWorker = checkWorkerAvailable(offer.id, chatOrder.amountCents)
                // Only non-online orders fail here; online orders with no worker are still queued
                // and the seller is alerted.
                if (!hasWorker && !chatSharedIsOnline) {
                    reportFailure(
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
                    rawMsisdn
                }
                // For example, 0712345678 is looked up as 254712345678; other forms are used
                // unchanged.
                val customer = database.customerDao().getByPhone(lookupPhone)
                // A blank name falls through to the imported customers; if both are blank, the raw
                // number is used as the name.
                val recipientName = customer?.name?.takeIf { it.isNotBlank() }
                    ?: database.importedCustomerDao().getByPhone(lookupPhone)?.name?.takeIf { it.isNotBlank() }

                // Online orders get one parsed message per receipt
                var parsedMessageId: Long? = null
                if (chatSharedIsOnline) {
                    // Skipped when a parsed message for this receipt already exists, so a repeated
                    // call adds no second record.
                    if (database.parsedMessageDao().getByReceipt(receiptId) == null) {
                        try {
                            val insertedId = database.parsedMessageDao().insert(
                                ParsedMessageEntity(
                                    miniAppCode = receiptId,
                                    amount = chatOrder.amountCents,
                                    msisdn = lookupPhone,
                                    senderName = recipientName ?: rawMsisdn,
                                    rawMessage = "Online Order: ${offer.name} to $rawMsisdn",
                                    receivedAt = System.currentTimeMillis(),
                                    status = "SHOP_QUEUED",
                                    offerId = offer.id,
                                    matchedOfferName = offer.name
                                )
                            )
                            // A non-positive insert id is treated as no record, so nothing is
                            // linked later.
                            parsedMessageId = if (insertedId <= 0L) null else insertedId
                        } catch (e: Exception) {
                            // The job is queued even without a parsed message record
                        }
                    }
                }

                val orderLabel = if (chatSharedIsOnline) "Online Order" else "Shop Order"
                val jobQueueManager = JobQueueManager(database, context)
                // Any delivery method other than EXPRESS is queued as ADVANCED.
                val deliveryMode = if (offer.deliveryMethod.name == "EXPRESS") "EXPRESS" else "ADVANCED"
                // amountKes drops the cents, so 12550 cents is queued as 125.
                val transactionId = jobQueueManager.enqueueJob(
                    ussdCode = ussdCode,
                    title = "Shop Order: ${offer.name} to $rawMsisdn",
                    priority = 10,
                    miniAppCode = receiptId,
                    msisdn = rawMsisdn,
                    deliveryMode = deliveryMode,
                    amountKes = (chatOrder.amountCents / 100).toInt(),
                    offerId = offer.id,
                    offerName = offer.name,
                    customerName = recipientName ?: rawMsisdn,
                    rawMessage = "$orderLabel: ${offer.name} to $rawMsisdn"
                )

                chatOrderDao.markFulfilling(chatOrder.id, transactionId)

                // Link the chat order to its parsed message
                if (parsedMessageId != null) {
                    // Re-read after markFulfilling so the copy keeps the fields it just wrote
                    // instead of the stale values in chatOrder.
                    val storedOrder = chatOrderDao.getById(chatOrder.id)
                    if (storedOrder != null) {
                        chatOrderDao.update(storedOrder.copy(parsedMessageId = parsedMessageId))
                    }
                }
                return
            }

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
                miniAppCode = receiptId,
                amount = chatOrder.amountCents,
                msisdn = lookupPhone,
                senderName = recipientName ?: rawMsisdn,
                rawMessage = "${if (chatOrder.source == "ONLINE") "Online Order" else "Chat Order"}: ${offer.name} to $rawMsisdn",
                receivedAt = System.currentTimeMillis(),
                status = "PENDING",
                offerId = offer.id,
                matchedOfferName = offer.name
            )
            // Standalone path: the parsed message is stored as PENDING and processed on this
            // device instead of through the job queue.
            val parsedId = transactionRepository.insertParsedMessage(parsedMessage)

            try {
                // Failures here are swallowed, so fulfillment goes on without the customer record.
                CustomerSync.recordCustomer(
                    database.customerDao(),
                    lookupPhone,
                    recipientName ?: rawMsisdn,
                    parsedMessage.receivedAt,
                    "CHAT"
                )
            } catch (e: Exception) {
                // Customer bookkeeping must not stop fulfillment
            }

            // The entity was built before insert, so it needs the stored id before it is passed
            // on.
            val parsed = parsedMessage.copy(id = parsedId)
            // In standalone mode the transaction id is derived from the parsed id, for example
            // chat-order-42.
            chatOrderDao.markFulfilling(chatOrder.id, "chat-order-$parsedId")
            // Recorded before the controller is triggered, so a result for this parsed id can be
            // mapped back to the chat order. The map lives in the companion and is shared by every
            // instance.
            parsedMessageToChatOrder[parsedId] = chatOrder.id

            // Trigger processing
            AccessibilityController.onParsedMessage(context, parsed)

        } catch (e: Exception) {
            // Any exception after the reversal check, including one from enqueueing, marks the
            // order failed with the exception message. No online status is sent from here.
            val errorMsg = "Failed to create fulfillment job: ${e.message}"
            chatOrderDao.markFailed(chatOrder.id, errorMsg)
        }
    }

}
