/*
 * Decides whether a failed transaction gets another automatic attempt and, if so, queues a
 * RetryTransactionWorker after a delay. scheduleRetry first asks shouldRetry, then takes the delay
 * from the caller or from getRetryDelay, and only then enqueues the worker. shouldRetry applies
 * three checks in order: the retry count against the configured maximum, the master retry toggle,
 * and a per-error-type rule. Both the toggle and the per-type switches, as well as the delay
 * preset, are read fresh from the same "quabevel_settings_simple" shared preferences on every
 * call, so changes apply to the next decision.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.worker.RetryTransactionWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class RetryManager(private val context: Context) {

    private val logTag = "RetryManager"
    private val database: AppDatabase = DatabaseProvider.get(context)
    private val scope = CoroutineScope(Dispatchers.IO)

    // Falls back to 3 attempts when the setting cannot be read
    private fun getMaxRetryCount(): Int {
        return try {
            // Blocks the calling thread until the settings flow yields its first value.
            runBlocking { AppSettings(context).maxRetryCount.first() }.toInt()
        } catch (e: Exception) {
            3
        }
    }

    /**
     * The preset name falls back to "normal" when the key is absent, and
     * AppSettings.getRetryDelayMillis turns the preset plus attempt number into milliseconds.
     */
    fun getRetryDelay(attemptNumber: Int): Long {
        val prefs = context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
        val preset = prefs.getString("retry_delay_preset", "normal") ?: "normal"
        return AppSettings.getRetryDelayMillis(preset, attemptNumber)
    }

    fun scheduleRetry(
        transaction: ParsedMessageEntity,
        errorType: String,
        customDelayMs: Long? = null
    ) {
        // A refused retry returns silently, so the caller cannot tell that nothing was enqueued.
        if (!shouldRetry(errorType, transaction.retryCount)) {
            return
        }

        // The current retryCount is used as the attempt number, so a transaction with retryCount 0
        // gets getRetryDelay(0); a caller-supplied delay, even 0, overrides the preset entirely.
        val delay = customDelayMs ?: getRetryDelay(transaction.retryCount)

        RetryTransactionWorker.enqueue(
            context,
            transaction.id,
            errorType,
            delay
        )
    }

    fun shouldRetry(errorType: String?, currentRetryCount: Int): Boolean {
        // The count check runs before any per-type rule, so even types that map to true stop at
        // the maximum: with a maximum of 3 and a count of 3, the result is false.
        if (currentRetryCount >= getMaxRetryCount()) return false

        val prefs = context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
        val masterToggle = prefs.getBoolean("retry_enabled", true)

        // Only PRIVACY_CONSENT_REQUIRED bypasses the master switch; every other type, including
        // null, is refused when "retry_enabled" is false, which defaults to true.
        if (errorType != "PRIVACY_CONSENT_REQUIRED" && !masterToggle) return false

        // Matching is exact and case-sensitive. The first group is never retried, several groups
        // follow their own preference with their own default, a few types always retry, and any
        // unlisted code or null falls to false.
        return when (errorType) {
            "CANCELLED_BY_USER",
            "NO_USSD_MAPPING",
            "NO_SUBSCRIPTION",
            "EXCESSIVE_SQLS",
            "TEMPLATE_PARSE_ERROR",
            "RECOMMENDATION_FAILED",
            "NO_OFFER_MATCH",
            "NO_ACTIVE_OFFER",
            "SUBSCRIPTION_EXPIRED",
            "ACCESSIBILITY_SERVICE_UNAVAILABLE",
            "ACCESSIBILITY_START_FAILED",
            "FLOW_START_FAILED",
            "MENU_CHANGED",
            "SUBSCRIPTION_VALIDATION_STALE",
            "CANCELLED",
            "CANCELLED_REMOTE",
            "USSD_CODE_NULL",
            "DIAL_FAILED",
            "DIAL_EXCEPTION",
            "OKOA_JAHAZI_FAILURE",
            "TIMEOUT_AFTER_CONFIRM",
            "USSD_DIAL_BLOCKED",
            "SUBSCRIPTION_HOLD",
            "INSUFFICIENT_TOKENS" -> false

            "ALREADY_RECOMMENDED" -> prefs.getBoolean("retry_already_recommended", false)

            "NETWORK_ERROR", "CONNECTION_ERROR", "CONNECTION", "CONNECTION_PROBLEM" ->
                prefs.getBoolean("retry_connection", true)

            "INSUFFICIENT_AIRTIME", "INSUFFICIENT_BALANCE" ->
                prefs.getBoolean("retry_insufficient_airtime", false)

            "INVALID_PHONE", "INVALID_NUMBER" ->
                prefs.getBoolean("retry_invalid_number", false)

            "TIMEOUT", "SESSION_TIMEOUT", "USSD_TIMEOUT", "EXECUTION_ERROR", "STEP_TIMEOUT" ->
                prefs.getBoolean("retry_timeout", true)

            "UNKNOWN_RESULT" ->
                prefs.getBoolean("retry_unknown_result", false)

            "NO_FLOW_DEFINITION" ->
                prefs.getBoolean("retry_no_flow_definition", false)

            "SERVICE_DOWN", "SERVICE_UNAVAILABLE" ->
                prefs.getBoolean("retry_service_unavailable", true)
            "TRY_LATER", "TRY_AGAIN_LATER" ->
                prefs.getBoolean("retry_try_again_later", true)
            "APPLICATION_ERROR" ->
                prefs.getBoolean("retry_application_error", true)
            "MENU_CHANGED_SWITCHED" -> true
            "KEYWORD_RECOVERY" -> true
            "PRIVACY_CONSENT_REQUIRED" -> true

            else -> false
        }
    }
}
