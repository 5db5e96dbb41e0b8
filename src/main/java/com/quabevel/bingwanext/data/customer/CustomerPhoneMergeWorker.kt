/*
 * Rewrites local customer rows so each phone is stored under its normalized key, merging duplicate
 * spellings and summing their totals. doWork walks customers in pages of 40, saving the last phone
 * of each committed page under "after_phone" so a stopped run resumes there. Pages are processed
 * only while MergeWindow reports open; when it closes, the job re-enqueues itself with REPLACE. A
 * "done" flag, set when a page comes back empty, stops both doWork and schedule.
 */
package com.quabevel.bingwanext.data.customer

import android.content.Context
import androidx.room.withTransaction
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.CustomerEntity
import phone.MergeWindow
import customer.phone.PhoneNormalizer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * One-time, charger-only merge of legacy local customer phone spellings.
 */
class CustomerPhoneMergeWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("customer_phone_merge", Context.MODE_PRIVATE)
        if (prefs.getBoolean("done", false)) return Result.success()
        // Outside the window the job re-enqueues with a fresh delay and reports success instead of
        // retrying.
        if (!MergeWindow.isOpen(System.currentTimeMillis())) { schedule(applicationContext, replace = true); return Result.success() }
        val db = DatabaseProvider.get(applicationContext)
        var cursor = prefs.getString("after_phone", "").orEmpty()
        var processed = 0
        while (MergeWindow.isOpen(System.currentTimeMillis())) {
            val batch = db.customerDao().localKeyPage(cursor, 40)
            // An empty page means every row has been handled; commit writes synchronously, so the
            // flag is saved before the job ends.
            if (batch.isEmpty()) { prefs.edit().putBoolean("done", true).remove("after_phone").commit(); return Result.success() }
            // The transaction makes each page's upserts and deletes land together or not at all.
            db.withTransaction {
                for (row in batch) {
                    val key = PhoneNormalizer.normalize(row.phone)
                    // When normalize returns null there is no key to look up, so the row is merged
                    // with nothing.
                    val existing = key?.let { db.customerDao().getByPhone(it) }
                    val merged = CustomerMerger.merge(
                        CustomerMerger.Row(row.phone, row.name, row.lastSeen, row.source),
                        existing?.let { CustomerMerger.Row(it.phone, it.name, it.lastSeen, it.source) },
                    )
                    // Totals are the legacy row's plus the existing row's, counted once when both are
                    // the same row.
                    val other = if (existing != null && existing.phone != row.phone) existing else null
                    // For example, a legacy row with 500 cents and 2 transactions merged into an
                    // existing row with 300 cents and 1 gives 800 cents and 3.
                    db.customerDao().upsert(CustomerEntity(merged.keep.phone, merged.keep.name, PhoneNormalizer.toLocalForm(merged.keep.phone), row.totalSpentCents + (other?.totalSpentCents ?: 0), row.transactionCount + (other?.transactionCount ?: 0), merged.keep.lastSeen, merged.keep.source))
                    // The losing spelling is removed only when it differs from the kept phone.
                    if (merged.deletePhone != merged.keep.phone) db.customerDao().deleteByPhone(merged.deletePhone)
                    processed++
                }
            }
            // The cursor advances only after the transaction commits, so a failure part-way
            // through a page processes that page again.
            cursor = batch.last().phone
            prefs.edit().putString("after_phone", cursor).commit()
            delay(200)
        }
        prefs.edit().putString("after_phone", cursor).commit()
        schedule(applicationContext, replace = true); return Result.success()
    }
    companion object {
        fun schedule(context: Context, replace: Boolean = false) {
            val mode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE") ?: "STANDALONE"
            // Nothing is enqueued in WORKER mode or once the merge is done.
            if (mode == "WORKER" || context.getSharedPreferences("customer_phone_merge", Context.MODE_PRIVATE).getBoolean("done", false)) return
            val request = OneTimeWorkRequestBuilder<CustomerPhoneMergeWorker>()
                .setConstraints(Constraints.Builder().setRequiresCharging(true).setRequiresBatteryNotLow(true).setRequiredNetworkType(NetworkType.NOT_REQUIRED).build())
                .setInitialDelay(MergeWindow.delayFrom(System.currentTimeMillis()), TimeUnit.MILLISECONDS).build()
            // KEEP leaves a pending request as it is, while REPLACE, used from doWork, swaps it
            // for one with the newly computed delay.
            WorkManager.getInstance(context).enqueueUniqueWork("customer_phone_merge", if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP, request)
        }
    }
}
