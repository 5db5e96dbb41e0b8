/*
 * Runs scheduled transactions from a background WorkManager job and re-arms exact alarms for the
 * ones still to come. doWork reads the input data and picks one of three paths: a single
 * transaction by id, a backup pass that runs due rows and then re-arms future alarms, or a sweep
 * of every due row. Each transaction is first claimed through the DAO. It is then dispatched by
 * the stored app mode: queued as a server job, run locally and reported onward in worker mode, or
 * run locally through the USSD executor. Afterwards the row is either rescheduled for its next
 * occurrence or marked done, and the user is notified of the outcome.
 */
package com.quabevel.bingwanext.worker

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.settings.AppSettings
import app.diagnostics.AppLogger
import app.res.AppDrawables
import app.network.ApiClient
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.dao.ScheduledTransactionDao
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.UssdExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Worker for executing scheduled transactions.
 * 
 * This worker checks for and executes transactions
 * that have reached their scheduled execution time.
 */
class ScheduledTransactionWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    /**
     * Database handle and DAOs are built once per worker instance and shared by every execution
     * path in this run.
     */
    private val db = DatabaseProvider.get(context)
    private val scheduledDao = db.scheduledTransactionDao()
    private val parsedDao = db.parsedMessageDao()
    private val offerDao = db.offerDao()
    private val settings = AppSettings(context)
    
    companion object {
        // Channel and ID for the ongoing foreground notification; status notifications use a
        // separate channel so they can be dismissed independently.
        private const val CHANNEL_ID = "scheduled_tx_worker_channel"
        private const val NOTIFICATION_ID = 4004
    }

    /**
     * Builds the ongoing notification WorkManager needs to promote this job to a foreground
     * service, so a long USSD session is less likely to be cut off.
     */
    private fun createForegroundInfo(text: String): ForegroundInfo {
        // Channels exist only from API 26; re-creating an existing channel with the same ID is a
        // no-op, so calling this on every run is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Scheduled Transactions Worker",
                NotificationManager.IMPORTANCE_LOW
            )
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Scheduled Transaction")
            .setContentText(text)
            .setSmallIcon(AppDrawables.foregroundIcon)
            .setOngoing(true)
            .build()

        // From API 29 the foreground service type is passed explicitly; older versions take only
        // the ID and notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }
    
    /**
     * Always returns success once dispatch finishes, because per-transaction failures are recorded
     * in the database rather than surfaced as a worker failure; only an exception escaping
     * dispatch yields failure.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        try {
            // Promotion to foreground can throw, for example when the app may not start a
            // foreground service from the background; the work still runs, just without the
            // notification.
            try {
                setForeground(createForegroundInfo("Processing scheduled transaction..."))
            } catch (e: Exception) {
                val errMsg = e.message
                // Continue without the foreground service
            }

            val singleExecution = inputData.getBoolean("single_execution", false)
            val backupCheck = inputData.getBoolean("backup_check", false)
            val transactionId = inputData.getLong("transaction_id", -1L)

            // A single execution needs both the flag and a real id; with the flag but no id (-1)
            // the run falls through to the backup or sweep branch.
            if (singleExecution && transactionId != -1L) {
                executeTransaction(transactionId)
            } else if (backupCheck) {
                armScheduledAlarms()
            } else {
                executeDueTransactions()
            }
            
            Result.success()
        } catch (e: Exception) {
            Result.failure()
        }
    }
    
    /**
     * Supplies the same notification when WorkManager asks for foreground info itself, such as for
     * expedited work on older API levels.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo("Processing scheduled transaction...")
    }
    
    /**
     * Execute all due scheduled transactions.
     */
    private suspend fun executeDueTransactions() {
        // Rows whose scheduled time is at or before this snapshot are due; anything becoming due
        // later in the run waits for the next pass.
        val currentTime = System.currentTimeMillis()
        val dueTransactions = scheduledDao.getDueForExecution(currentTime)
        
        dueTransactions.size
        // Each transaction gets its own try block, so one throwing row does not stop the rest of
        // the sweep.
        dueTransactions.forEach { transaction ->
            try {
                executeTransaction(transaction.id)
            } catch (e: Exception) {
                transaction.id
            }
        }
    }

    /**
     * Run due transactions, then re-arm alarms for all future scheduled ones.
     */
    private suspend fun armScheduledAlarms() {
        // Due rows run first, so by the time alarms are re-armed only future-dated transactions
        // remain in the scheduled state.
        executeDueTransactions()

        // getActive exposes a Flow; first() takes one snapshot and stops collecting, so this pass
        // does not keep observing the table.
        scheduledDao.getActive().first().forEach { transaction ->
            if (transaction.status == "SCHEDULED" && transaction.scheduledAt > System.currentTimeMillis()) {
                scheduleAlarm(transaction.id, transaction.scheduledAt)
                transaction.id
            }
        }
    }
    
    /**
     * Execute a scheduled transaction.
     */
    private suspend fun executeTransaction(transactionId: Long) {
        // A missing row ends the call quietly, for example when the transaction was deleted after
        // its alarm was set.
        val transaction = scheduledDao.getById(transactionId) ?: return
        
        // Check if transaction can be executed
        if (transaction.status !in listOf("SCHEDULED", "PAUSED")) {
            transaction.status
            return
        }

        // The mode string decides the dispatch path below; any value other than WORKER or SERVER,
        // including the default, runs the USSD locally.
        val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE")
            ?: "STANDALONE"
        val isWorkerMode = appMode == "WORKER"
        val isServerMode = appMode == "SERVER"

        // Verify Accessibility Service is running before attempting
        if (!isServerMode && !AccessibilityController.isServiceRunning()) {
            // Check again after a short delay
            delay(3000)
            
            // A second check after three seconds gives the accessibility service time to
            // reconnect, for example just after the process was restarted by the alarm.
            if (!AccessibilityController.isServiceRunning()) {
                scheduledDao.markFailed(
                    transactionId = transactionId,
                    errorMessage = "Accessibility service is not running. Please restart the app or check battery optimization settings."
                )
                showNotification(
                    "Scheduled Transaction Failed",
                    "${transaction.offerName}: Accessibility service unavailable"
                )
                return
            }
        }
        
        // Mark as executing
        val updated = scheduledDao.markExecuting(transactionId)
        // markExecuting reports how many rows it changed; zero means the row was not moved to
        // executing here, so this run backs off instead of dialling the same transaction twice.
        if (updated == 0) {
            return
        }
        
        try {
            // Get the offer
            val offer = offerDao.getById(transaction.offerId)
            // A missing offer is thrown rather than returned, so it goes through the shared catch
            // below and the row is marked failed with a notification.
            if (offer == null) {
                throw Exception("Offer no longer exists")
            }
            
            val linkedTxId = if (isServerMode) {
                runServerJob(transaction)
            } else if (isWorkerMode) {
                runWorkerJob(transaction)
            } else {
                runLocalJob(transaction)
            }

            // Recurring rows that have not hit their stop condition go back to scheduled with a
            // new time; otherwise the row is closed as executed.
            if (transaction.isRecurring && !transaction.shouldStopRecurring()) {
                val nextExecutionTime = transaction.calculateNextExecutionTime()
                // The row is updated before the alarm is set, so if alarm scheduling throws, the
                // database already holds the next time for the backup pass to re-arm.
                scheduledDao.updateForNextExecution(
                    id = transactionId,
                    nextScheduledAt = nextExecutionTime,
                    lastExecutedAt = System.currentTimeMillis(),
                    linkedTxId = linkedTxId
                )
                // Re-arm the alarm for the next occurrence
                scheduleAlarm(transactionId, nextExecutionTime)
                AppLogger.info(
                    "ScheduledTxWorker",
                    "B8_WORKER scheduledId=$transactionId branch=recurring armedNext=true nextFireAt=$nextExecutionTime linkedTxId=${transaction.linkedTransactionId}",
                    "B8_RESCHEDULE"
                )
                showNotification(
                    "Scheduled Transaction Executed",
                    "${transaction.offerName} to ${transaction.phone} - Next: ${formatTime(nextExecutionTime)}"
                )
            } else {
                // Mark as executed (no more executions)
                scheduledDao.markExecuted(
                    id = transactionId,
                    status = "EXECUTED",
                    lastExecutedAt = System.currentTimeMillis(),
                    linkedTxId = linkedTxId
                )
                AppLogger.info(
                    "ScheduledTxWorker",
                    "B8_WORKER scheduledId=$transactionId branch=markExecuted armedNext=false linkedTxId=${transaction.linkedTransactionId} isRecurring=${transaction.isRecurring} (next-day re-arm is server-side)",
                    "B8_RESCHEDULE"
                )
                showNotification(
                    "Scheduled Transaction Completed",
                    "${transaction.offerName} to ${transaction.phone}"
                )
            }
            
        } catch (e: Exception) {
            // Any exception from dispatch or bookkeeping lands here, and the error message or a
            // generic fallback is stored on the row.
            scheduledDao.markFailed(
                transactionId = transactionId,
                errorMessage = e.message ?: "Unknown error"
            )
            
            showNotification(
                "Scheduled Transaction Failed",
                "${transaction.offerName} to ${transaction.phone}: ${e.message}"
            )
        }
    }
    
    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe; the pattern
     * shows abbreviated month, day, 12-hour time and AM/PM marker in the device locale.
     */
    private fun formatTime(timestamp: Long): String {
        val sdf = SimpleDateFormat("MMM d 'at' h:mm a", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    /**
     * In server mode the USSD is not dialled here; a job is enqueued for JobQueueManager to hand
     * out, carrying the resolved code with the phone number substituted.
     */
    private suspend fun runServerJob(transaction: ScheduledTransactionEntity): Long? {
        val jobQueueManager = JobQueueManager(db, context)
        val offer = offerDao.getById(transaction.offerId) ?: throw Exception("Offer not found")
        val ussdTemplate = AppSettings.resolveUssdTemplate(applicationContext, offer.id, offer.ussdTemplate)
        val ussdCode = ussdTemplate.replace("{phone}", transaction.phone)
        // Receipt, customer name and raw text come from the linked parsed message only when the
        // stored link is a positive id; otherwise those fields are null.
        val linkedParsedMessage = transaction.linkedTransactionId
            ?.takeIf { it > 0L }
            ?.let { parsedDao.getById(it) }
        
        // The price is stored in cents and divided by 100 for a whole-shilling amount, so 2500
        // cents becomes 25.
        jobQueueManager.enqueueJob(
            ussdCode = ussdCode,
            offerName = "Scheduled: ${transaction.offerName}",
            receipt = linkedParsedMessage?.receipt,
            msisdn = transaction.phone,
            amountKes = (transaction.offerPrice / 100).toInt(),
            offerId = transaction.offerId,
            customerName = linkedParsedMessage?.customerName,
            rawMessage = linkedParsedMessage?.raw
        )

        // The returned id becomes the transaction's new link; with no linked message the link is
        // null.
        return linkedParsedMessage?.id
    }

    /**
     * Creates a pending parsed-message record with a synthetic receipt, a "SCHED_" prefix followed
     * by the first eight characters of a random UUID, then runs the USSD against that record.
     */
    private suspend fun runLocalJob(transaction: ScheduledTransactionEntity): Long {
        val jobId = "SCHED_" + UUID.randomUUID().toString().take(8)
        val now = System.currentTimeMillis()
        
        val parsedMessage = ParsedMessageEntity(
            receipt = jobId,
            amountCents = transaction.offerPrice,
            msisdn = transaction.phone,
            raw = "Scheduled: ${transaction.offerName}",
            receivedAt = now,
            status = "PENDING",
            offerId = transaction.offerId,
            offerName = transaction.offerName
        )
        
        val insertedId = parsedDao.insert(parsedMessage)
        // The executor receives a copy carrying the database-assigned id so it can update the same
        // row it works on.
        val pm = parsedMessage.copy(id = insertedId)
        
        val ussdExecutor = UssdExecutor(context)
        ussdExecutor.execute(pm)
        
        // The inserted row id is returned so the scheduled transaction links to the record made
        // for this run.
        return insertedId
    }

    /**
     * Runs the USSD locally like runLocalJob, then reports the job onward: to the cloud through
     * WorkerService, or otherwise to the last known server over HTTP.
     */
    private suspend fun runWorkerJob(transaction: ScheduledTransactionEntity): Long {
        val jobId = "SCHED_" + UUID.randomUUID().toString().take(8)
        val now = System.currentTimeMillis()
        
        // Create local record for tracking
        val parsedMessage = ParsedMessageEntity(
            receipt = jobId,
            amountCents = transaction.offerPrice,
            msisdn = transaction.phone,
            raw = "Scheduled: ${transaction.offerName}",
            receivedAt = now,
            status = "PENDING",
            offerId = transaction.offerId,
            offerName = transaction.offerName
        )
        
        val insertedId = parsedDao.insert(parsedMessage)
        val pm = parsedMessage.copy(id = insertedId)
        
        // 1. Execute locally on Worker
        val ussdExecutor = UssdExecutor(context)
        ussdExecutor.execute(pm)
        
        // 2. Report to Cloud when in cloud fleet mode
        val sharedPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val connectionMode = sharedPrefs.getString("fleet_connection_mode", "offline")
        
        // In cloud mode the report goes through an intent to WorkerService with status SUCCESS and
        // the synthetic receipt as both job id and receipt; the HTTP fallback is skipped.
        if (connectionMode == "cloud") {
            // Use WorkerService to report the result
            val reportIntent = Intent(context, com.quabevel.bingwanext.worker.WorkerService::class.java).apply {
                action = "ACTION_REPORT_CLOUD_RESULT"
                putExtra("job_id", jobId)
                putExtra("status", "SUCCESS")
                putExtra("receipt", jobId)
            }
            
            try {
                // From API 26, starting a service while the app is in the background can throw
                // IllegalStateException; that is caught so a local run is not turned into a failed
                // transaction.
                context.startService(reportIntent)
            } catch (e: IllegalStateException) {
                // Ignore if the service cannot be started
                val errMsg = e.message
            }
            return insertedId
        }
        
        // 3. Fallback: Report back to the last known server directly
        val prefs = context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE)
        val serverIp = prefs.getString("last_server_ip", null)
        val port = 8080

        // Without a remembered server address nothing is reported, and the local record alone
        // tracks the run.
        if (!serverIp.isNullOrEmpty()) {
            val baseUrl = "http://$serverIp:$port"
            val offer = offerDao.getById(transaction.offerId)
            if (offer != null) {
                val ussdCode = AppSettings.resolveUssdTemplate(applicationContext, offer.id, offer.ussdTemplate)
                    .replace("{phone}", transaction.phone)
                
                val apiClient = ApiClient(context)
                // The job is posted with workerCompleted set, so the server is told it was already
                // run here; the callback ignores the outcome, so a failed report does not change
                // the scheduled row.
                apiClient.createJob(
                    baseUrl = baseUrl,
                    ussdCode = ussdCode,
                    msisdn = transaction.phone,
                    receipt = jobId, // Reuse jobId for tracking
                    amountCents = transaction.offerPrice,
                    offerId = transaction.offerId,
                    workerCompleted = true
                ) { success, response ->
                }
            }
        }
        
        return insertedId
    }

    /**
     * Sets an exact wake-up alarm that fires ScheduledTransactionAlarmReceiver with the
     * transaction id; setExactAndAllowWhileIdle lets it fire during Doze.
     */
    private fun scheduleAlarm(transactionId: Long, scheduledAt: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ScheduledTransactionAlarmReceiver::class.java).apply {
            action = "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION"
            putExtra("transaction_id", transactionId)
        }
        // Using the transaction id as the request code with FLAG_UPDATE_CURRENT makes re-arming
        // the same transaction update its existing PendingIntent, so the new time replaces the old
        // alarm rather than adding another.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            transactionId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            scheduledAt,
            pendingIntent
        )
    }
    
    /**
     * Show a notification to the user.
     */
    private fun showNotification(title: String, message: String) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "scheduled_transactions",
                "Scheduled Transactions",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Notifications for scheduled transaction executions"
            }
            notificationManager.createNotificationChannel(channel)
        }
        
        val notification = NotificationCompat.Builder(context, "scheduled_transactions")
            .setSmallIcon(AppDrawables.notificationIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        
        // The ID is the current time truncated to Int, so successive notifications usually get
        // different IDs and stack instead of replacing each other.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
