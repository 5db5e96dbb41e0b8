package com.quabevel.bingwanext.server

import app.autoreply.TransactionRepository
import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.DatabaseProvider

/**
 * Cancels the queued job and marks the transaction with the given receipt as cancelled.
 */
internal suspend fun cancelTransactionJob(
    service: HttpServerService,
    jobId: String?,
    receipt: String?,
    source: String
) {
    val context = service.applicationContext
    val database = DatabaseProvider.get(context)
    // The job is cancelled even when no receipt is given. The transaction steps below need a
    // receipt.
    if (!jobId.isNullOrEmpty()) {
        service.getJobQueueManager().cancelJob(jobId)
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
