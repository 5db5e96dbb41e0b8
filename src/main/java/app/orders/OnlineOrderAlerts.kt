package app.orders

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.diagnostics.AppLogger
import app.res.AppDrawables
import java.util.concurrent.ConcurrentHashMap

/**
 * Alerts when an online (paid) order can't be sent because no worker
 * is available for it — either none is online, or none sells the offer.
 *
 * Notifications are throttled per (reason, offer):
 * the same alert fires at most once every ten minutes.
 */
object OnlineOrderAlerts {

    enum class WaitReason {
        /** No worker sells the purchased offer. */
        NO_WORKER_SELLS_OFFER,
        /** No worker is online. */
        NO_WORKER_ONLINE
    }

    private const val CHANNEL_ID = "online_order_alerts"
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private const val REALERT_INTERVAL_MS = 10 * 60 * 1000L
    /**
     * Keyed by "reason|offer". Entries are only overwritten, never removed.
     */
    private val lastAlertTimes = ConcurrentHashMap<String, Long>()

    /**
     * Logs + (best effort) notifies that an online order is queued waiting for a worker.
     */
    fun notifyWaitingOrder(
        context: Context,
        reason: WaitReason,
        offerName: String,
        cents: Long
    ) {
        // Logged on every call before throttling, so each waiting order leaves a record even when
        // the notification is skipped.
        AppLogger.warn(
            "OnlineOrderAlerts",
            "ONLINE_ORDER_WAITING reason=$reason offer=$offerName — order stays queued",
            null,
            "JOB"
        )

        val key = "$reason|$offerName"
        val now = System.currentTimeMillis()
        val last = lastAlertTimes[key]
        if (last != null && now - last < REALERT_INTERVAL_MS) return
        // The time is recorded before notifying. A failed notify still suppresses repeats for ten
        // minutes.
        lastAlertTimes[key] = now

        // Integer division drops the remainder, so 12,599 cents shows as KES 125.
        val shillings = cents / 100
        val (title, message) = when (reason) {
            WaitReason.NO_WORKER_SELLS_OFFER ->
                "Online order waiting for a worker" to
                    "$offerName (KES $shillings) is paid and queued, but no worker is set up to sell it. " +
                    "Assign the offer or amount to a worker and it will be sent."
            WaitReason.NO_WORKER_ONLINE ->
                "Online order waiting — no worker online" to
                    "$offerName (KES $shillings) is paid and queued. It will be sent as soon as a worker connects."
        }

        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26. Creating the same channel again on
            // later calls is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "Online order alerts",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                )
            }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(AppDrawables.notificationIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            NotificationManagerCompat.from(context)
                .notify(3100 + (key.hashCode() and 0x3F), notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted — the log line above still records it.
            AppLogger.warn("OnlineOrderAlerts", "Notification permission missing — alert logged only", null, "JOB")
        } catch (e: Exception) {
            // Other failures are logged and not rethrown, so showing the alert stays best effort.
            AppLogger.warn("OnlineOrderAlerts", "Could not show waiting alert: ${e.message}", null, "JOB")
        }
    }

    /** Human-readable wait reason. */
    fun describeWaitReason(reason: WaitReason, offerName: String): String = when (reason) {
        WaitReason.NO_WORKER_SELLS_OFFER -> "Waiting for a worker that sells $offerName"
        WaitReason.NO_WORKER_ONLINE -> "Waiting for a worker to come online"
    }
}
