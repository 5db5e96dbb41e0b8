/*
 * Turns two broadcast actions into one-time WorkManager jobs for ScheduledTransactionWorker, and
 * it only enqueues them. The execute action passes its transaction id along with a
 * single-execution flag. Boot completion enqueues a job flagged as a backup check instead.
 */
package com.quabevel.bingwanext.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

class ScheduledTransactionAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        
        when (action) {
            "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION" -> {
                val transactionId = intent.getLongExtra("transaction_id", -1L)
                // A value of -1 is the getLongExtra default here, so an intent that lacks the id
                // extra is dropped and no work is enqueued.
                if (transactionId != -1L) {
                    scheduleTransaction(context, transactionId)
                }
            }
            "android.intent.action.BOOT_COMPLETED" -> {
                // Schedule backup check
                scheduleBackupCheck(context)
            }
        }
    }

    private fun scheduleTransaction(context: Context, transactionId: Long) {
        val inputData = workDataOf(
            "transaction_id" to transactionId,
            "single_execution" to true
        )

        // The tag carries the id so that this transaction's work can be found by tag. This is a
        // plain enqueue, so two broadcasts for the same id produce two separate jobs.
        val workRequest = OneTimeWorkRequestBuilder<ScheduledTransactionWorker>()
            .setInputData(inputData)
            .addTag("scheduled_tx_$transactionId")
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }

    private fun scheduleBackupCheck(context: Context) {
        val inputData = workDataOf(
            "backup_check" to true
        )

        val workRequest = OneTimeWorkRequestBuilder<ScheduledTransactionWorker>()
            .setInputData(inputData)
            .addTag("scheduled_tx_backup")
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }
}
