package app.autoreply

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.server.TransactionMirror
import com.quabevel.bingwanext.worker.RetryTransactionWorker
import customer.phone.CustomerSync
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class TransactionRepository(private val context: Context) {

    companion object

    private val parsedMessageDao = DatabaseProvider.get(context).parsedMessageDao()

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    suspend fun saveMessage(message: ParsedMessageEntity): Long {
        var msgToSave = message
        val receipt = message.receipt
        // Rows with no receipt, or already marked reversed, are inserted as given, with no
        // reversal lookup and no customer sync.
        if (receipt.isNullOrBlank() || message.reversedAt != null) {
            return parsedMessageDao.insert(message)
        }
        // A failed reversal lookup counts as not reversed, so the insert still happens.
        val reversedAt = try {
            DatabaseProvider.get(context).reversedReceiptDao().getByReceipt(receipt)?.reversedAt
        } catch (_: Exception) { null }
        // A reversal recorded for this receipt before the message arrived is carried onto the new
        // row.
        if (reversedAt != null) msgToSave = msgToSave.copy(reversedAt = reversedAt)

        val id = parsedMessageDao.insert(msgToSave)

        // Placeholder subscription payments and rows awaiting resolution are not mirrored to customers.
        val shouldMirrorCustomer = msgToSave.customerName != "Subscription Payment" &&
            msgToSave.status != "PENDING_RESOLUTION"
        if (shouldMirrorCustomer) {
            try {
                CustomerSync.syncCustomer(
                    DatabaseProvider.get(context).customerDao(),
                    msgToSave.msisdn,
                    msgToSave.customerName,
                    msgToSave.receivedAt,
                    "TRANSACTION"
                )
            } catch (e: Exception) {
                e.message
            }
        }

        return id
    }

    fun observeRecentTransactionsSince(dayStart: Long, limit: Int) =
        parsedMessageDao.observeRecentTransactionsSince(dayStart, limit)

    fun observeTodayCounts(dayStart: Long) =
        parsedMessageDao.observeTodayCounts(dayStart)

    fun observePendingCount() =
        parsedMessageDao.observePendingCount()

    suspend fun updateUssdStatus(id: Long, status: String, executedAt: Long?, errorType: String?, errorMessage: String?, retryCount: Int, nextRetryAt: Long?, ussdResponse: String?, ussdMaxAttempts: Int = 5, profit: Long = 0L, detail: String? = null) {
        // Terminal writes need the current row.
        val currentRow = if (status == "SUCCESS" || status == "FAILED") {
            // A failed read yields null, which skips the downgrade guard, the commission check and
            // the customer sync below.
            try { parsedMessageDao.getById(id) } catch (_: Exception) { null }
        } else null

        // Check current status before overwriting — avoid reverting SUCCESS → FAILED
        if (status == "FAILED" && currentRow?.status == "SUCCESS") {
            currentRow.receipt
            return
        }

        // A commission above the paid amount or above 100000 cents is replaced by the offer's commission.
        var resolvedCommission = profit
        // A commission of zero or less, or a status other than SUCCESS, is written unchanged.
        if (status == "SUCCESS" && profit > 0L && currentRow != null) {
            // Example: 150000 cents is replaced whatever the amount; 500 cents is replaced when
            // amountCents is null, since null counts as 0.
            if (profit > (currentRow.amountCents ?: 0L) || profit > 100000L) {
                // The DAO lookup covers rows whose offerId is null; with no offer found the
                // commission becomes 0.
                val offerId = currentRow.offerId ?: parsedMessageDao.getOfferId(id)
                resolvedCommission = if (offerId != null) {
                    DatabaseProvider.get(context).offerDao().getById(offerId)?.commissionCents ?: 0L
                } else 0L
            }
        }

        parsedMessageDao.updateUssdStatus(id, status, executedAt, errorType, errorMessage, retryCount, nextRetryAt, ussdResponse, ussdMaxAttempts, resolvedCommission)

        // The contact time is the dispatch time, or now when executedAt is null.
        if (status == "SUCCESS" && currentRow != null) {
            try {
                CustomerSync.syncCustomer(
                    DatabaseProvider.get(context).customerDao(),
                    currentRow.msisdn,
                    currentRow.customerName,
                    executedAt ?: System.currentTimeMillis(),
                    "TRANSACTION"
                )
            } catch (e: Exception) {
                e.message
            }
        }
    }

    suspend fun updateUssdDialStatus(id: Long, status: String, dialedAt: Long?) {
        parsedMessageDao.updateUssdDialStatus(id, status, dialedAt)
    }

    suspend fun getMessageById(id: Long): ParsedMessageEntity? {
        return parsedMessageDao.getById(id)
    }

    /**
     * Delete a parsed message, cancel its retry work and the scheduled
     * transactions linked to it, and push the delete to the mirror.
     * Returns the deleted row count.
     */
    suspend fun deleteMessage(id: Long): Int {
        // Look up the receipt BEFORE deleting the local row so it can be
        // sent with the delete push.
        val receipt = try {
            // A failed read leaves receipt null, so the delete still runs but no mirror push is
            // sent.
            parsedMessageDao.getById(id)?.receipt
        } catch (_: Exception) {
            null
        }

        // Cancel the retry work and any scheduled-transaction rows linked to
        // this message. Best-effort: the parsed_message delete is the critical part.
        try {
            // Any exception here skips the remaining cancellations in this block but not the
            // delete.
            RetryTransactionWorker.cancelRetry(context, id)
            val db = DatabaseProvider.get(context)
            val scheduled = db.scheduledTransactionDao()
            scheduled.cancelByLinkedTransactionId(id)
        } catch (e: Exception) {
        }

        val rows = parsedMessageDao.deleteById(id)

        // Only push a delete for a row that was actually present.
        if (rows > 0 && !receipt.isNullOrBlank()) {
            try {
                TransactionMirror.broadcastUpdates(JSONArray().put(
                    JSONObject().put("receipt", receipt).put("op", "delete")
                ))
            } catch (_: Exception) {
                // Mirror push is best-effort; never fail the user action.
            }
        }
        return rows
    }

    /**
     * Mark a queued parsed message as FAILED with error type CANCELLED and
     * push the 'cancel' to the mirror.
     *
     * Returns true when a row was actually cancelled (i.e. was in a retryable
     * state when we got here).
     */
    suspend fun cancelParsedMessage(id: Long, errorMessage: String): Boolean {
        // A missing row or a failed read returns false and writes nothing.
        val row = try { parsedMessageDao.getById(id) } catch (_: Exception) { null } ?: return false
        // SUCCESS and FAILED are not in this list, so cancelling the same id twice returns false
        // the second time.
        val cancellable = row.status in listOf(
            "PENDING",
            "RETRYING",
            "UPLOADED",
            "RESCHEDULED",
            "AWAITING_TOPUP"
        )
        if (!cancellable) return false

        parsedMessageDao.updateUssdStatus(
            id = id,
            status = "FAILED",
            completedAt = System.currentTimeMillis(),
            errorType = "CANCELLED",
            errorMessage = errorMessage,
            retryCount = row.retryCount,
            nextRetryAt = null,
            finalUssdResponse = null
        )

        // Mirror the cancel so the row's status and error columns match.
        val receipt = row.receipt
        if (!receipt.isNullOrBlank()) {
            try {
                TransactionMirror.broadcastUpdates(JSONArray().put(
                    JSONObject()
                        .put("receipt", receipt)
                        .put("op", "cancel")
                        .put("status", "FAILED")
                        .put("error_type", "CANCELLED")
                        .put("error_message", errorMessage)
                ))
            } catch (_: Exception) {
                // best-effort
            }
        }
        return true
    }

    suspend fun setCommissionProcessed(id: Long, processed: Boolean) {
        parsedMessageDao.updateCommissionProcessed(id, processed)
    }

    suspend fun getTransactionsSince(sinceMillis: Long) = parsedMessageDao.getTransactionsWithOffersSince(sinceMillis)
}
