/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications, in-app
 * notification records, background syncs and remote changes to device settings. onMessageReceived
 * sends data payloads to handleDataMessage. That method first asks NotificationRouter whether to
 * drop the message, then switches on the "type" field to pick a channel or an action. Display
 * calls go through showNotification, which first records the message with InAppNotificationStore
 * and then posts it. onCreate creates the three channels before any message can be posted.
 * onNewToken keeps the Firebase token stored locally, registered with the backend and subscribed
 * to the broadcast topic.
 */
package com.quabevel.bingwanext.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import app.autoreply.CacheNotifier
import com.quabevel.bingwanext.server.JobQueueManager
import app.autoreply.ShopSettingsStore
import app.cloud.FcmTokenSyncer
import app.cloud.SubscriptionNotifier
import app.res.AppDrawables
import app.settings.AppSettings
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.cloud.OnlineOrderPollerWorker
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging service.
 * Handles push notifications, data messages, and FCM token registration.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Creating the channels here, before any message is handled, means that on API 26 and above
     * every channelId passed to showNotification already exists when notify is called.
     */
    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    /**
     * Firebase calls this for notification-only messages only while the app is in the foreground.
     * Data messages reach it in either state, so the data branch handles most background traffic.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Data message
        if (remoteMessage.data.isNotEmpty()) {
            // A message with any data entries goes only through the data path. Its notification
            // block, if present, is ignored here.
            handleDataMessage(remoteMessage.data)
            return
        }

        // Notification message without a data payload
        remoteMessage.notification?.let {
            // A notification with both title and body null or blank is dropped. If only one is
            // present, the title falls back to "MyQuabevel" and the body falls back to an empty
            // string.
            if (!it.title.isNullOrBlank() || !it.body.isNullOrBlank()) {
                showNotification(
                    title = it.title ?: "MyQuabevel",
                    body = it.body ?: "",
                    notificationType = "general"
                )
            }
        }
    }

    /**
     * The token is written to preferences before the network calls. The upload and the topic
     * subscription run asynchronously, so a failure in either leaves the local copy in place.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        saveToken(token)
        uploadFcmToken(token)
        subscribeToAllUsersTopic()
    }

    // ============================================================================
    // DATA MESSAGE HANDLER
    // ============================================================================

    private fun handleDataMessage(data: Map<String, String>) {
        // Only type and title get defaults. A missing body becomes empty, and the other fields
        // stay null so showNotification can pass them on as absent extras.
        val type = data["type"] ?: "general"
        val title = data["title"] ?: "MyQuabevel"
        val body = data["body"] ?: ""
        val url = data["url"]
        val version = data["version"]
        val changeLog = data["changeLog"]
        val promotionId = data["promotionId"]

        if (!promotionId.isNullOrBlank()) {
        }

        // Check app mode — route notification based on current mode
        val mode = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: "STANDALONE"

        // The router gets the raw title, which may be null, not the "MyQuabevel" default. Only DROP
        // stops handling. Every other route result falls through to the type switch below. The
        // type switch's fallback branch posts to CHANNEL_UPDATES.
        val routeResult = NotificationRouter.route(type, mode, data["title"], body)
        // The mode read just above comes from the same "app_settings" preferences file that
        // saveToken writes to. It defaults to "STANDALONE" when the key has never been set.
        if (routeResult == NotificationRouter.NotificationRoute.DROP) {
            return
        }

        // Types are matched by exact, case-sensitive string. For example, "ONLINE_ORDER_PAID" and
        // "online_order_paid" take different branches, and the lowercase one ends in the fallback
        // display branch.
        when (type) {
            "alert" -> showNotification(
                title = title.ifBlank { "⚠️ Alert" },
                body = body,
                channelId = CHANNEL_SUBSCRIPTION,
                notificationType = type,
                url = url,
                version = version,
                changeLog = changeLog
            )

            "promotion" -> showNotification(
                title = "🎉 $title",
                body = body,
                channelId = CHANNEL_PROMOTIONS,
                notificationType = type,
                promoId = promotionId
            )

            "new_feature" -> showNotification(
                title = "🆕 $title",
                body = body,
                channelId = CHANNEL_UPDATES,
                notificationType = type
            )

            "silent_sync" -> {
                // A missing action means "refresh_all". An action that matches none of the checks
                // below launches the coroutine and does nothing.
                val action = data["action"] ?: "refresh_all"
                val timestamp = data["timestamp"]

                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val notifier = SubscriptionNotifier(applicationContext)
                        // "full_sync" runs the periodic sync alone and returns before the targeted
                        // refreshes. For example, "refresh_all" runs promotions, then plans, then
                        // config, while "refresh_plans" runs only syncSubscriptionPlans.
                        if (action == "full_sync") {
                            notifier.runPeriodicSync()
                            return@launch
                        }
                        if (action == "refresh_promotions" || action == "refresh_all") {
                            notifier.syncPromotions2()
                        }
                        if (action == "refresh_plans" || action == "refresh_all") {
                            notifier.syncSubscriptionPlans()
                        }
                        if (action == "refresh_config" || action == "refresh_all") {
                            notifier.syncAppConfig()
                            // The job queue is rescheduled only in the config branch, and only
                            // after syncAppConfig returns. A refresh that touches only promotions
                            // or plans leaves the schedule unchanged.
                            JobQueueManager.scheduleNext()
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            "low_tokens" -> showNotification(
                title = "⚠️ Low Token Balance",
                body = body.ifBlank { "You're running low on USSD tokens. Top up now!" },
                channelId = CHANNEL_SUBSCRIPTION,
                notificationType = type
            )

            "subscription_expiring" -> showNotification(
                title = "⚠️ Subscription Expiring Soon",
                body = body.ifBlank { "Your subscription expires soon. Renew now to avoid interruption." },
                channelId = CHANNEL_SUBSCRIPTION,
                notificationType = type
            )

            "command" -> {
                val action = data["action"] ?: ""
                val timestamp = data["timestamp"]
                handleCommand(action, data)
            }

            "fleet_shop_settings_updated" -> {
                // notifyChanged sits outside the try, so cache listeners are told about a change
                // even when fetching the remote shop settings throws.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        ShopSettingsStore.fetchRemoteSettings(applicationContext)
                    } catch (e: Exception) {
                    }
                    CacheNotifier.notifyChanged()
                }
            }

            "fleet_subscription" -> {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val notifier = SubscriptionNotifier(applicationContext)
                        // syncSubscriptions returns a count of active subscriptions, and that
                        // count decides whether the notice below is shown. An exception skips the
                        // notice.
                        val activeCount = notifier.syncSubscriptions()
                        // The activation notice is posted only when the claim activated at least
                        // one subscription. On a failed claim it is not posted at all.
                        if (activeCount > 0) {
                            showNotification(
                                title = "Subscription Activated",
                                body = body.ifBlank { "A new subscription has been added to this device." },
                                channelId = CHANNEL_SUBSCRIPTION,
                                notificationType = type
                            )
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            "ONLINE_ORDER_PAID" -> {
                // A paid order posts no notification here. It only starts the order poller right
                // away.
                OnlineOrderPollerWorker.runNow(applicationContext)
            }

            "ONLINE_ORDER_SETTLEMENT_FAILED" -> {
                // This branch reads the raw title again, so a blank pushed title falls back to the
                // payout text and not to "MyQuabevel".
                val amount = data["amount"]?.takeIf { it.isNotBlank() }
                val payoutTitle = data["title"]?.takeIf { it.isNotBlank() }
                    ?: "Online order payout failed"
                // For example, a blank body with amount "250" reads "The KES 250 payout for an
                // online order did not reach your M-Pesa...". With no amount the text reads "The
                // payout for...".
                showNotification(
                    title = payoutTitle,
                    body = body.ifBlank {
                        "The ${amount?.let { "KES $it " } ?: ""}payout for an online order did not reach your M-Pesa. " +
                            "Check the order before sending the bundle."
                    },
                    channelId = CHANNEL_SUBSCRIPTION,
                    notificationType = type
                )
            }

            else -> showNotification(title, body, type, url)
        }
    }

    // ============================================================================
    // COMMAND HANDLER (FCM → Device)
    private fun handleCommand(action: String, data: Map<String, String>) {
        // Commands run asynchronously on the IO dispatcher, so handleDataMessage returns before
        // they finish. An unknown action matches no branch and changes nothing.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (action) {
                    "set_power_mode" -> {
                        // A missing key or value ends the command silently. This branch and
                        // "update_config" both go through applySetting, whose description string
                        // is discarded here.
                        val key = data["key"] ?: return@launch
                        val value = data["value"] ?: return@launch
                        applySetting(AppSettings(applicationContext), key, value)
                    }

                    "force_sync" -> {
                        val notifier = SubscriptionNotifier(applicationContext)
                        notifier.runPeriodicSync()
                    }

                    "emergency_stop" -> {
                        // Two separate AppSettings instances are created. Full and partial
                        // auto-reply are both switched off, and any other automation setting is
                        // left as it is.
                        AppSettings(applicationContext).setAutoReplyEnabled(false)
                        AppSettings(applicationContext).setAutoReplyPartial(false)
                    }

                    "enable_feature" -> {
                        val feature = data["feature"] ?: return@launch
                        // Only these two feature names are acted on. Any other feature string is
                        // ignored. The pushed name "alternative_ussd_switch" maps to the smart
                        // keyword recovery setter.
                        when (feature) {
                            "ai_ussd_auto_switch" -> AppSettings.setUssdAutoSwitchEnabled(applicationContext, true)
                            "alternative_ussd_switch" -> AppSettings.setSmartKeywordRecoveryEnabled(applicationContext, true)
                        }
                    }

                    "disable_feature" -> {
                        val feature = data["feature"] ?: return@launch
                        when (feature) {
                            "ai_ussd_auto_switch" -> AppSettings.setUssdAutoSwitchEnabled(applicationContext, false)
                            "alternative_ussd_switch" -> AppSettings.setSmartKeywordRecoveryEnabled(applicationContext, false)
                        }
                    }

                    "update_config" -> {
                        val key = data["key"] ?: return@launch
                        val value = data["value"] ?: return@launch
                        applySetting(AppSettings(applicationContext), key, value)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Applies a remotely pushed setting and returns a short description of the change.
     * Enabling a per-SIM USSD or auto-reply option disables the same option on the other SIM.
     */
    private suspend fun applySetting(settings: AppSettings, key: String, value: String): String {
        val context = applicationContext
        // Some keys write through the settings instance and others through static AppSettings
        // setters taking the context. Parsing is strict: toInt throws NumberFormatException on
        // non-integers, valueOf throws IllegalArgumentException on unknown enum names, and an
        // unknown key throws. handleCommand's catch absorbs all of these.
        return when (key) {
            "auto_topup_enabled" -> {
                // Kotlin's toBoolean is true only for "true" in any letter case. "1", "yes" or an
                // empty string all count as false, so a malformed value turns the option off.
                val enabled = value.toBoolean()
                AppSettings.setAutoTopupEnabled(context, enabled)
                "Auto top-up ${if (enabled) "enabled" else "disabled"}"
            }
            "sim2_run_ussd" -> {
                val enabled = value.toBoolean()
                settings.setSim2RunUssd(enabled)
                // Disabling one SIM leaves the other as it was. For example,
                // "sim2_run_ussd"="true" yields "SIM2 run USSD = true (SIM1 disabled)", while
                // "false" yields "SIM2 run USSD = false" and SIM1 is untouched.
                if (enabled) {
                    settings.setSim1RunUssd(false)
                }
                "SIM2 run USSD = $enabled${if (enabled) " (SIM1 disabled)" else ""}"
            }
            "sim1_receive_payments" -> {
                settings.setSim1ReceivePayments(value.toBoolean())
                "SIM1 receive payments = ${value.toBoolean()}"
            }
            "sim1_run_ussd" -> {
                val enabled = value.toBoolean()
                settings.setSim1RunUssd(enabled)
                if (enabled) {
                    settings.setSim2RunUssd(false)
                }
                "SIM1 run USSD = $enabled${if (enabled) " (SIM2 disabled)" else ""}"
            }
            "retry_enabled" -> {
                settings.setRetryEnabled(value.toBoolean())
                "Retry ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "auto_fallback_enabled" -> {
                val enabled = value.toBoolean()
                AppSettings.setAutoFallbackEnabled(context, enabled)
                "Auto Fallback ${if (enabled) "enabled" else "disabled"}"
            }
            "sms_confirmations_enabled" -> {
                settings.setSmsConfirmationsEnabled(value.toBoolean())
                "SMS confirmations ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "sim_selection" -> {
                // The value is uppercased before lookup, so a lowercase name pushed from the
                // server matches an enum constant of the same letters.
                settings.setSimSelection(AppSettings.SimSelection.valueOf(value.uppercase()))
                "SIM selection = $value"
            }
            "unmatched_topup_enabled" -> {
                AppSettings.setUnmatchedTopupEnabled(context, value.toBoolean())
                "Unmatched top-up ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "verbose_logs_enabled" -> {
                settings.setVerboseLogsEnabled(value.toBoolean())
                "Verbose logs ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "auto_reply_enabled" -> {
                settings.setAutoReplyEnabled(value.toBoolean())
                "Auto-reply ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "ussd_auto_switch_enabled" -> {
                AppSettings.setUssdAutoSwitchEnabled(context, value.toBoolean())
                "AI USSD Auto Switch ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "sms_intake_enabled" -> {
                settings.setSmsIntakeEnabled(value.toBoolean())
                "SMS intake ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "auto_reschedule_enabled" -> {
                val enabled = value.toBoolean()
                AppSettings.setAutoRescheduleEnabled(context, enabled)
                "Auto-Reschedule ${if (enabled) "enabled" else "disabled"}"
            }
            "ussd_speed_delay_ms" -> {
                // The number is stored exactly as parsed. No range is checked here.
                settings.setUssdSpeedDelayMs(value.toInt())
                "USSD speed delay = ${value}ms"
            }
            "ussd_automation_enabled" -> {
                settings.setUssdAutomationEnabled(value.toBoolean())
                "USSD automation ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "auto_reply_partial" -> {
                settings.setAutoReplyPartial(value.toBoolean())
                "Partial auto-reply ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "sim1_auto_reply" -> {
                val enabled = value.toBoolean()
                settings.setSim1AutoReply(enabled)
                if (enabled) {
                    settings.setSim2AutoReply(false)
                }
                "SIM1 auto-reply = $enabled${if (enabled) " (SIM2 disabled)" else ""}"
            }
            "max_retry_count" -> {
                settings.setMaxRetryCount(value.toInt())
                "Max retry count = $value"
            }
            "sim2_auto_reply" -> {
                val enabled = value.toBoolean()
                settings.setSim2AutoReply(enabled)
                if (enabled) {
                    settings.setSim1AutoReply(false)
                }
                "SIM2 auto-reply = $enabled${if (enabled) " (SIM1 disabled)" else ""}"
            }
            "smart_keyword_recovery_enabled" -> {
                AppSettings.setSmartKeywordRecoveryEnabled(context, value.toBoolean())
                "Alternative USSD Switch ${if (value.toBoolean()) "enabled" else "disabled"}"
            }
            "retry_delay_preset" -> {
                settings.setRetryDelayPreset(value)
                "Retry delay preset = $value"
            }
            "session_timeout_seconds" -> {
                settings.setSessionTimeoutSeconds(value.toInt())
                "Session timeout = ${value}s"
            }
            "sim2_receive_payments" -> {
                settings.setSim2ReceivePayments(value.toBoolean())
                "SIM2 receive payments = ${value.toBoolean()}"
            }
            "processing_mode" -> {
                settings.setProcessingMode(AppSettings.ProcessingMode.valueOf(value.uppercase()))
                "Processing mode = $value"
            }
            else -> throw IllegalArgumentException("Unknown setting key: $key")
        }
    }

    // ============================================================================
    // NOTIFICATION DISPLAY
    // ============================================================================

    private fun showNotification(
        title: String,
        body: String,
        notificationType: String,
        url: String? = null,
        version: String? = null,
        changeLog: String? = null,
        promoId: String? = null,
        channelId: String = CHANNEL_UPDATES
    ) {
        // The in-app record is saved before the system notification is built, so it exists even
        // when the user has disabled the channel.
        saveNotification(title, body, notificationType, url, version, changeLog, promoId)

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("notification_type", notificationType)
            putExtra("notification_url", url)
            putExtra("version", version)
            putExtra("changelog", changeLog)
            putExtra("promotion_id", promoId)
        }

        // The request code is the promotion id's hash, or the truncated clock when there is no
        // promotion. With FLAG_UPDATE_CURRENT, two notifications for the same promotion share one
        // PendingIntent, and the later extras replace the earlier ones. FLAG_IMMUTABLE is required
        // for PendingIntents on Android 12 and above.
        val pendingIntent = PendingIntent.getActivity(
            this,
            promoId?.hashCode() ?: System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // On API 26 and above the channel's importance sets the alert level. PRIORITY_HIGH only
        // takes effect on older versions, where NotificationCompat ignores the channel id.
        val notification = NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSmallIcon(AppDrawables.notificationIcon)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The id comes from the clock truncated to Int, taken modulo 1000 and offset by 5000. For
        // example, a truncated value of 123456789 gives 789 + 5000 = 5789. For non-negative values
        // ids fall in 5000..5999, and a later notification with the same id replaces the earlier
        // one.
        manager.notify(System.currentTimeMillis().toInt() % 1000 + 5000, notification)
    }

    private fun saveNotification(
        title: String,
        body: String,
        type: String,
        url: String? = null,
        version: String? = null,
        changeLog: String? = null,
        promoId: String? = null
    ) {
        // Any failure to store the record is absorbed, so showNotification still posts the system
        // notification.
        try {
            InAppNotificationStore.addNotification(
                applicationContext,
                InAppNotificationStore.InAppNotification(
                    id = "${System.currentTimeMillis()}_$type",
                    title = title,
                    message = body,
                    type = type,
                    url = url,
                    version = version,
                    changeLog = changeLog,
                    promotionId = promoId
                )
            )
        } catch (e: Exception) {}
    }

    // ============================================================================
    // NOTIFICATION CHANNELS
    // ============================================================================

    private fun createChannels() {
        // Channels exist only from API 26. Below that nothing is created and the channel ids
        // passed to the builder have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Only this channel is high importance with vibration. Updates use default importance
            // and promotions low, so promotion pushes arrive with the least interruption.
            val subscriptionChannel = NotificationChannel(
                CHANNEL_SUBSCRIPTION,
                "Subscription Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Important subscription and token alerts"
                enableVibration(true)
            }

            val updatesChannel = NotificationChannel(
                CHANNEL_UPDATES,
                "App Updates",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "New features and app updates"
            }

            val promotionsChannel = NotificationChannel(
                CHANNEL_PROMOTIONS,
                "Promotions & Offers",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Special offers and promotions"
            }

            // Creating channels that already exist does not reset importance or other settings the
            // user has changed, so running this on every service start keeps those choices.
            manager.createNotificationChannels(
                listOf(subscriptionChannel, updatesChannel, promotionsChannel)
            )
        }
    }

    // ============================================================================
    // FCM TOKEN MANAGEMENT
    // ============================================================================

    private fun saveToken(token: String) {
        // The token is kept under "fcm_token" in "app_settings". Each new token overwrites the
        // previous one.
        getSharedPreferences("app_settings", MODE_PRIVATE)
            .edit().putString("fcm_token", token).apply()
    }

    private fun subscribeToAllUsersTopic() {
        // The subscription is asynchronous. Both listeners take no action, so the outcome is
        // neither recorded nor retried here.
        FirebaseMessaging.getInstance().subscribeToTopic("all_users")
            .addOnSuccessListener { }
            .addOnFailureListener { }
    }

    /**
     * Registers the FCM token with the backend.
     */
    private fun uploadFcmToken(token: String) {
        // The upload runs on the IO dispatcher, apart from the service's message thread. Any
        // exception is absorbed, and the stored token from saveToken stays in place.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val notifier = SubscriptionNotifier(applicationContext)
                FcmTokenSyncer.sync(token, notifier)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * These ids are shared by createChannels and every showNotification call. Changing one creates
     * a new channel on API 26 and above, and the old channel keeps its user settings.
     */
    companion object {
        const val CHANNEL_SUBSCRIPTION = "quabevel_subscription"
        const val CHANNEL_UPDATES = "quabevel_updates"
        const val CHANNEL_PROMOTIONS = "quabevel_promotions"
    }
}
