package com.quabevel.bingwanext.server

import app.autoreply.TransactionRepository
import app.diagnostics.AppLogger
import app.orders.ChatReplyGenerator
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ui.CustomerNotifier

/**
 * Deferred work after a job-complete report: chat order update, worker stats,
 * commission flag, customer notification, originalWorkerId stamp and status push.
 */
internal suspend fun jobCompletionReport(
    service: HttpServerService,
    jobId: String,
    status: String,
    reason: String,
    receipt: String?,
    commission: Double,
    fallbackWorkerId: String?
) {
    try {
        val context = service.applicationContext

        // Check if this job is linked to a chat order and update status
        try {
            val chatReplyGenerator = ChatReplyGenerator(context)
            // A job is considered successful only if status is SUCCESS/COMPLETED
            val isSuccess = (status == "SUCCESS" || status == "COMPLETED")

            chatReplyGenerator.updateChatOrderForJob(
                jobId = jobId,
                success = isSuccess,
                transactionReceipt = reason,
                errorMessage = status
            )
        } catch (e: Exception) {
            AppLogger.warning("HttpServerService", "  Error checking chat order for job: ${e.message}", null, "NETWORK")
        }

        val database = DatabaseProvider.get(context)

        val job       = database.jobQueueDao().getJobById(jobId)
        // With no job row or no assignee, worker stats are skipped and fallbackWorkerId is used
        // later.
        val workerId  = job?.assignedTo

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

            if (commission > 0) {
                val repo = TransactionRepository(context)
                repo.setCommissionProcessed(txn.id, true)
                AppLogger.info("HttpServerService", "  ✓ Commission marked as processed (Value: $commission cents)", "NETWORK")
            }

            // Notify the customer about a successful job
            if (status == "SUCCESS" || status == "COMPLETED") {
                CustomerNotifier.notifyCustomer(context, txn.customerName, txn.msisdn)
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
                service.getCloudClient()?.pushTxStatus(effectiveOriginalWorkerId, receipt, txStatus, txn.offerName)
                service.getTcpDispatchServer()?.pushTxStatusToWorker(effectiveOriginalWorkerId, receipt, txStatus, txn.offerName)
            }
        }
    } catch (e: Exception) {
        // Any exception after the chat-order step ends the remaining steps. It is logged and not
        // rethrown.
        AppLogger.warning("HttpServerService", "  Error in deferred job-complete ops: ${e.message}", null, "NETWORK")
    }
}
