/*
 * Runs a foreground service that keeps the app alive and shows an ongoing notification with live
 * counts of pending and processing parsed messages. onCreate creates the notification channel,
 * enters the foreground with zero counts and starts collecting both counts from the database.
 * onStartCommand enters the foreground again on every start intent and handles the stop action.
 * The coroutine scope is cancelled in onDestroy, which ends the collection. Callers start the
 * service through the companion's start method.
 */
package com.quabevel.bingwanext.sms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.res.AppDrawables
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.data.local.DatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class SmsProcessingService : Service() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope; cancelling
     * the scope in onDestroy stops the count collection.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Assigned only in createNotificationChannel on Android O and later; below O it stays null,
     * and the notify call in startObservingCounts is skipped.
     */
    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it on Android O
        // and later.
        createNotificationChannel()
        try {
            // From Android 14 a foreground service type must be passed; this service declares the
            // special-use type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIFICATION_ID,
                    buildNotification(0, 0),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(0, 0))
            }
        } catch (e: Exception) {
            // The service keeps running even if it cannot enter the foreground
            App.logException(e, "start_foreground_on_create")
        }
        startObservingCounts()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service launched with startForegroundService must call startForeground soon after, and
        // onCreate runs only once. Repeating the call here covers every later start intent as
        // well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(
                        NOTIFICATION_ID,
                        buildNotification(0, 0),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    )
                } else {
                    startForeground(NOTIFICATION_ID, buildNotification(0, 0))
                }
            } catch (e: Exception) {
                // The service keeps running even if it cannot enter the foreground
                App.logException(e, "start_foreground_on_start_command")
            }
        }
        // The START action needs no extra work here, since entering the foreground has already
        // happened above.
        when (intent?.action) {
            ACTION_START_SERVICE -> Unit
            ACTION_STOP_SERVICE -> stopSelf()
        }
        // START_STICKY makes the system recreate the service after it is killed, possibly with a
        // null intent, which matches neither action.
        return START_STICKY
    }

    private fun startObservingCounts() {
        val dao = DatabaseProvider.get(applicationContext).parsedMessageDao()
        scope.launch {
            // combine emits once both flows have produced a value and again whenever either one
            // changes. Notifying with the same ID replaces the foreground notification rather than
            // adding a new one.
            combine(
                dao.observePendingCount(),
                dao.observeProcessingCount()
            ) { pendingCount, processingCount ->
                pendingCount to processingCount
            }.collect { (pendingCount, processingCount) ->
                val notification = buildNotification(pendingCount, processingCount)
                notificationManager?.notify(NOTIFICATION_ID, notification)
            }
        }
    }

    private fun buildNotification(pendingCount: Int, liveCount: Int): Notification {
        val notificationIntent = Intent(this, MainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for each rebuild;
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val statusText = buildStatusText(pendingCount, liveCount)

        return NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setContentTitle("MyQuabevel")
            .setContentText(statusText)
            .setSmallIcon(AppDrawables.notificationIcon)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build()
    }

    /**
     * liveCount is the processing count. For example, (0, 0) gives "Ready - No pending
     * transactions", (3, 1) gives "Pending: 3 | Live: 1", and (2, 0) gives "Pending: 2 | Idle".
     */
    private fun buildStatusText(pendingCount: Int, liveCount: Int): String {
        when {
            pendingCount == 0 && liveCount == 0 -> {
                return "Ready - No pending transactions"
            }
            liveCount > 0 -> {
                return "Pending: $pendingCount | Live: $liveCount"
            }
            else -> {
                return "Pending: $pendingCount | Idle"
            }
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                SERVICE_CHANNEL_ID,
                "MyQuabevel Transaction Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps MyQuabevel running and shows transaction status"
                setShowBadge(false)
            }
            // The manager is stored so the count observer can post updates to the same
            // notification ID.
            notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager?.createNotificationChannel(serviceChannel)
        }
    }

    companion object {
        private const val SERVICE_CHANNEL_ID = "QuabevelTransactionServiceChannel"
        private const val NOTIFICATION_ID = 1
        const val ACTION_START_SERVICE = "com.quabevel.bingwanext.ACTION_START_SERVICE"
        const val ACTION_STOP_SERVICE = "com.quabevel.bingwanext.ACTION_STOP_SERVICE"

        /**
         * Uses startForegroundService from Android O onward. Failures, such as the system refusing
         * a start from the background, are logged rather than thrown to the caller.
         */
        fun start(context: Context) {
            val intent = Intent(context, SmsProcessingService::class.java).apply {
                action = ACTION_START_SERVICE
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                App.logException(e, "start_foreground_service")
            }
        }
    }
}
