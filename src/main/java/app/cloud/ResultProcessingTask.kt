package app.cloud

import app.autoreply.TransactionRepository
import app.diagnostics.AppLogger
import app.jobs.JobResult
import app.jobs.StringUtils
import app.orders.ChatReplyGenerator
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ui.TransactionSuccessHandler
import org.json.JSONObject

/**
 * Applies one worker's job result to local records in a fixed order: outcome, orphan cleanup, chat
 * reply, message status, mirrors, worker stats, commission, then a corrected ACK. Any uncaught
 * exception skips every later step and is only logged.
 */
internal suspend fun CloudDispatchClient.processResultTask(
    job: JobResult,
    receipt: String?,
    jobId: String,
    status: String?,
    errorType: String?,
    extra: String?,
    offerId: Long?,
    workerId: String,
    commission: Double,
    ussdResponse: String?
) {
    try {
        val dao = DatabaseProvider.get(context)
        var finalJob = job

        // Determine if this is a worker-local job (server has no record in its DB)
        val serverJobRecord = if (!receipt.isNullOrEmpty()) dao.jobQueueDao().getJobById(jobId) else null
        // A receipt plus a non-server job id marks a worker-local job; serverJobRecord only feeds
        // the log line below.
        val isWorkerLocalJob = !receipt.isNullOrEmpty() && !StringUtils.isServerJobId(jobId)

        // A3: verbose auto-pilot gate diagnostic — trace the ALREADY_RECOMMENDED path
        AppLogger.info("CloudDispatchClient",
            "A3_GATE jobId=$jobId receipt=${receipt ?: "<none>"} serverJob=${if (serverJobRecord == null) "null" else "present(${serverJobRecord.status})"} isWorkerLocalJob=$isWorkerLocalJob inlineOutcome=$job status=$status errorType=$errorType",
            "A3_AUTOPILOT")

        // 1. Determine outcome via Auto-Pilot if needed
        if (finalJob == JobResult.WRITE_THROUGH && isWorkerLocalJob) {
            // Auto-pilot is tried only for a write-through, worker-local result that failed as
            // ALREADY_RECOMMENDED; receipt is non-empty here because isWorkerLocalJob requires it.
            if (status == "FAILED" && errorType == "ALREADY_RECOMMENDED") {
                AppLogger.info("CloudDispatchClient", "Job $jobId not in server DB — attempting auto-pilot via receipt $receipt", "NETWORK")
                if (jobQueueManager.attemptAutoPilot(context, receipt!!)) {
                    finalJob = JobResult.HANDLED_BY_AUTOPILOT
                }
            }
        }

        // 2. If this worker-local job still has a pending server record for the receipt, complete it
        if (isWorkerLocalJob && finalJob == JobResult.WRITE_THROUGH) {
            // Only records still RETRYING, ASSIGNED or PENDING are closed; any reported status
            // other than COMPLETED or SUCCESS closes them as FAILED.
            val orphaned = dao.jobQueueDao().getJobByReceipt(receipt!!)
            if (orphaned != null && listOf("RETRYING", "ASSIGNED", "PENDING").contains(orphaned.status)) {
                val targetStatus =
                    if (status == "COMPLETED" || status == "SUCCESS") "COMPLETED" else "FAILED"
                dao.jobQueueDao().completeJob(orphaned.id, targetStatus, System.currentTimeMillis())
                AppLogger.info(
                    "CloudDispatchClient",
                    "Cleaned up orphaned server job ${orphaned.id} (was ${orphaned.status} -> $targetStatus)",
                    "NETWORK"
                )
            }
        }

        // 3.6 Autonomous chat reply
        try {
            // Failures here are swallowed so a chat error never blocks the status and stats
            // updates.
            val chatGen = ChatReplyGenerator(context)
            chatGen.sendReply(
                derivedReceiptId = jobId,
                isSuccess = (status == "SUCCESS" || status == "COMPLETED"),
                responseMessage = extra,
                subStatus = status
            )
        } catch (e: Exception) { /* Chat reply failures are ignored */ }

        // Set offerId only if currently null
        if (offerId != null && !receipt.isNullOrEmpty()) {
            val msg = dao.parsedMessageDao().getByReceipt(receipt)
            if (msg != null && msg.offerId == null) {
                dao.parsedMessageDao().updateOfferId(msg.id, offerId)
            }
        }

        // 4. Update ParsedMessage status for inline-handled jobs
        if (finalJob.isHandledInline() && receipt != null) {
            // Decide target status based on result
            val targetStatus = if (status == "COMPLETED") "SUCCESS" else status
            val repo = TransactionRepository(context)
            val msg = dao.parsedMessageDao().getByReceipt(receipt)
            if (msg != null) {
                // commission is truncated to whole cents (12.9 becomes 12); zero falls back to the
                // offer's commissionCents, then to the message's own.
                val worker = workers[workerId]
                // Prefer commission reported by the worker, fall back to the offer's commission, then the message's own
                val commCents = commission.toLong().let { cents ->
                    if (cents != 0L) cents
                    else msg.offerId?.let { dao.offerDao().getById(it)?.commissionCents } ?: 0L
                }.let { cents -> if (cents == 0L) msg.commissionCents else cents }
                // Store COMPLETED as SUCCESS
                repo.updateUssdStatus(
                    msg.id,
                    targetStatus!!,
                    System.currentTimeMillis(),
                    errorType,
                    extra,
                    msg.retryCount,
                    null,
                    ussdResponse ?: msg.finalUssdResponse,
                    msg.priority,
                    commissionCents = commCents,
                    workerName = worker?.deviceName
                )
            }
        }

        // Propagation: update originalWorkerId on the parsed message record AND mirror
        // the authoritative status back to the originating worker.
        if (!receipt.isNullOrEmpty()) {
            try {
                val msgForSync = dao.parsedMessageDao().getByReceipt(receipt)
                if (msgForSync != null) {
                    if (msgForSync.originalWorkerId == null) {
                        dao.parsedMessageDao().updateOriginalWorkerId(msgForSync.id, workerId)
                        AppLogger.info("CloudDispatchClient", "Stamped originalWorkerId=$workerId on tx ${msgForSync.id} (receipt=$receipt) at report-time", "NETWORK")
                    }
                    // Mirror status back to the originating worker
                    val normalized = msgForSync.status ?: ""
                    // msgForSync is read before the stamp above, so a freshly stamped record falls
                    // back to the reporting worker and gets no cross-worker push.
                    val originWorker = msgForSync.originalWorkerId ?: workerId
                    if (normalized.isNotEmpty()) {
                        if (originWorker != workerId) {
                            pushTxStatusMirrorFor(originWorker, receipt, normalized, msgForSync.offerName)
                        }
                        // Also mirror to the reporting worker if status diverges from the submitted one
                        val storedStatus = normalized
                        // COMPLETED is normalized to SUCCESS first, so a stored SUCCESS against a
                        // reported COMPLETED is not treated as divergence.
                        val reportedStatus = if (status == "COMPLETED") "SUCCESS" else status
                        if (storedStatus != reportedStatus) {
                            pushTxStatusMirrorFor(workerId, receipt, normalized, msgForSync.offerName)
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.warning("CloudDispatchClient", "Cross-worker mirror push failed for receipt=$receipt: ${e.message}", tag = "NETWORK")
            }
        }

        // 5. Update worker stats (safely)
        // Guard: skip if the job is assigned to a different worker than the reporting one
        val jobForStats = dao.jobQueueDao().getJobById(jobId)
        val assignedWorker = jobForStats?.assignedTo
        // A job with no record or no assignee still counts toward the reporting worker's stats.
        if (assignedWorker != null && assignedWorker != workerId) {
            AppLogger.warning("CloudDispatchClient", "Skipping stats update: job $jobId assigned to $assignedWorker but result reported by $workerId", tag = "NETWORK")
        } else {
            val worker = dao.workerDao().getWorkerById(workerId)
            if (worker != null) {
                // Every report adds one to totalProcessed; statuses other than SUCCESS, COMPLETED
                // or FAILED add to neither counter.
                val newSuccess = worker.successCount + if (status == "SUCCESS" || status == "COMPLETED") 1 else 0
                val newFailure = worker.failureCount + if (status == "FAILED") 1 else 0
                dao.workerDao().updateWorkerStats(
                    workerId,
                    worker.totalProcessed + 1,
                    newSuccess,
                    newFailure
                )
            }
        }

        // 6. Mark commission as processed
        val resultMsg =
            if (receipt != null) dao.parsedMessageDao().getByReceipt(receipt) else null
        if (resultMsg != null) {
            // Keyed on the reported commission only, so a result that relied on the fallback cents
            // is not marked processed.
            if (commission > 0) {
                TransactionRepository(context).setCommissionProcessed(resultMsg.id, true)
            }

            if (status == "SUCCESS" || status == "COMPLETED") {
                TransactionSuccessHandler.handleSuccess(context, resultMsg.customerName, resultMsg.msisdn)
            }
        }

        // Ghost-Ack: send a corrected ACK so the worker knows the resolved final status.
        val finalMsg = if (receipt != null) dao.parsedMessageDao().getByReceipt(receipt) else null
        // Re-read so the ACK reflects the updates above. The raw reported status is compared here,
        // so COMPLETED stored as SUCCESS still triggers a corrected ACK.
        val finalStatus = finalMsg?.status
        // Only send corrected ACK if the stored status differs from what the worker reported
        if (finalStatus != null && finalStatus != status) {
            val correctedAck = JSONObject().apply {
                put("type", "ack")
                put("job_id", jobId)
                put("final_status", finalStatus)
                put("receipt", receipt)
                put("success", true)
                put("corrected", true)
            }
            sendToWorker(workerId, correctedAck)
        }

        // Cleanup: evict entries older than 1s
        val nowCleanup = System.currentTimeMillis()
        // Keeps only entries completed within the last 1000 ms.
        recentlyCompleted.entries.removeIf { (_, completedAt) -> completedAt < nowCleanup - 1000 }

    } catch (e: Exception) {
        AppLogger.error("CloudDispatchClient", "Background result processing failed for job $jobId: ${e.message}", e, tag = "NETWORK")
    }
}
