package com.quabevel.bingwanext.ussd

import android.util.Log
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import kotlinx.coroutines.launch
import app.autoreply.TransactionRepository
import app.settings.AppSettings
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Handles boot-time cleanup of parsed messages and the rescheduling of offers whose attempt
 * failed.
 */
class UssdExecutor : UssdCallback {

    // ─── Maintenance ─────────────────────────────────────────────────────────

    fun startMaintenance() {
        // Reset stale PROCESSING messages
        scope.launch {
            // Each cleanup job catches its own errors, so a failure is only logged and the other
            // job still runs.
            try {
                val staleCount = parsedMessageDao.resetStaleProcessing()
                if (staleCount > 0) Log.d(tag, "Reset $staleCount stale PROCESSING messages to PENDING on boot")
            } catch (e: Exception) {
                Log.e(tag, "Failed to reset stale PROCESSING messages: ${e.message}")
            }
        }

        // Expire AWAITING_TOP_UP transactions older than the configured expiry window
        scope.launch {
            try {
                val expiryMs = AppSettings.getTopupExpiryMillis(context)
                // A 24-hour window (86,400,000 ms) gives a cutoff one day before now, which the
                // DAO uses to pick the rows to expire.
                val cutoff = System.currentTimeMillis() - expiryMs
                val expiredCount = parsedMessageDao.expireAwaitingTopUps(cutoff)
                if (expiredCount > 0) {
                    Log.d(tag, "Expired $expiredCount AWAITING_TOP_UP transactions past expiry window (${expiryMs}ms)")
                }
            } catch (e: Exception) {
                Log.e(tag, "Failed to expire awaiting top-up transactions: ${e.message}")
            }
        }
    }


    /**
     * Schedule a retry of an offer for the next scheduled time, or mark the
     * transaction as FAILED once the maximum number of reschedules is reached.
     *
     * @param tx The parsed message entity containing customer info
     * @param message The offer that failed and should be rescheduled
     * @param reason The reason for rescheduling, recorded with the status update
     * @return true if successfully scheduled, false otherwise
     */
    private suspend fun scheduleRetry(tx: ParsedMessageEntity, message: OfferEntity, reason: String): Boolean {
        try {
            val msisdn = tx.msisdn ?: ""
            // A null msisdn becomes an empty string, so both null and blank return false before
            // any counter or row is touched.
            if (msisdn.isNullOrBlank()) return false

            // Check reschedule count against the configured maximum days
            val currentRescheduleCount = AppSettings.getRescheduleCount(context, tx.id)
            val maxDays = AppSettings.getRescheduleMaxDays(context)

            // With maxDays = 3, stored counts 0, 1 and 2 each schedule a retry, and a count of 3
            // gives up, so there are at most maxDays retries. A maxDays of 0 fails on the first
            // call.
            if (currentRescheduleCount >= maxDays) {
                Log.d(tag, "Max reschedule attempts ($maxDays) exceeded for transaction ${tx.id}. Marking as FAILED.")
                notifier.sendOfferConfirmation(msisdn, message.name, tx.receipt ?: "N/A", currentRescheduleCount)
                // Clear the counter for this transaction since we're giving up
                AppSettings.clearRescheduleCount(context, tx.id)
                
                // Mark as FAILED instead of continuing to reschedule
                transactionRepository.updateUssdStatus(
                    id = tx.id,
                    status = "FAILED",
                    timestamp = System.currentTimeMillis(),
                    step = "ALREADY_RECOMMENDED",
                    message = "Max reschedule attempts exceeded ($maxDays days)",
                    reschedule_count = tx.retryCount,
                    null,
                    reason
                )
                // Giving up also returns false, the same result as a blank msisdn or a caught
                // exception.
                return false
            }

            // Get the next scheduled time from the app's settings
            val tomorrowMillis = AppSettings.nextScheduledTimeMillis(context)

            // Schedule the retry for an offer that was attempted but failed
            val scheduledTxEntity = ScheduledTransactionEntity(
                phone = msisdn,
                offerCode = message.id,
                offerName = message.name,
                offerPriceCents = message.priceCents,
                scheduledTimeMillis = tomorrowMillis,
                dateScheduledMillis = System.currentTimeMillis(),
                status = "SCHEDULED",
                parsedMessageId = tx.id,
                rescheduleCount = currentRescheduleCount + 1
            )

            // The id returned by the insert is the one passed to scheduleAlarm below.
            val id = database.scheduledTransactionDao().insert(scheduledTxEntity)

            // Update reschedule count in AppSettings
            AppSettings.incrementRescheduleCount(context, tx.id)

            // Format the scheduled time for notification with date
            val calendar = Calendar.getInstance()
            // Calendar uses the device's default time zone, so the notified time is local time.
            calendar.timeInMillis = tomorrowMillis
            // Locale.US keeps the month names and AM/PM text the same whatever the device
            // language.
            val timeFormat = SimpleDateFormat("h:mm a", Locale.US)
            val dateFormat = SimpleDateFormat("MMM d", Locale.US)
            val timeStr = timeFormat.format(calendar.time)
            val dateStr = dateFormat.format(calendar.time)
            val timeWithDate = "$timeStr on $dateStr"
            val receiptNum = tx.receipt ?: "N/A"

            // Notify that the offer has been rescheduled
            notifier.sendRescheduleNotification(msisdn, message.name, receiptNum, timeWithDate)
            
            // Record as RESCHEDULED in transactions table
            transactionRepository.updateUssdStatus(
                id = tx.id,
                status = "RESCHEDULED",
                timestamp = System.currentTimeMillis(),
                step = "ALREADY_RECOMMENDED",
                message = "Auto-rescheduled for $timeWithDate",
                reschedule_count = tx.retryCount,
                null,
                reason
            )

            // Immediately schedule the Alarm for the new ScheduledTransaction
            scheduleAlarm(id, tomorrowMillis)

            Log.d(tag, "Scheduled retry for tx ${tx.id}")

            return true
        } catch (e: Exception) {
            // Any exception in the steps above ends here with false, and the exception message is
            // not logged.
            Log.e(tag, "Failed to schedule retry for tx ${tx.id}")
            return false
        }
    }

}
