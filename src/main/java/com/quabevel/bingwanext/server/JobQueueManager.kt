package com.quabevel.bingwanext.server

import android.content.Context
import app.autoreply.OfferRepository
import app.autoreply.TransactionRepository
import app.diagnostics.AppLogger
import app.jobs.NetworkPolicy
import app.jobs.UpdateResult
import app.orders.ChatReplyGenerator
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.TopUpStatusUpdate
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import customer.phone.CustomerSync
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import subscription.SubscriptionManager2
import subscription.SubscriptionStatus
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The master's job queue (Room `job_queue`): jobs are enqueued from payments, chat orders,
 * scheduled sales and commands, claimed by workers over HTTP, TCP or the cloud relay, and closed
 * by their results. A job's `payload` is the job object a worker receives.
 */
class JobQueueManager(private val db: AppDatabase, context: Context) {

    constructor(context: Context) : this(DatabaseProvider.get(context), context)

    private val context = context.applicationContext
    private val jobQueueDao = db.jobQueueDao()

    /** Result of handing a job back (`/api/jobs/return`, a cloud rejection). */
    enum class ReturnResult { RELEASED, NOT_FOUND }

    companion object {
        @Volatile private var callback: (() -> Unit)? = null
        // Per transport (HTTP, TCP, CLOUD): worker id -> the worker reported no active offers
        private val presenceByMode = ConcurrentHashMap<String, Map<String, Boolean>>()

        /** The hook run after every enqueue; the master uses it to push the job at once. */
        fun setCallback(cb: (() -> Unit)?) { callback = cb }

        fun scheduleNext() { callback?.invoke() }

        /** Job statuses that still wait for a worker or a result. */
        fun activeStatuses(): List<String> = listOf("PENDING", "ASSIGNED", "CONFIRMING_RECEIPT")
    }

    // ==================== Enqueue ====================

    /** Queues one job for a worker and returns its id; amounts are whole KES. */
    suspend fun enqueueJob(
        ussdCode: String,
        jobType: String = "USSD",
        receipt: String? = null,
        msisdn: String? = null,
        amountKes: Int = 0,
        offerId: Long? = null,
        offerName: String? = null,
        customerName: String? = null,
        rawMessage: String? = null,
        priority: Int = 5,
        targetWorkerId: String? = null,
        ussdMode: String? = null,
        jobId: String = UUID.randomUUID().toString()
    ): String {
        val payload = JSONObject().apply {
            put("job_id", jobId)
            put("job_type", jobType)
            put("ussd_code", ussdCode)
            put("receipt", receipt ?: "")
            put("msisdn", msisdn ?: "")
            put("customer_name", customerName ?: "")
            put("raw_message", rawMessage ?: "")
            put("amount", amountKes)
            offerId?.let { put("offer_id", it) }
            offerName?.let { put("offer_name", it) }
        }
        jobQueueDao.insertJob(JobQueueEntity(
            id = jobId, type = jobType, priority = priority, payload = payload.toString(),
            receipt = receipt?.takeIf { it.isNotBlank() }, ussdMode = ussdMode, targetWorkerId = targetWorkerId,
            offerId = offerId, offerName = offerName, customerName = customerName, rawMessage = rawMessage
        ))
        AppLogger.info("JobQueueManager", "Queued $jobType job $jobId (receipt=$receipt, target=$targetWorkerId)", "JOB")
        scheduleNext()
        return jobId
    }

    /** An SMS for the worker's SIM to send (shop chat replies). */
    suspend fun createJob(receiptNumber: String, message: String?, senderNumber: String, source: String, targetWorker: String?): String =
        enqueueJob(ussdCode = "", jobType = "SMS", msisdn = senderNumber, offerName = source,
            rawMessage = message, targetWorkerId = targetWorker)

    // ==================== Claim ====================

    /**
     * Claims the next job for [workerId] and returns it as `{"job":{…}}`, or null. Nothing is
     * handed out while processing is paused, the subscription is used up or the worker has no
     * offers, whichever transport asks.
     */
    suspend fun nextJobFor(workerId: String): JSONObject? {
        if (isProcessingPaused()) return null
        val status = subscriptionStatus()
        if (status == SubscriptionStatus.EXPIRED || status == SubscriptionStatus.NO_TASKS || status == SubscriptionStatus.NONE) return null
        if (NetworkPolicy.mergeModes(presenceByMode)[workerId] == true) return null
        val mode = db.workerDao().getWorkerById(workerId)?.assignmentMode ?: "AUTOMATIC"
        val job = jobQueueDao.findAndAssignNextJob(workerId, mode) ?: return null
        return JSONObject().put("job", JSONObject(job.payload))
    }

    /** Records which workers a transport sees without active offers. */
    fun syncWorkerOfferStates(mode: String, states: Map<String, Boolean>) {
        presenceByMode[mode] = states
    }

    /** Puts a claimed job back to PENDING. */
    suspend fun resetToPending(jobId: String) = jobQueueDao.resetJob(jobId)

    /** A worker handed the job back (no offers for it): it goes back to the queue. */
    suspend fun handleRejectedJob(jobId: String, reason: String, workerId: String?): ReturnResult {
        val job = jobQueueDao.getJobById(jobId)?.takeIf { it.status in activeStatuses() } ?: return ReturnResult.NOT_FOUND
        // A job pinned to this worker is unpinned so another worker can take it
        if (workerId != null && job.targetWorkerId == workerId) jobQueueDao.resetJobClearingTarget(jobId) else jobQueueDao.resetJob(jobId)
        AppLogger.info("JobQueueManager", "Job $jobId returned by $workerId ($reason) — back to PENDING", "JOB")
        return ReturnResult.RELEASED
    }

    /** Resets the jobs a disconnected worker held; returns how many. */
    suspend fun pingDevice(deviceId: String): Int =
        jobQueueDao.getJobsForWorker(deviceId).filter { it.status != "PENDING" && it.status in activeStatuses() }
            .onEach { jobQueueDao.resetJob(it.id) }.size

    /** Chat-order and top-up updates of the last 24 h for the worker. */
    suspend fun pendingUpdatesFor(workerId: String): Pair<List<ChatOrderEntity>, List<TopUpStatusUpdate>> {
        val since = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // Each query falls back to an empty list on its own
        val orders = try { db.chatOrderDao().getUpdatedOrdersForWorker(workerId, since) } catch (_: Exception) { emptyList() }
        val resolved = try { db.parsedMessageDao().getResolvedTopUpsByWorker(workerId, since) } catch (_: Exception) { emptyList() }
        return Pair(orders, resolved)
    }

    suspend fun chatOrdersUpdatedSince(workerId: String, since: Long): List<ChatOrderEntity> =
        db.chatOrderDao().getUpdatedOrdersForWorker(workerId, since)

    // ==================== Results ====================

    /** Writes a worker's result to the job and to the payment with its receipt. */
    suspend fun updateJobStatus(jobId: String, status: String, error: JSONObject?, workerId: String?, mpesaReceipt: String?): UpdateResult {
        val now = System.currentTimeMillis()
        val success = status == "SUCCESS" || status == "COMPLETED"
        val job = jobQueueDao.getJobById(jobId)
        if (job != null) jobQueueDao.completeJob(jobId, if (success) "COMPLETED" else status, now)
        val receipt = mpesaReceipt?.takeIf { it.isNotBlank() } ?: job?.receipt ?: return UpdateResult.WRITE_THROUGH
        val tx = db.parsedMessageDao().getByReceipt(receipt) ?: return UpdateResult.WRITE_THROUGH
        db.parsedMessageDao().updateUssdStatus(tx.id, if (success) "SUCCESS" else status, now,
            error?.optString("error_type"), error?.optString("message"), tx.retryCount, null,
            tx.finalUssdResponse, tx.priority, tx.commissionCents)
        AppLogger.info("JobQueueManager", "Result of $jobId from $workerId: $status (tx ${tx.id})", "JOB")
        return UpdateResult.WRITE_THROUGH
    }

    /** A status reported while the job runs (RETRYING, CONFIRMING …). */
    suspend fun applyStatus(jobId: String, status: String, result: JSONObject?, workerId: String?) {
        jobQueueDao.updateJobStatusOnly(jobId, status)
        AppLogger.info("JobQueueManager", "Job $jobId → $status from $workerId ${result ?: ""}", "JOB")
    }

    /** Moves the chat order of the job on with the job's outcome. */
    suspend fun recordResultStatus(jobId: String, status: String, errorMessage: String?, receipt: String? = null) {
        try {
            ChatReplyGenerator(context).updateChatOrderForJob(
                jobId = jobId,
                success = status == "SUCCESS" || status == "COMPLETED",
                transactionReceipt = receipt,
                errorMessage = errorMessage
            )
        } catch (e: Exception) {
            AppLogger.warning("JobQueueManager", "  Error checking chat order for job: ${e.message}", null, "NETWORK")
        }
    }

    /** The payment's stored status for a receipt. */
    suspend fun resolveJobStatus(receipt: String): String? = db.parsedMessageDao().getByReceipt(receipt)?.status

    /**
     * Deferred work after a result: offer id, worker stats, commission flag, customer record,
     * originalWorkerId stamp and the status push to the worker that took the payment.
     */
    suspend fun markCompleted(
        jobId: String, commission: Double, matchedOfferId: Long?, keywordDiscoveredOfferId: Long?,
        keywordDiscoveredTemplate: String?, receipt: String?, updateResult: UpdateResult, originalStatus: String,
        finalStatus: String, errorType: String?, errorMessage: String?, workerId: String?
    ) {
        val status = originalStatus
        val fallbackWorkerId = workerId
        try {
            val database = db
            if (!keywordDiscoveredTemplate.isNullOrBlank()) {
                AppLogger.info("JobQueueManager", "🔑 Keyword recovery for offer $keywordDiscoveredOfferId kept on the worker ($updateResult, $finalStatus, $errorType: $errorMessage)", "NETWORK")
            }

            val job       = database.jobQueueDao().getJobById(jobId)
            // With no job row or no assignee, worker stats are skipped and fallbackWorkerId is used
            // later.
            val workerId  = job?.assignedWorkerId

            // Update Worker Stats
            if (workerId != null) {
                val worker = database.workerDao().getWorkerById(workerId)
                if (worker != null) {
                    val newTotal   = worker.totalProcessed + 1
                    // COMPLETED counts toward the total but not toward success. Statuses other than
                    // SUCCESS or FAILED add only to the total.
                    val newSuccess = if (status == "SUCCESS") worker.successCount + 1  else worker.successCount
                    val newFailure = if (status == "FAILED")  worker.failureCount  + 1 else worker.failureCount
                    database.workerDao().updateWorkerStats(workerId, newTotal, newSuccess, newFailure)
                    AppLogger.info("HttpServerService", "  ✓ Updated worker stats: total=$newTotal, success=$newSuccess, failure=$newFailure", "NETWORK")
                }
            }

            // Follow-up for the transaction with the reported receipt
            if (receipt != null) {
                // This returns from the whole function, skipping commission, notification, stamping
                // and status push.
                val txn = database.parsedMessageDao().getByReceipt(receipt) ?: return
                if (matchedOfferId != null && txn.offerId == null) database.parsedMessageDao().updateOfferId(txn.id, matchedOfferId)

                if (commission > 0) {
                    val repo = TransactionRepository(context)
                    repo.setCommissionProcessed(txn.id, true)
                    AppLogger.info("HttpServerService", "  ✓ Commission marked as processed (Value: $commission cents)", "NETWORK")
                }

                // Notify the customer about a successful job
                if (status == "SUCCESS" || status == "COMPLETED") {
                    CustomerSync.syncCustomer(database.customerDao(), txn.msisdn, txn.customerName, System.currentTimeMillis(), "TRANSACTION")
                }

                // Stamp originalWorkerId at report-time when the transaction has none yet.
                val resolvedWorkerId = workerId ?: fallbackWorkerId
                var effectiveOriginalWorkerId = txn.originalWorkerId
                // An existing non-blank originalWorkerId is never overwritten, so the first worker to
                // report keeps it.
                if ((effectiveOriginalWorkerId == null || effectiveOriginalWorkerId.isBlank()) &&
                    resolvedWorkerId != null && !resolvedWorkerId.isBlank()) {
                    database.parsedMessageDao().updateOriginalWorkerId(txn.id, resolvedWorkerId)
                    effectiveOriginalWorkerId = resolvedWorkerId
                    AppLogger.info("HttpServerService",
                        "  ✓ Stamped originalWorkerId=$resolvedWorkerId on tx ${txn.id} at report-time (worker-local)", "NETWORK")
                }

                // Push the status to the original worker when it differs from the reporting worker.
                val txStatus = txn.status ?: ""
                // txn was read before the stamp above, so its status is the stored one, not the
                // reported status. A blank status skips the push.
                if (!txStatus.isBlank() &&
                    effectiveOriginalWorkerId != null &&
                    !effectiveOriginalWorkerId.isBlank() &&
                    effectiveOriginalWorkerId != resolvedWorkerId) {
                    // The status goes over both the cloud client and the TCP server. Either is skipped
                    // when absent.
                    HttpServerService.activeCloudClient?.pushTxStatus(effectiveOriginalWorkerId, receipt, txStatus, txn.offerName)
                    HttpServerService.activeTcpServer?.pushTxStatus(effectiveOriginalWorkerId, receipt, txStatus, txn.offerName)
                }
            }
        } catch (e: Exception) {
            // Any exception ends the remaining steps. It is logged and not rethrown.
            AppLogger.warning("HttpServerService", "  Error in deferred job-complete ops: ${e.message}", null, "NETWORK")
        }
    }

    /**
     * Auto-pilot for a failed result whose job the master no longer holds: a payment whose offer
     * recovers by FALLBACK is queued again for its first fallback offer.
     */
    suspend fun attemptAutoPilot(context: Context, receipt: String): Boolean {
        val tx = db.parsedMessageDao().getByReceipt(receipt) ?: return false
        val offerId = tx.offerId ?: return false
        if (AppSettings.resolveStrategy(context, offerId) != AppSettings.RecoveryStrategy.FALLBACK) return false
        val offer = AppSettings.getFallbackTargets(context, offerId).firstNotNullOfOrNull { db.offerDao().getById(it) } ?: return false
        enqueueJob(
            ussdCode = AppSettings.resolveUssdTemplate(context, offer.id, offer.ussdTemplate).replace("{phone}", tx.msisdn ?: ""),
            receipt = receipt, msisdn = tx.msisdn, amountKes = (offer.priceCents / 100).toInt(), offerId = offer.id,
            offerName = offer.name, customerName = tx.customerName, rawMessage = tx.raw
        )
        return true
    }

    /** Cancels the job and the payment with the receipt, with its scheduled follow-ups. */
    suspend fun cancelJob(jobId: String?, receipt: String? = null, source: String = "Cancelled by worker") {
        val database = db
        // The job is cancelled even when no receipt is given. The transaction steps below need a
        // receipt.
        if (!jobId.isNullOrEmpty()) {
            jobQueueDao.cancelJob(jobId, System.currentTimeMillis())
            AppLogger.info("HttpServerService", "✓ Job $jobId cancelled", "NETWORK")
        }
        if (receipt.isNullOrEmpty()) return
        val repo = TransactionRepository(context)
        // An unknown receipt ends here, leaving both the transaction and its scheduled transactions
        // untouched.
        val txn = database.parsedMessageDao().getByReceipt(receipt) ?: return
        // The current retryCount is passed back unchanged, so cancelling does not count as a retry.
        repo.updateUssdStatus(txn.id, "CANCELLED", System.currentTimeMillis(), "CANCELLED_BY_USER", source, txn.retryCount, null, null)
        AppLogger.info("HttpServerService", "✓ Transaction ${txn.id} marked as CANCELLED", "NETWORK")

        // Also cancel any linked scheduled transactions for this transaction
        val cancelledCount = database.scheduledTransactionDao().cancelByLinkedTransactionId(txn.id)
        if (cancelledCount > 0) {
            AppLogger.info("HttpServerService", "✓ Cancelled $cancelledCount linked scheduled transaction(s) for transaction ${txn.id}", "NETWORK")
        }
    }

    // ==================== Maintenance ====================

    /** ASSIGNED jobs started more than [minutesThreshold] minutes ago go back to PENDING. */
    suspend fun resetStaleJobs(minutesThreshold: Int): Int =
        jobQueueDao.resetStaleAssignedJobs(System.currentTimeMillis() - minutesThreshold * 60_000L)

    /** Jobs of workers without a heartbeat for [thresholdMs] go back to PENDING. */
    suspend fun reassignStaleWorkerJobs(thresholdMs: Long): Int =
        jobQueueDao.resetJobsForStaleWorkers(System.currentTimeMillis() - thresholdMs)

    suspend fun expireStaleRetrying(cutoff: Long): Int = jobQueueDao.expireRetryingJobs(cutoff)

    suspend fun expireUnmatchedJobs(cutoff: Long): Int = jobQueueDao.expireUnmatchedJobs(cutoff)

    suspend fun purgeTerminalJobs(cutoff: Long): Int = jobQueueDao.purgeTerminalJobsOlderThan(cutoff)

    // ==================== Update marks and gates ====================

    suspend fun offersUpdatedAt(): Long =
        maxOf(db.offerDao().getMaxUpdatedAt() ?: 0L, OfferRepository.getLastChangedAt(context))

    suspend fun customersUpdatedAt(): Long = db.customerDao().getMaxLastSeen() ?: 0L

    fun settingsUpdatedAt(): Long = AppSettings.getSettingsUpdatedAt(context)

    suspend fun isProcessingPaused(): Boolean = AppSettings(context).processingPaused.first()

    suspend fun subscriptionStatus(): SubscriptionStatus = SubscriptionManager2.resolveStatus(context)
}
