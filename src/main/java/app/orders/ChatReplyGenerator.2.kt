package app.orders

import android.content.Context
import android.telephony.SmsManager
import app.cloud.SupabaseClient
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ChatMessageDao
import com.quabevel.bingwanext.data.local.dao.ChatOrderDao
import com.quabevel.bingwanext.data.local.dao.ChatSessionDao
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.server.WorkerMessageRelay
import org.json.JSONObject

class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase
) {
    private var cachedSupportContact: String? = null
    private val chatSessionDao: ChatSessionDao = database.chatSessionDao()
    private val chatOrderDao: ChatOrderDao = database.chatOrderDao()
    private val chatMessageDao: ChatMessageDao = database.chatMessageDao()

    companion object {
        private val phonePattern = Regex("^(?:\\+?254|0)([17]\\d{8})$")
        // Accepts a phone and a price in either order, separated by commas or whitespace.
        private val PHONE_PRICE_PATTERN = Regex(
            "^(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8}))$",
            RegexOption.IGNORE_CASE
        )
        private val ACTIVE_STATUSES = setOf(
            "PENDING",
            "PROCESSING",
            "RETRYING",
            "RESCHEDULED",
            "AWAITING_TOPUP"
        )
    }

    private data class DirectOrderData(
        val recipientPhone: String,
        val priceCents: Long
    )

    private suspend fun processOrder(
        order: ChatOrderEntity,
        success: Boolean,
        reason: String?
    ) {
        /**
         * Re-reads the row so the status check sees the stored state, not the caller's copy; a
         * deleted order is ignored.
         */
        val current = chatOrderDao.getById(order.id) ?: return
        /**
         * && binds tighter than ||, so a FULFILLED order is never touched again, and a FAILED one
         * is skipped only on another failure; a later success can still move it to fulfilled.
         */
        if (current.status == "FULFILLED" ||
            current.status == "FAILED" && !success
        ) {
            return
        }
        if (current.source != "ONLINE") {
            val customerFulfilledOwn = samePhone(order.customerMsisdn, order.recipientMsisdn)
            if (success) {
                chatOrderDao.markFulfilled(order.id)
            } else {
                chatOrderDao.markFailed(order.id, reason)
            }
            // Customers who topped up their own number get no separate notice
            val message: String? = if (customerFulfilledOwn) {
                null
            } else if (success) {
                val templateType = MessageTemplates.Type.ORDER_DELIVERED
                if (MessageTemplates.isEnabled(context, templateType)) {
                    val text = MessageTemplates.render(
                        MessageTemplates.getTemplate(context, templateType),
                        "offerName" to order.offerName,
                        "recipientPhone" to order.recipientMsisdn
                    )
                    sendOutgoingMessage(order.sessionId, order.customerMsisdn, text, null)
                    text
                } else {
                    null
                }
            } else {
                val templateType = MessageTemplates.Type.ORDER_FAILED
                if (!MessageTemplates.isEnabled(context, templateType)) {
                    null
                } else {
                    val supportContact = cachedSupportContact
                        ?: AppSettings.getSupportContact(context).ifBlank { "support" }
                    val text = MessageTemplates.render(
                        MessageTemplates.getTemplate(context, templateType),
                        "offerName" to order.offerName,
                        "errorMessage" to (reason ?: "Unknown"),
                        "contactSupport" to supportContact
                    )
                    sendOutgoingMessage(order.sessionId, order.customerMsisdn, text, null)
                    text
                }
            }
            // A null here means the customer topped up their own number or the template is
            // disabled, so no SMS or relay goes out.
            if (message == null) return

            // A missing preference counts as STANDALONE, so the phone sends the SMS itself.
            val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
            if (appMode == "STANDALONE") {
                try {
                    val customerPhone = normalizeDigitsToLocal(order.customerMsisdn)
                    val smsManager = SmsManager.getDefault()
                    // divideMessage splits text longer than one SMS; several parts need the
                    // multipart call.
                    val parts = smsManager.divideMessage(message)
                    if (parts.size > 1) {
                        smsManager.sendMultipartTextMessage(customerPhone, null, parts, null, null)
                    } else {
                        smsManager.sendTextMessage(customerPhone, null, message, null, null)
                    }
                } catch (e: Exception) {
                    e.message
                }
                // Orders that are not ONLINE end here and never reach the online status update or
                // the worker forward.
                return
            }
            try {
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
                e.message
            }
            return
        } else {
            if (success) {
                chatOrderDao.markFulfilled(order.id)
            } else {
                chatOrderDao.markFailed(order.id, reason)
            }
        }
        val onlineId = current.onlineOrderId
        if (!onlineId.isNullOrBlank()) {
            sendFulfillmentStatus(onlineId, success, reason)
        }
        forwardToWorker(order.id)
    }

    /**
     * "0712345678" and "712345678" both become "254712345678"; other lengths keep only their
     * digits.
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
     * "254712345678" becomes "0712345678", "712345678" becomes "0712345678"; other lengths keep
     * only their digits.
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

    private suspend fun reportFulfillmentError(orderId: String, message: String) {
        if (!SupabaseClient.isConfigured()) return
        try {
            // Error text is capped at 500 characters.
            val payload = JSONObject().put("fulfillment_error", message.take(500))
            SupabaseClient.patchById("online_orders", orderId, payload)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Returns quietly when the order, job or assigned worker is missing.
     */
    private suspend fun forwardToWorker(orderId: Long) {
        try {
            val order = chatOrderDao.getById(orderId) ?: return
            val jobId = order.jobId ?: return
            val job = database.jobQueueDao().getJobById(jobId) ?: return
            val workerId = job.assignedTo ?: return

            // TCP push is tried first; the cloud relay is used only when no TCP server is active
            // or the push returns false.
            val tcpSent = HttpServerService.activeTcpServer
                ?.pushOrderUpdate(workerId, order)
                ?: false
            if (tcpSent) return

            HttpServerService.activeCloudClient?.relayOrderUpdate(workerId, order)
        } catch (e: Exception) {
            e.message
        }
    }
}
