/*
 * Takes a job described by a JSONObject, turns its USSD template into a step-by-step flow, runs
 * that flow through AccessibilityController and reports the outcome through a callback supplied by
 * the caller. processJob first applies its refusal checks: server mode, an M-PESA job with no
 * recipient digits, paused processing and a receipt that was already handled. parseUssdTemplate
 * then splits the template, and buildDynamicFlow wraps the pieces into a UssdFlowDefinition. The
 * worker passes itself as the UssdCallback, and the jobCallback deferred links the waiting
 * coroutine to onUssdCompleted. shouldRetryError turns the reported error type into a retry flag
 * from stored settings, and the SIM helpers pick an SmsManager for a chosen subscription.
 */
package com.quabevel.bingwanext.worker

import android.content.Context
import android.telephony.SmsManager
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.UssdCallback
import com.quabevel.bingwanext.ussd.UssdFlowDefinition
import com.quabevel.bingwanext.ussd.UssdFlowResolver
import com.quabevel.bingwanext.ussd.UssdStep
import app.diagnostics.AppLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import app.settings.AppSettings
import subscription.NotificationTypes

/**
 * Runs one USSD job at a time by handing a flow to AccessibilityController and waiting for it to report
 * back through onUssdCompleted.
 */
class UssdJobWorker(private val context: Context, private val jobId: String?) : UssdCallback {
    private val database = DatabaseProvider.get(context)
    /**
     * Used only for the receipt lookup that stops a payment from being dialed twice.
     */
    private val parsedMessageDao = database.parsedMessageDao()
    private val ussdController = AccessibilityController
    /**
     * Holds the deferred for the flow now running. processJob sets it before startFlow and clears
     * it after the await, and onUssdCompleted completes it. Calls to processJob on one instance
     * must not overlap, because a second call would replace this field and the first await would
     * never be completed.
     */
    private var jobCallback: CompletableDeferred<JobResult>? = null
    private val logTag = "JobExecutor"

    private suspend fun awaitFirstJob() = jobCallback!!.await()
    private suspend fun awaitSecondJob() = jobCallback!!.await()
    private suspend fun awaitThirdJob() = jobCallback!!.await()
    private suspend fun awaitFourthJob() = jobCallback!!.await()
    private suspend fun awaitFifthJob() = jobCallback!!.await()


    /**
     * Returns true only for an exact, case-sensitive match against the listed names, so null or
     * any other string gives false.
     */
    private fun isTransientError(errorType: String?): Boolean {
        val transientErrors = listOf(
            "STEP_TIMEOUT",
            "TIMEOUT",
            "SESSION_TIMEOUT",
            "USSD_TIMEOUT",
            "EXECUTION_ERROR",
            "CONNECTION_PROBLEM",
            "CONNECTION_ERROR",
            "CONNECTION",
            "NETWORK_ERROR",
            "TRY_AGAIN_LATER",
            "TRY_LATER",
            "SERVICE_UNAVAILABLE",
            "SERVICE_DOWN",
            "APPLICATION_ERROR"
        )
        return transientErrors.contains(errorType)
    }

    /** Keeps the digits of a phone number and brings it to the local 0-prefixed form. */
    private fun normalizePhoneNumber(phone: String): String {
        // The loop keeps only digit characters, so spaces, dashes and a leading plus are dropped
        // before any prefix check. For example, "+254 712 345 678" becomes "254712345678" and then
        // returns "0712345678".
        val builder = StringBuilder()
        for (ch in phone) {
            if (Character.isDigit(ch)) {
                builder.append(ch)
            }
        }
        var digits = builder.toString()
        if (!digits.startsWith("0")) {
            // The country code is replaced by a single 0. A bare 9-digit number such as
            // "712345678" gets a 0 in front instead. Numbers that already start with 0, and
            // numbers of any other length, come back as digits only.
            if (digits.startsWith("254")) {
                return "0" + digits.removePrefix("254")
            }
            if (digits.startsWith("+254")) {
                return "0" + digits.removePrefix("+254")
            }
            if (digits.length == 9) {
                digits = "0$digits"
            }
        }
        return digits
    }


    private fun shouldRetryError(errorType: String?): Boolean {
        // A null error type, which a successful run usually carries, never asks for a retry.
        if (errorType == null) return false

        // This type is retried before the settings are read, so neither the master toggle nor a
        // category toggle can turn it off.
        if (errorType == "PRIVACY_CONSENT_REQUIRED") {
            return true
        }

        val prefs = context.getSharedPreferences(
            "quabevel_settings_simple",
            Context.MODE_PRIVATE
        )


        // The master toggle defaults to on, and when it is off every error type except the consent
        // case above returns false.
        val retryEnabled = prefs.getBoolean("retry_enabled", true)
        if (!retryEnabled) {
            AppLogger.d(logTag, "shouldRetryError($errorType) = false (master retry toggle OFF)", "JOB")
            return false
        }


        // Each error type maps to its own preference key. Categories that may clear up on their
        // own (connection, service, timeout, try-later, application) default to true. Categories
        // tied to the request itself (invalid number, unknown result, already recommended, low
        // balance, no flow) default to false.
        val shouldRetry = when (errorType) {
            // Connection errors
            "CONNECTION_ERROR", "NETWORK_ERROR", "CONNECTION", "CONNECTION_PROBLEM" ->
                prefs.getBoolean("retry_connection", true)

            // Service unavailable / down
            "SERVICE_UNAVAILABLE", "SERVICE_DOWN" ->
                prefs.getBoolean("retry_service_unavailable", true)

            // Timeouts
            "TIMEOUT", "SESSION_TIMEOUT", "USSD_TIMEOUT", "EXECUTION_ERROR", "STEP_TIMEOUT" ->
                prefs.getBoolean("retry_timeout", true)

            // Try again later
            "TRY_AGAIN_LATER", "TRY_LATER" ->
                prefs.getBoolean("retry_try_again_later", true)

            // Application errors
            "APPLICATION_ERROR" ->
                prefs.getBoolean("retry_application_error", true)

            // Invalid number / phone
            "INVALID_NUMBER", "INVALID_PHONE" ->
                prefs.getBoolean("retry_invalid_number", false)

            // Unknown result
            "UNKNOWN_RESULT" ->
                prefs.getBoolean("retry_unknown_result", false)

            // Already recommended
            "ALREADY_RECOMMENDED" ->
                prefs.getBoolean("retry_already_recommended", false)

            "INSUFFICIENT_BALANCE", "INSUFFICIENT_AIRTIME" ->
                prefs.getBoolean("retry_insufficient_airtime", false)

            // No flow definition
            "NO_FLOW_DEFINITION" ->
                prefs.getBoolean("retry_no_flow_definition", false)

            // Default: don't retry unknown errors
            else -> false
        }

        AppLogger.d(logTag, "shouldRetryError($errorType) = $shouldRetry (from user preferences)", "JOB")
        return shouldRetry
    }


    /**
     * Called by AccessibilityController when the flow ends. When no job is waiting, jobCallback is
     * null and the result is dropped. A deferred that has already completed ignores a second call
     * to complete.
     */
    override suspend fun onUssdCompleted(
        sessionId: Long,
        success: Boolean,
        errorType: String?,
        errorMessage: String?,
        rawTrace: String?
    ) {
        AppLogger.d(
            logTag,
            "onUssdCompleted received: success=$success, errorType=$errorType, errorMessage=$errorMessage",
            "JOB"
        )

        // errorMessage wins when it is present. Otherwise the text only states success or failure,
        // so callers should branch on success and errorType rather than on this text.
        val resultMessage = errorMessage ?: if (success) "Success" else "Error occurred"
        jobCallback?.complete(JobResult(success, resultMessage, errorType, rawTrace))
    }


    /**
     * Expects the list from parseUssdTemplate. Index 0 is the root dial code and becomes rootCode,
     * and every later entry becomes one UssdStep in the same order. The list must not be empty,
     * because first() would throw; processJob checks this before calling. "input" steps type their
     * value into a text field matched by number-related keywords. "send" steps and other types
     * send their value as the reply to a menu.
     */
    private fun buildDynamicFlow(steps: List<Pair<String, String>>, ussdCode: String): UssdFlowDefinition {
        val ussdSteps = mutableListOf<UssdStep>()

        val settings = AppSettings(context)
        // Stored values are clamped. A step timeout of 45 becomes 30 and one of 0 becomes 1. A
        // session timeout of 2 becomes 5.
        // Each read blocks the caller until the first emission and keeps only that snapshot, so
        // later setting changes are not seen.
        val stepTimeoutSeconds = runBlocking { settings.stepTimeoutSeconds.first() }.coerceIn(1, 30)
        val sessionTimeoutSeconds = runBlocking { settings.sessionTimeoutSeconds.first() }.coerceIn(5, 30)

        AppLogger.d(logTag, "Creating dynamic flow with step timeout: ${stepTimeoutSeconds}s, flow timeout: ${sessionTimeoutSeconds}s", "JOB")

        for (i in 1 until steps.size) {
            val (value, type) = steps[i]

            when {

                type == "input" -> {
                    ussdSteps.add(
                        UssdStep(
                            keywords = listOf("enter", "number", "phone", "msisdn", "recipient", "other number", "customer"),
                            textInput = value,
                            timeoutSec = stepTimeoutSeconds
                        )
                    )
                }
                // Action steps (sending a USSD reply)
                type == "send" -> {
                    ussdSteps.add(
                        UssdStep(
                            keywords = listOf(
                                "menu", "select", "choose", "option", "confirm", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                                "buy", "get", "bundle", "airtime", "data", "sms", "daily", "weekly", "monthly",
                                "accept", "yes",
                                "message", "reply", "purchase", "back", "home"
                            ),
                            action = value,
                            timeoutSec = stepTimeoutSeconds
                        )
                    )
                }

                else -> {
                    // Fallback for any other step type
                    ussdSteps.add(
                        UssdStep(
                            keywords = listOf("menu", "select", "choose"),
                            action = value,
                            timeoutSec = stepTimeoutSeconds
                        )
                    )
                }
            }
        }

        val flowResolver = UssdFlowResolver

        // templateName is built from the mapped short code. For example, "*544*1*0712345678#"
        // gives "WORKER_JOB_*544#". Success keywords and failure patterns are shared with
        // UssdFlowResolver rather than set per job.
        return UssdFlowDefinition(
            templateName = "WORKER_JOB_$ussdCode",
            rootCode = steps.first().first,
            steps = ussdSteps,
            successKeywords = flowResolver.successKeywords,
            failurePatterns = flowResolver.failurePatterns,
            timeoutSeconds = sessionTimeoutSeconds
        )
    }


    /**
     * The result handed from onUssdCompleted to the waiting coroutine. finalResponse carries the
     * raw trace reported by the controller.
     */
    data class JobResult(
        val success: Boolean,
        val message: String,
        val errorType: String?,
        val finalResponse: String?
    )


    /**
     * Reduces a full template to its base dial code. The four listed prefixes map to fixed codes.
     * Otherwise everything up to the second asterisk is kept and "#" is added, so "*544*1*2#"
     * becomes "*544#". A code with no second asterisk, such as "*544#", is returned unchanged.
     */
    private fun mapUssdCode(input: String): String {

        if (input.startsWith("*188")) return "*188#"
        if (input.startsWith("*144")) return "*144#"
        if (input.startsWith("*234")) return "*234#"
        if (input.startsWith("*180")) return "*180#"

        /**
         * Holds the position of the second asterisk, not a count. indexOf returns -1 when there is
         * none.
         */
        val asteriskCount = input.indexOf('*', 1)
        if (asteriskCount > 0) {
            return input.substring(0, asteriskCount) + "#"
        }

        return input
    }


    private fun parseUssdTemplate(template: String, phoneNumber: String): List<Pair<String, String>> {
        try {

            // Only one leading "*" and one trailing "#" are removed, then the rest is split on
            // "*". For example, "*544*1*{254712345678}#" gives ["544", "1", "{254712345678}"].
            val cleanTemplate = template.trim()
                .removePrefix("*")
                .removeSuffix("#")

            val parts = cleanTemplate.split("*")

            if (parts.isEmpty()) {
                return emptyList()
            }


            val steps = mutableListOf<Pair<String, String>>()
            // The first segment is rebuilt as the root dial code, for example "*544#", and is
            // tagged "root". buildDynamicFlow skips it when making steps.
            steps.add(Pair("*${parts[0]}#", "root"))


            for (i in 1 until parts.size) {
                var value = parts[i]
                val type: String

                // Check for phone number patterns
                if (value.matches(Regex("^\\{(254|\\+254|0)?[17]\\d{8}\\}$")) ||
                    value.matches(Regex("^\\{01[0-9]\\d{7}\\}$"))) {
                    type = "input"
                    // Extract phone number from placeholder
                    val phonePlaceholder = value

                    value = value.removeSurrounding("{", "}")


                    if (value.startsWith("+254")) {
                        val localFormat = value.substring(4)
                        value = "0$localFormat"
                        AppLogger.i(logTag, "Detected phone number input: $phonePlaceholder -> $value (type: $type)", "JOB")
                    } else if (value.startsWith("254")) {
                        value = "0${value.substring(3)}"
                        AppLogger.i(logTag, "Detected phone number input: $phonePlaceholder -> $value (type: $type)", "JOB")
                    } else {
                        AppLogger.i(logTag, "Detected phone number input: $phonePlaceholder -> $value (type: $type)", "JOB")
                    }
                }

                else if (value.matches(Regex("^(254|\\+254|0)?[17]\\d{8}$")) ||
                    value.matches(Regex("^01[0-9]\\d{7}$"))) {
                    type = "input"


                    if (value.startsWith("+254")) {
                        value = "0${value.substring(4)}"
                    } else if (value.startsWith("254")) {
                        value = "0${value.substring(3)}"
                    }

                    AppLogger.i(logTag, "Sanitized USSD step value: ${parts[i]} -> $value", "JOB")
                }

                else {
                    // Regular menu selection
                    type = "send"
                }

                steps.add(Pair(value, type))
            }

            return steps

        } catch (e: Exception) {
            AppLogger.e(logTag, "Error parsing USSD template: ${e.message}", null, "JOB")
            return emptyList()
        }
    }


    private fun getWorkerId(): String? {
        val prefs = context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE)
        return prefs.getString("worker_id", null)
    }


    /**
     * The SIM 1 setting is checked first. SIM 2 is used only when SIM 1 is disabled or its slot
     * has no active subscription. When neither gives a subscription id, the platform default
     * SmsManager is returned.
     */
    private suspend fun resolveAutoReplySmsManager(context: Context): SmsManager {
        val appSettings = AppSettings(context)
        val iso1Enabled = appSettings.sim1AutoReply.first()
        val iso2Enabled = appSettings.sim2AutoReply.first()

        AppLogger.d(logTag, "SIM Auto-Reply Preferences - SIM1: $iso1Enabled, SIM2: $iso2Enabled", "JOB")

        var selectedSubId: Int? = null

        // Check SIM 1 (slot 0)
        if (iso1Enabled) {
            selectedSubId = getSubscriptionId(context, 0)
            if (selectedSubId != null) {
                AppLogger.d(logTag, "Using SIM 1 (subscriptionId=$selectedSubId) for SMS", "JOB")
            }
        }

        // Check SIM 2 (slot 1) if SIM 1 not available or not enabled
        if (selectedSubId == null && iso2Enabled) {
            selectedSubId = getSubscriptionId(context, 1)
            if (selectedSubId != null) {
                AppLogger.d(logTag, "Using SIM 2 (subscriptionId=$selectedSubId) for SMS", "JOB")
            }
        }

        // Fall back to default SmsManager if no SIM configured
        return if (selectedSubId != null) {
            android.telephony.SmsManager.getSmsManagerForSubscriptionId(selectedSubId)
        } else {
            AppLogger.w(logTag, "No SIM configured for auto-reply, using default SmsManager", null, "JOB")
            android.telephony.SmsManager.getDefault()
        }

}

    /**
     * Reads the delay preset, falling back to "normal" when the key is missing.
     * AppSettings.getRetryDelayMillis turns the preset and the attempt number into milliseconds.
     */
    private fun getRetryDelay(attempt: Int): Long {
        val prefs = context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
        val delayPreset = prefs.getString("retry_delay_preset", "normal") ?: "normal"

        return AppSettings.getRetryDelayMillis(delayPreset, attempt)
    }


    /**
     * Uses the same slot order as the auto-reply lookup but reads the shop settings. When neither
     * shop SIM resolves, it falls back to the whole auto-reply lookup. The full order is shop SIM
     * 1, shop SIM 2, auto-reply SIM 1, auto-reply SIM 2, and then the default manager.
     */
    internal suspend fun resolveShopSmsManager(context: Context): SmsManager {
        val appSettings = AppSettings(context)
        val iso1Enabled = appSettings.shopSim1Sms.first()
        val iso2Enabled = appSettings.shopSim2Sms.first()

        AppLogger.d(logTag, "Shop SIM Preferences - SIM1: $iso1Enabled, SIM2: $iso2Enabled", "JOB")

        var selectedSubId: Int? = null

        if (iso1Enabled) {
            selectedSubId = getSubscriptionId(context, 0)
            if (selectedSubId != null) AppLogger.d(logTag, "Using SIM 1 (subscriptionId=$selectedSubId) for Shop SMS", "JOB")
        }

        if (selectedSubId == null && iso2Enabled) {
            selectedSubId = getSubscriptionId(context, 1)
            if (selectedSubId != null) AppLogger.d(logTag, "Using SIM 2 (subscriptionId=$selectedSubId) for Shop SMS", "JOB")
        }

        return if (selectedSubId != null) {
            android.telephony.SmsManager.getSmsManagerForSubscriptionId(selectedSubId)
        } else {
            AppLogger.w(logTag, "No SIM configured for Shop SMS, falling back to auto-reply SIM prefs", null, "JOB")
            resolveAutoReplySmsManager(context)
        }
    }

    /**
     * Returns null when the slot has no active subscription. Any exception, such as a missing
     * phone-state permission, is logged and also gives null, so callers simply move on to the next
     * slot.
     */
    private fun getSubscriptionId(context: Context, simSlotIndex: Int): Int? {
        try {
            val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                    as android.telephony.SubscriptionManager

            val activeSubscription = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(simSlotIndex)

            return activeSubscription?.subscriptionId
        } catch (e: Exception) {
            AppLogger.e(logTag, "Error getting subscription ID for slot $simSlotIndex: ${e.message}", null, "JOB")
            return null
        }
    }


    /**
     * The fourth callback argument means "retry" for results that come from a run, but "still in
     * flight" for a duplicate receipt. The callback runs on the caller's thread for the two early
     * refusals, on the IO dispatcher for the paused case, and on Main for every other case.
     */
    fun processJob(
        jobData: JSONObject,
        sendResult: Boolean = false,
        isRerun: Boolean = false,
        callback: (Boolean, String, String?, Boolean) -> Unit
    ) {
        // This local job id comes from the JSON and shadows the constructor property inside this
        // method.
        val jobId = jobData.optString("job_id")
        val jobType = jobData.optString("job_type", "USSD")

        val smsReceiptNumber = jobData.optString("receipt")
        val sms_phone_number = jobData.optString("msisdn", "")
        val customerName = jobData.optString("customer_name", "")
        val rawMessage = jobData.optString("raw_message", "")

        AppLogger.i(logTag, "Customer: $customerName", "JOB")

        // Both of these checks run synchronously before any coroutine starts, so the callback has
        // already been invoked when processJob returns.
        if (NotificationTypes.isServerMode(context)) {
            AppLogger.e(
                logTag,
                "SERVER_NEVER_DIALS: refused job $jobId on a SERVER phone",
                null,
                "JOB"
            )
            callback(
                false,
                "Server phone does not dial orders — a worker must run this job",
                "SERVER_NEVER_DIALS",
                false
            )
            return
        }



        // Only M-PESA jobs need a recipient with at least one digit. Other job types go on even
        // with an empty msisdn.
        if (jobType == "MPESA" && !NotificationTypes.containsDigit(
                sms_phone_number
            )) {
            AppLogger.w(
                logTag,
                "NO_CUSTOMER_NUMBER: refused M-PESA job $jobId " +
                    "(receipt=$smsReceiptNumber) — no digits in recipient",
                null,
                "JOB"
            )
            callback(
                false,
                "No customer number in this payment — nothing was dialed",
                "NO_CUSTOMER_NUMBER",
                false
            )
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val appSettings = AppSettings(context)
            val isPaused = appSettings.processingPaused.first()

            if (isPaused) {
                AppLogger.w(logTag, "⏸️ WORKER: Processing is paused - skipping job execution for ID: $jobId", null, "JOB")
                callback(false, "Processing is paused on this worker", "PAUSED", false)
                return@launch
            }

            // Receipts that already succeeded or are still in flight are not dialed again.
            if (smsReceiptNumber.isNotEmpty()) {
                // The receipt lookup happens only when a receipt is present. A status of SUCCESS
                // reports success and nothing is dialed. RETRYING or PROCESSING reports failure
                // with DUPLICATE_INFLIGHT and a true fourth argument. Any other status, or no
                // stored row, lets the job run.
                val existing = parsedMessageDao.getByReceipt(smsReceiptNumber)
                val finalized = existing != null && existing.status in listOf("SUCCESS", "RETRYING", "PROCESSING")
                if (finalized) {
                    val inFlight = existing!!.status in listOf("RETRYING", "PROCESSING")
                    val action = when {
                        existing.status == "SUCCESS" -> "Reporting success"
                        inFlight -> "Deferring to in-flight original (no terminal report)"
                        else -> "Skipping duplicate"
                    }
                    AppLogger.w(
                        logTag,
                        "⚠️ SKIP: Transaction for receipt $smsReceiptNumber already ${existing.status} (localId=${existing.id}). $action.",
                        null,
                        "JOB"
                    )
                    val success = existing.status == "SUCCESS"
                    val deferredReason = if (inFlight) "DUPLICATE_INFLIGHT" else null
                    // In-flight duplicates are reported with a deferral reason so the original run can finish.
                    launch(Dispatchers.Main) {
                        callback(success, "Already ${existing.status}", deferredReason, inFlight)
                    }
                    return@launch
                }
            }

            launch(Dispatchers.Main) {
                val ussdTemplate = jobData.optString("ussd_code", "")
                val steps = parseUssdTemplate(ussdTemplate, normalizePhoneNumber(sms_phone_number))
                if (ussdTemplate.isBlank() || steps.isEmpty()) {
                    AppLogger.e(logTag, "Job $jobId ($jobType) has no usable USSD template", null, "JOB")
                    callback(false, "Invalid USSD template", "TEMPLATE_PARSE_ERROR", false)
                    return@launch
                }

                // The flow is built and started on Main, and this coroutine then suspends until
                // onUssdCompleted completes the deferred. Setting jobCallback before startFlow
                // ensures that a completion reported right away still finds the deferred.
                val flow = buildDynamicFlow(steps, mapUssdCode(ussdTemplate))
                val result = CompletableDeferred<JobResult>()
                jobCallback = result
                ussdController.startFlow(flow, this@UssdJobWorker)

                val jobResult = result.await()
                jobCallback = null
                // The retry flag is worked out from the reported error type and the user's retry
                // settings at the moment the job finishes.
                callback(jobResult.success, jobResult.message, jobResult.errorType, shouldRetryError(jobResult.errorType))
            }
        }
    }


}
