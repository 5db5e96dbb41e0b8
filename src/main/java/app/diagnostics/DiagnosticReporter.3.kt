package app.diagnostics

import android.content.Context
import app.settings.AppSettings
import kotlinx.coroutines.flow.first
import java.text.SimpleDateFormat
import java.util.Locale

class DiagnosticReporter(private val context: Context) {

    /**
     * Locale.US keeps the digits and field order the same on every device locale. SimpleDateFormat
     * is not thread-safe, so this instance should not be shared across threads.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US)

    companion object {
        // Reads SharedPreferences directly, without an instance, and falls back to "STANDALONE"
        // when no "app_mode" key is stored.
        fun getAppMode(context: Context): String {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // getString returns a nullable type, so the elvis repeats the same default to make the
            // result non-null.
            return prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }
    }

    /**
     * Each first() suspends until that flow emits once, then takes only that current value. A
     * failure on any setting skips the rest. Lines already appended stay in the builder, followed
     * by the error line.
     */
    private suspend fun appendSettings(sb: StringBuilder) {
        try {
            val settings = AppSettings(context)

            sb.appendLine("--- Timeouts & Retry ---")
            sb.appendLine("Session Timeout:      ${settings.sessionTimeoutSeconds.first()}s")
            sb.appendLine("Step Timeout:         ${settings.stepTimeoutSeconds.first()}s")
            sb.appendLine("USSD Speed Delay:     ${settings.ussdSpeedDelayMs.first()}ms")
            sb.appendLine("Retry Enabled:        ${settings.retryEnabled.first()}")
            sb.appendLine("Max Retry Count:      ${settings.maxRetryCount.first()}")
            sb.appendLine("Retry Delay Preset:   ${settings.retryDelayPreset.first()}")
            sb.appendLine("Carrier Max Retries:  ${settings.carrierMaxRetryCount.first()}")
            sb.appendLine("Carrier Retry Delay:  ${settings.carrierRetryDelaySeconds.first()}s")
            sb.appendLine()
            sb.appendLine("--- Retry Error Types ---")
            sb.appendLine("Retry TIMEOUT:            ${settings.retryTimeout.first()}")
            sb.appendLine("Retry CONNECTION:         ${settings.retryConnection.first()}")
            sb.appendLine("Retry SERVICE_UNAVAIL:    ${settings.retryServiceUnavailable.first()}")
            sb.appendLine("Retry TRY_AGAIN_LATER:    ${settings.retryTryAgainLater.first()}")
            // These rows read the noRetry* settings and print their stored values unchanged, even
            // though the labels say "Retry".
            sb.appendLine("Retry INSUFFICIENT_AIR:   ${settings.noRetryInsufficientAirtime.first()}")
            sb.appendLine("Retry INVALID_NUMBER:     ${settings.noRetryInvalidNumber.first()}")
            sb.appendLine("Retry ALREADY_RECOMMEND:  ${settings.noRetryAlreadyRecommended.first()}")
            sb.appendLine("Retry NO_FLOW_DEF:        ${settings.noRetryNoFlowDefined.first()}")
            sb.appendLine("Retry UNKNOWN_RESULT:     ${settings.noRetryUnknownResult.first()}")
            sb.appendLine()
            sb.appendLine("--- Processing ---")
            sb.appendLine("Processing Mode:      ${settings.processingMode.first()}")
            sb.appendLine("Processing Paused:    ${settings.processingPaused.first()}")
            sb.appendLine("SMS Intake:           ${settings.smsIntakeEnabled.first()}")
            sb.appendLine("USSD Automation:      ${settings.ussdEnabled.first()}")
            sb.appendLine()
            sb.appendLine("--- SIM Configuration ---")
            sb.appendLine("SIM Selection:        ${settings.simSelectionMode.first()}")
            sb.appendLine("SIM1 Receive Pay:     ${settings.sim1ReceivePayments.first()}")
            sb.appendLine("SIM2 Receive Pay:     ${settings.sim2ReceivePayments.first()}")
            sb.appendLine("SIM1 Run USSD:        ${settings.sim1RunUssd.first()}")
            sb.appendLine("SIM2 Run USSD:        ${settings.sim2RunUssd.first()}")
            sb.appendLine("SIM1 Auto-Reply:      ${settings.sim1AutoReplyEnabled.first()}")
            sb.appendLine("SIM2 Auto-Reply:      ${settings.sim2AutoReplyEnabled.first()}")
            sb.appendLine()
            sb.appendLine("--- Auto-Reply & SMS ---")
            sb.appendLine("Auto-Reply Enabled:   ${settings.autoReplyEnabled.first()}")
            sb.appendLine("Auto-Reply Partial:   ${settings.autoReplyOnPartial.first()}")
            sb.appendLine("SMS Confirmations:    ${settings.smsConfirmationEnabled.first()}")
            sb.appendLine()
            sb.appendLine("--- SMS Type Processing ---")
            sb.appendLine("M-PESA Received:      ${settings.processMpesaReceived.first()}")
            sb.appendLine("Till Payments:        ${settings.processTillPayments.first()}")
            sb.appendLine("Paybill Payments:     ${settings.processPaybillPayments.first()}")
            sb.appendLine("Buy Goods:            ${settings.processBuyGoods.first()}")
            sb.appendLine("Bonga Points:         ${settings.processBongaPoints.first()}")
            sb.appendLine()
            sb.appendLine("--- Background ---")
            sb.appendLine("WorkManager Enabled:  ${settings.workManagerEnabled.first()}")
            sb.appendLine("Unmetered Only:       ${settings.unmeteredOnly.first()}")

        } catch (e: Exception) {
            // If the exception has no message, this line shows "null".
            sb.appendLine("Error reading settings: ${e.message}")
        }
    }

}
