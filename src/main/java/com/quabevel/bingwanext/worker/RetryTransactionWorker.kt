/*
 * Delays a transaction's retry with WorkManager and then feeds the stored row back into the USSD
 * flow. enqueue schedules a one-time request with the transaction id in its input data, and
 * cancelRetry drops it by the same unique name. doWork runs only after the delay. It reloads the
 * row, moves it back to PENDING and passes the reloaded row to
 * AccessibilityController.onParsedMessage.
 */
package com.quabevel.bingwanext.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ussd.AccessibilityController
import java.util.concurrent.TimeUnit

/**
 * Runs a transaction again once its retry delay has passed: the row goes back to PENDING and to
 * the USSD queue. One retry per transaction is kept, as unique work "retry_<id>".
 */
class RetryTransactionWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val transactionId = inputData.getLong(KEY_TRANSACTION_ID, -1L)
        // Input without an id fails the work, because there is no row to look up.
        if (transactionId == -1L) return Result.failure()
        val dao = DatabaseProvider.get(applicationContext).parsedMessageDao()
        // A deleted row ends as success, so WorkManager does not run this work again.
        val transaction = dao.getById(transactionId) ?: return Result.success()
        // A row cancelled, finished or already back in the queue meanwhile is left alone.
        if (transaction.status != "RETRYING" && transaction.status != "PENDING") return Result.success()
        // Only the status changes to PENDING; the retry count, error fields and final response are
        // written back as they were read.
        dao.updateUssdStatus(transactionId, "PENDING", null, transaction.errorType, transaction.errorMessage,
            transaction.retryCount, null, transaction.finalUssdResponse)
        // The row is read again so the controller gets the PENDING state just written, not the
        // RETRYING copy loaded above.
        AccessibilityController.onParsedMessage(applicationContext, dao.getById(transactionId) ?: return Result.success())
        return Result.success()
    }

    companion object {
        private const val KEY_TRANSACTION_ID = "transaction_id"
        private const val KEY_ERROR_TYPE = "error_type"

        fun enqueue(context: Context, transactionId: Long, errorType: String? = null, delayMs: Long = 0L) {
            val request = OneTimeWorkRequestBuilder<RetryTransactionWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf(KEY_TRANSACTION_ID to transactionId, KEY_ERROR_TYPE to errorType))
                .addTag("retry_transaction")
                .build()
            // REPLACE cancels any retry still waiting for the same id, so the delay of the latest
            // call is the one that counts.
            WorkManager.getInstance(context).enqueueUniqueWork("retry_$transactionId", ExistingWorkPolicy.REPLACE, request)
        }

        /**
         * This cancels by the same unique name enqueue uses, so only this transaction's retry is
         * dropped, whether it is waiting or running.
         */
        fun cancelRetry(context: Context, transactionId: Long) {
            WorkManager.getInstance(context).cancelUniqueWork("retry_$transactionId")
        }
    }
}
