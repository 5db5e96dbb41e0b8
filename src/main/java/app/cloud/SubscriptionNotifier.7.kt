package app.cloud

import android.content.Context
import app.offer.window.OfferWindowValidator
import app.settings.AppSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SubscriptionNotifier(
    private val context: Context
) {
    private var attemptCount = 0
    private var settingsHash = 0
    private var lastSyncMillis = 0L
    private val database: AppDatabase by lazy { AppDatabase.getInstance(context) }

    companion object {
        // Writes the offer time window, or nulls when the window is not valid.
        fun putWindow(json: JSONObject, start: Int?, end: Int?) {
            val validWindow = OfferWindowValidator.hasWindow(start, end)
            // JSONObject.NULL keeps the keys present with explicit nulls. Putting a Kotlin null
            // would drop the key instead.
            json.put("window_start_minutes", if (validWindow) start else JSONObject.NULL)
            json.put("window_end_minutes", if (validWindow) end else JSONObject.NULL)
        }
    }

    // Gathers the app settings and uploads them unless they match the last synced snapshot.
    suspend fun syncSettings(): Unit = withContext(Dispatchers.IO) {
        // Returns before reading settings, so the remembered hash is untouched.
        if (!SupabaseClient.isConfigured()) return@withContext
        try {
            val androidId = DeviceInfoProvider.getAndroidId(context)
            val appSettings = AppSettings(context)
            val settings = org.json.JSONObject().apply {
                put("auto_reply_enabled", appSettings.autoReplyEnabled.first())
                put("retry_enabled", appSettings.retryEnabled.first())
                put("sms_intake_enabled", appSettings.smsIntakeEnabled.first())
                put("ussd_automation_enabled", appSettings.ussdAutomationEnabled.first())
                put("sms_confirmations_enabled", appSettings.smsConfirmationsEnabled.first())
                put("max_retry_count", appSettings.maxRetryCount.first())
                put("session_timeout_seconds", appSettings.sessionTimeoutSeconds.first())
                put("ussd_speed_delay_ms", appSettings.ussdSpeedDelayMs.first())
                put("retry_delay_preset", appSettings.retryDelayPreset.first())
                // Enum names are stored, so renaming a constant changes the uploaded value and
                // forces a re-sync.
                put("processing_mode", appSettings.processingMode.first())
                put("sim_selection", appSettings.simSelection.first())
                put("sim1_receive_payments", appSettings.sim1ReceivePayments.first())
                put("sim2_receive_payments", appSettings.sim2ReceivePayments.first())
                put("sim1_run_ussd", appSettings.sim1RunUssd.first())
                put("sim2_run_ussd", appSettings.sim2RunUssd.first())
                put("sim1_auto_reply", appSettings.sim1AutoReply.first())
                put("sim2_auto_reply", appSettings.sim2AutoReply.first())
                put("ussd_auto_switch_enabled", AppSettings.isUssdAutoSwitchEnabled(context))
                put("smart_keyword_recovery_enabled", AppSettings.isSmartKeywordRecoveryEnabled(context))
                put("auto_topup_enabled", AppSettings.isAutoTopupEnabled(context))
                put("auto_fallback_enabled", AppSettings.isAutoFallbackEnabled(context))
                put("unmatched_topup_enabled", AppSettings.isUnmatchedTopupEnabled(context))
                put("auto_reschedule_enabled", AppSettings.isAutoRescheduleEnabled(context))
            }
            val settingsState = settings.toString()
            val currentHash = settingsState.hashCode()
            // Skips the upload when the serialized settings match the last successfully stored
            // snapshot. The hash starts at 0, so the first call on each instance normally uploads.
            if (currentHash == settingsHash) return@withContext
            val values = JSONObject().apply {
                put("settings_state", settingsState)
                put("settings_synced_at", dateFormat.format(Date()))
            }
            val success = DeviceStore.updateDeviceFields(androidId, values)
            if (success) {
                // Recorded only after a successful update, so a failed upload is retried on the
                // next call even if nothing changed.
                settingsHash = currentHash
            }
        } catch (e: Exception) {
            // Errors are swallowed and the stored hash stays unchanged, so the next sync tries
            // again.
            e.message
        }
    }

    /**
     * With UTC, the XXX offset prints as "Z", e.g. "…T14:05:09.123Z".
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
}
