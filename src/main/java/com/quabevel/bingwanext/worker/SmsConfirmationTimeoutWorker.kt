/*
 * Marks a transaction as failed if it is still CONFIRMING when its SMS confirmation window runs
 * out. scheduleConfirmationTimeout enqueues one delayed unique job per transaction id, and
 * cancelConfirmation removes that job by the same name. When the job runs, doWork loads the row
 * and changes only a CONFIRMING one. It writes FAILED with a timeout error, then sends a failure
 * notification through AutoReplyManager, then removes the id from SmsConfirmationStore.
 */
package com.quabevel.bingwanext.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ussd.AutoReplyManager
import app.discovery.SmsConfirmationStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

class SmsConfirmationTimeoutWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val transactionId = inputData.getLong(KEY_TRANSACTION_ID, -1L)
        // A missing id can never succeed, so the job returns failure rather than retry.
        if (transactionId == -1L) return Result.failure()

        return try {
            withContext(Dispatchers.IO) {
                val dao = DatabaseProvider.get(applicationContext).parsedMessageDao()
                // A row that no longer exists ends the job as success, so it is not retried.
                val transaction = dao.getById(transactionId) ?: return@withContext Result.success()

                // Only transactions still waiting for an SMS confirmation time out
                if (transaction.status != "CONFIRMING") {
                    return@withContext Result.success()
                }

                val now = System.currentTimeMillis()
                // Keeps retryCount and finalUssdResponse and clears nextRetryAt.
                dao.updateUssdStatus(
                    id = transactionId,
                    status = "FAILED",
                    completedAt = now,
                    errorType = "TIMEOUT_AFTER_CONFIRM",
                    errorMessage = "No Safaricom SMS confirmation received within verification window",
                    retryCount = transaction.retryCount,
                    nextRetryAt = null,
                    finalUssdResponse = transaction.finalUssdResponse
                )

                AutoReplyManager(applicationContext).sendFailureNotification(
                    transaction,
                    "TIMEOUT_AFTER_CONFIRM",
                    "Transaction may have completed but we could not verify. Please check manually."
                )

                SmsConfirmationStore.removePending(applicationContext, transactionId)

                Result.success()
            }
        } catch (e: Exception) {
            // runAttemptCount starts at 0. An exception therefore retries on attempts 0 and 1 and
            // returns failure on the third. A retry repeats every step from the status check
            // onward.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }

    companion object {
        /**
         * The same key is written by scheduleConfirmationTimeout and read by doWork.
         */
        private const val KEY_TRANSACTION_ID = "transaction_id"

        fun scheduleConfirmationTimeout(context: Context, transactionId: Long, delayMs: Long) {
            val inputData = workDataOf(KEY_TRANSACTION_ID to transactionId)

            val work = OneTimeWorkRequestBuilder<SmsConfirmationTimeoutWorker>()
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag("sms_confirm_timeout")
                .addTag("sms_confirm_$transactionId")
                .build()

            // REPLACE cancels any pending job for this id and starts the delay again. For example,
            // scheduling 120000 ms and then scheduling again 60000 ms later makes the job fire
            // 120000 ms after the second call.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "sms_confirm_$transactionId",
                ExistingWorkPolicy.REPLACE,
                work
            )
        }

        fun cancelConfirmation(context: Context, transactionId: Long) {
            // This matches the unique name used in scheduling and only cancels the job. The
            // database row is left unchanged.
            WorkManager.getInstance(context).cancelUniqueWork("sms_confirm_$transactionId")
        }
    }
}
