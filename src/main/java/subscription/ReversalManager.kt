package subscription

import android.content.Context
import app.diagnostics.AnomalyReporter
import app.diagnostics.AppLogger
import app.sms.parser.ReversalNotice
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.ReversedReceiptEntity
import com.quabevel.bingwanext.server.TransactionMirror
import com.quabevel.bingwanext.worker.RetryTransactionWorker
import org.json.JSONArray
import org.json.JSONObject

/**
 * M-PESA reversal handling.
 *
 * When a reversal is detected we latch it:
 *   - the original receipt is marked REVERSED locally,
 *   - a mirror entry is broadcast to the workers,
 *   - any queued/retrying job and scheduled transaction for that sale is cancelled.
 */
object ReversalManager {

    /**
     * Process a detected reversal. Idempotent: a reversal notice for a receipt
     * already in the ledger is ignored.
     *
     * @return true if this reversal was newly latched, false if already known.
     */
    suspend fun processReversal(
        context: Context,
        notice: ReversalNotice,
        source: String = "SMS"
    ): Boolean {
        val db = DatabaseProvider.get(context)
        // One timestamp is shared by the ledger row, the local mark and the mirror payload, so all
        // three records agree.
        val now = System.currentTimeMillis()

        // Idempotency latch — insert returns -1 on a duplicate receipt.
        val inserted = db.reversedReceiptDao().insert(
            ReversedReceiptEntity(
                receipt = notice.receipt,
                reversedAt = now,
                amountCents = notice.amountCents,
                customerName = notice.customerName,
                orgName = notice.orgName,
                source = source,
                raw = notice.raw
            )
        )
        // The latch is checked before any side effect. A notice that arrives twice, for example
        // once by SMS and once from the mirror, therefore never cascades or broadcasts a second
        // time.
        if (inserted == -1L) {
            AppLogger.debug(
                "ReversalManager",
                "Reversal for ${notice.receipt} already latched — ignoring duplicate",
                "SYSTEM"
            )
            return false
        }

        // Mark the local transaction REVERSED.
        val local = db.parsedMessageDao().getByReceipt(notice.receipt)
        // local is read before markReversedByReceipt runs, so it keeps the status from before the
        // reversal. The log's localStatus and cascade step 4 both rely on that snapshot.
        db.parsedMessageDao().markReversedByReceipt(notice.receipt, now)

        // Stop future work: cancel any pending queue job, retry worker and
        // scheduled transactions for this sale.
        cascadeReversal(context, db, notice.receipt, local)

        // Mirror the reversal, unless it itself came down the mirror.
        if (source != "MIRROR") mirrorReversal(notice.receipt, now)

        // Integer division truncates to whole units: 12345 cents logs as 123.
        AppLogger.warning(
            "ReversalManager",
            "REVERSAL latched: receipt=${notice.receipt} amount=${notice.amountCents?.let { it / 100 } ?: "?"} " +
                "customer=${notice.customerName ?: "?"} localTx=${local?.id ?: "none"} " +
                "localStatus=${local?.status ?: "none"}",
            category = "SYSTEM"
        )

        // Report an anomaly for an unknown receipt or an amount mismatch.
        when {
            // The first branch takes null, so local is non-null in the second. A mismatch is
            // reported only when both amounts are known; 50000 reversed against 10000 paid is
            // reported, while a null on either side is not.
            local == null -> AnomalyReporter.reportWarning(
                category = AnomalyCategory.PARSE,
                message = "Reversal for unknown receipt ${notice.receipt} — no local transaction",
                metadata = mapOf("receipt" to notice.receipt, "amount_cents" to notice.amountCents, "source" to source)
            )
            notice.amountCents != null && local.amountCents != null &&
                notice.amountCents != local.amountCents ->
                AnomalyReporter.reportWarning(
                    category = AnomalyCategory.PARSE,
                    message = "Reversal amount mismatch on ${notice.receipt}: " +
                        "reversed ${notice.amountCents} vs paid ${local.amountCents}",
                    metadata = mapOf(
                        "receipt" to notice.receipt,
                        "reversed_cents" to notice.amountCents,
                        "paid_cents" to local.amountCents,
                        "tx_status" to local.status
                    )
                )
        }
        // Returns true even if cascade steps failed, since each of them swallows its own error.
        return true
    }

    /**
     * Cancel every pending artifact that would still act on a reversed sale.
     * Each step logs and swallows its own failure.
     */
    private suspend fun cascadeReversal(
        context: Context,
        db: AppDatabase,
        receipt: String,
        local: com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity?
    ) {
        // 1) Queue job for this receipt → CANCELLED (only if not already terminal).
        try {
            val jobDao = db.jobQueueDao()
            val job = jobDao.getJobByReceipt(receipt)
            // Jobs in a terminal status are left as they are, so a finished outcome is not
            // overwritten by CANCELLED.
            if (job != null && job.status !in listOf("SUCCESS", "COMPLETED", "FAILED", "CANCELLED")) {
                jobDao.cancelJob(job.id, System.currentTimeMillis())
                AppLogger.info(
                    "ReversalManager",
                    "Reversal cascade: cancelled job ${job.id} for $receipt",
                    category = "SYSTEM"
                )
            }
        } catch (e: Exception) {
            AppLogger.error("ReversalManager", "Reversal cascade: job cancel failed for $receipt", e, category = "SYSTEM")
        }

        // 2) Pending failure-retry worker for the local transaction.
        local?.let {
            // Steps 2 and 3 need the local id and are skipped for an unknown receipt. Each has its
            // own try, so one failure does not stop the later steps.
            try {
                RetryTransactionWorker.cancelRetry(context, it.id)
            } catch (e: Exception) {
                AppLogger.error("ReversalManager", "Reversal cascade: retry cancel failed for tx ${it.id}", e, category = "SYSTEM")
            }
        }

        // 3) Scheduled transactions linked to this local transaction.
        local?.let {
            try {
                db.scheduledTransactionDao()
                    .cancelByLinkedTransactionId(it.id)
            } catch (e: Exception) {
                AppLogger.error("ReversalManager", "Reversal cascade: reschedule disarm failed for tx ${it.id}", e, category = "SYSTEM")
            }
        }

        // 4) Mark the local transaction REVERSED unless it already succeeded
        //    or is already reversed.
        if (local != null && local.status != "SUCCESS" && local.status != "REVERSED") {
            try {
                db.parsedMessageDao().updateStatus(local.id, "REVERSED")
            } catch (e: Exception) {
                AppLogger.error("ReversalManager", "Reversal cascade: status update failed for tx ${local.id}", e, category = "SYSTEM")
            }
        }
    }

    /** Broadcast the reversal to the workers as a mirror update. */
    private fun mirrorReversal(receipt: String, reversedAt: Long) {
        // Only sent for non-MIRROR sources, so a reversal received from the mirror is not
        // re-broadcast.
        val updates = JSONArray().put(
            JSONObject().apply {
                put("receipt", receipt)
                put("op", "reverse")
                put("reversed_at", reversedAt)
            }
        )
        // The delivered count is only logged; zero deliveries take no further action.
        val delivered = TransactionMirror.broadcastUpdates(updates)
        AppLogger.info(
            "ReversalManager",
            "Reversal mirror for $receipt reached $delivered worker(s)",
            category = "NETWORK"
        )
    }
}
