package app.orders

import android.content.Context
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.server.JobQueueManager
import java.util.concurrent.ConcurrentHashMap

class ChatReplyGenerator(
    private val context: Context,
    private val database: AppDatabase = DatabaseProvider.get(context),
) {
    private val chatSessionDao = database.chatSessionDao()
    private val chatOrderDao = database.chatOrderDao()
    private val chatMessageDao = database.chatMessageDao()
    private val offerDao = database.offerDao()

    private data class DirectOrderData(val recipientPhone: String, val priceCents: Long)

    companion object {
        // Direct order message: a phone number and a price separated by a comma or whitespace, in either order
        private val DIRECT_ORDER_PATTERN = Regex(
            "^(?:(?<phone1>(?:\\+?254|0)[17]\\d{8})[,\\s]+(?<price1>\\d+))|(?:(?<price2>\\d+)[,\\s]+(?<phone2>(?:\\+?254|0)[17]\\d{8}))$",
            RegexOption.IGNORE_CASE
        )

        private val FINAL_STATUSES = setOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")

        fun getCache(): ConcurrentHashMap<*, *> = getJobsByKey()

        // Returns false when a has fewer than nine digits; "+254712345678" and "0712345678" both
        // reduce to "712345678" and match.
        fun samePhone(a: String?, b: String?): Boolean {
            val na = normalizePhone(a) ?: return false
            val nb = normalizePhone(b)
            return na == nb
        }

        // Last nine digits of the number, or null when it has fewer
        private fun normalizePhone(value: String?): String? {
            val digits = value.orEmpty().filter { it.isDigit() }
            return if (digits.length >= 9) digits.takeLast(9) else null
        }
    }

    /**
     * Returns without action when no order is linked to jobId.
     */
    suspend fun fulfillByJobId(jobId: String, isRetry: Boolean, reference: String, status: String?) {
        val pending = chatOrderDao.getByJobId(jobId)
        if (pending == null) {
            return
        }
        // A null status still proceeds to delivery; only a known non-final status stops here.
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
            // An active job already holds this receipt, so the order is repointed to that job when
            // the ids differ, and nothing new is delivered.
            if (existing != null && JobQueueManager.activeStatuses().contains(existing.status)) {
                if (existing.id != jobId) {
                    chatOrderDao.markFulfilling(pending.id, existing.id)
                }
                return
            }
        }

        deliverPendingOrder(
            pending,
            isRetry = isRetry,
            reference = reference,
        )
    }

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
        // The order is marked paid and the session completed before the offer lookup, so a missing
        // offer marks the order failed yet the method still returns true.
        chatOrderDao.markPaid(pendingOrder.id, receipt, paidAtMs)
        chatSessionDao.updateState(pendingOrder.sessionId, "COMPLETED")

        val offer = offerDao.getById(pendingOrder.offerId)
        if (offer != null) createFulfillmentJob(pendingOrder, offer, receipt)
        else chatOrderDao.markFailed(pendingOrder.id, "Offer not found")

        return true
    }
}
