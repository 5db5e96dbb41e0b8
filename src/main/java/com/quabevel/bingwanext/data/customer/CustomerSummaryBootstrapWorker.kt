/*
 * Runs a forced customer summary sync once per install, inside the window that CustomerSyncWindow
 * defines, and records success under a "done" flag in private preferences. doWork and schedule
 * both stop early when app_mode is "WORKER" or the flag is set. If a run falls outside the window,
 * it re-enqueues itself with REPLACE and a new delay. A non-negative sync count sets the flag, and
 * a negative count or an exception asks WorkManager to retry. schedule enqueues under one unique
 * name, needs a network connection and does not run while battery or storage is low.
 */
package com.quabevel.bingwanext.data.customer

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.cloud.SubscriptionNotifier
import customer.CustomerSyncWindow
import java.util.concurrent.TimeUnit

class CustomerSummaryBootstrapWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("customer_summary_bootstrap", Context.MODE_PRIVATE)
        // Once the flag is set, no later run or schedule call does any sync work.
        if (prefs.getBoolean(K_DONE, false)) return Result.success()

        val mode = applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        if (mode == "WORKER") {
            // Setting the flag in WORKER mode makes every later schedule call return at its done
            // check as well as its mode check.
            prefs.edit().putBoolean(K_DONE, true).commit()
            return Result.success()
        }
        val now = System.currentTimeMillis()
        if (!CustomerSyncWindow.isInWindow(now)) {
            // This returns success rather than retry, so the next attempt waits for the computed
            // window delay instead of WorkManager's backoff.
            schedule(applicationContext, force = true)
            return Result.success()
        }
        return try {
            val count = SubscriptionNotifier(applicationContext).syncCustomerSummaries(force = true)
            // Only a negative count counts as failure. Zero synced summaries still marks the
            // bootstrap done.
            if (count >= 0) {
                prefs.edit().putBoolean(K_DONE, true).commit()
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }

    companion object {
        /**
         * This key lives in the "customer_summary_bootstrap" preferences, which doWork and
         * schedule both read.
         */
        private const val K_DONE = "done"

        fun schedule(context: Context, force: Boolean = false) {
            val mode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
            if (mode == "WORKER") return
            val prefs = context.getSharedPreferences("customer_summary_bootstrap", Context.MODE_PRIVATE)
            if (prefs.getBoolean(K_DONE, false)) return

            val delay = CustomerSyncWindow.delayMillis(System.currentTimeMillis())
            val request = OneTimeWorkRequestBuilder<CustomerSummaryBootstrapWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiresStorageNotLow(true)
                        .setRequiresBatteryNotLow(true)
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()
            // With KEEP, a request already queued under this name stays as it is, so repeated
            // calls do not push back its delay. With force, REPLACE swaps in the new request.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "customer_summary_bootstrap",
                if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                request
            )
        }
    }
}
