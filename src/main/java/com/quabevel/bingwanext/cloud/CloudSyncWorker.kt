package com.quabevel.bingwanext.cloud

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.cloud.SubscriptionNotifier

/**
 * The back-office sync: App schedules it every 15 minutes, AnomalyReporter runs it at once after
 * an error. One periodic sync pass, then today's error stats, the anomalies not yet uploaded and
 * the customer summaries (at most once a day, see [SubscriptionNotifier.syncCustomerSummaries]).
 * One notifier serves every run of the process, as it remembers the last metadata upload (an
 * unchanged device only refreshes `last_active_at`, so a pause set in the back office survives
 * until it is read back) and the time of the last hourly pass.
 */
class CloudSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    companion object {
        @Volatile
        private var notifier: SubscriptionNotifier? = null
    }

    override suspend fun doWork(): Result {
        val notifier = notifier?.takeIf { it.appContext() === applicationContext }
            ?: SubscriptionNotifier(applicationContext).also { notifier = it }
        notifier.runPeriodicSync()
        notifier.syncErrorStats()
        notifier.syncAnomalies()
        notifier.syncCustomerSummaries()
        return Result.success()
    }
}
