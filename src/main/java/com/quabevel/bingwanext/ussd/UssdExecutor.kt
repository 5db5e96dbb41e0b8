package com.quabevel.bingwanext.ussd

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import app.autoreply.OfferRepository
import app.autoreply.StatisticsRepository
import app.autoreply.TransactionRepository
import app.settings.AppSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements UssdCallback so the accessibility layer can report USSD session results back to this
 * executor.
 */
class UssdExecutor(private val context: Context) : UssdCallback {
    private val logTag = "UssdManager"
    private val scope = CoroutineScope(Dispatchers.Default)
    private val database = DatabaseProvider.get(context)
    private val parsedMessageDao = database.parsedMessageDao()
    private val transactionRepository = TransactionRepository(context)
    private val subscriptionDao = database.subscriptionDao()
    private val offerRepository = OfferRepository(context)
    private val logger = StatisticsRepository(context)
    private val retryConfig = AppSettings(context.applicationContext)
    private val notifier = AutoReplyManager(context)
    private val retryManager = RetryManager(context)
    @Volatile private var pendingCallback: CompletableDeferred<AutoReplyExecutionResult>? = null
    /**
     * Read as seconds when building the timeout; volatile because it is read on whichever
     * coroutine runs handleStepA.
     */
    @Volatile private var dialAttempts: Int = 30

    init {
        // Collect the settings flow
        scope.launch(Dispatchers.IO) {
            retryConfig.getFlowI().collect(SubscriptionCollector(this@UssdExecutor))
        }
    }

    /**
     * Send initial USSD request.
     * Dials the given USSD code to start the session.
     */
    private suspend fun handleStepA(parsedMessage: ParsedMessageEntity, offer: OfferEntity, ussdCode: String) {
        // Store offer reference
        parsedMessageDao.updateOfferReference(parsedMessage.id, offer.id)
        parsedMessageDao.updateUssdDialStatus(parsedMessage.id, "PROCESSING", System.currentTimeMillis())

        val simSlot = resolveSimSlot()

        // Create callback for this specific message BEFORE dialing
        pendingCallback = CompletableDeferred()
        // Registered under the message id so accessibility events for this session are routed back
        // here.
        AccessibilityController.registerPending(parsedMessage.id, this)

        // Start timeout fallback (dialAttempts + 10 seconds)
        val timeoutMs = (dialAttempts + 10) * 1000L
        // With dialAttempts at 30, timeoutMs is (30 + 10) * 1000 = 40,000.
        AccessibilityController.scheduleTimeout(parsedMessage.id, offer.id, timeoutMs)

        val dialResult = UssdDialer(context).dial(ussdCode, simSlot)
        if (dialResult.success) {
            // Dial started; the result arrives via callback
            parsedMessage.receipt
            return
        }
        // Completes the deferred with DIAL_FAILED so any waiter gets a result, then drops it so no
        // later callback lands on this message.
        pendingCallback?.complete(
            AutoReplyExecutionResult(false, "DIAL_FAILED", dialResult.errorMessage, null)
        )
        pendingCallback = null
        // Mark USSD as failed, notify, and schedule retry
        parsedMessageDao.updateUssdStatus(
            parsedMessage.id,
            "FAILED",
            System.currentTimeMillis(),
            "DIAL_FAILED",
            dialResult.errorMessage,
            parsedMessage.retryCount,
            null,
            null
        )
        notifier.sendFailureNotification(parsedMessage, "DIAL_FAILED", dialResult.errorMessage)
        recordOfferFailure(offer)

        // Runs after the failure status, notification and offer failure are recorded.
        retryManager.markFailed(parsedMessage, "DIAL_FAILED")

        // Clean up
        AccessibilityController.clear(parsedMessage.id)
    }

    /**
     * Null is never retryable; codes must match exactly, including case.
     */
    private fun isRetryableError(errorCode: String?): Boolean {
        if (errorCode == null) {
            return false
        }
        return setOf(
            "STEP_TIMEOUT", "TIMEOUT", "SESSION_TIMEOUT", "USSD_TIMEOUT", "EXECUTION_ERROR",
            "CONNECTION_PROBLEM", "CONNECTION_ERROR", "CONNECTION", "NETWORK_ERROR", "TRY_AGAIN_LATER", "TRY_LATER",
            "SERVICE_UNAVAILABLE", "SERVICE_DOWN"
        ).contains(errorCode)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun logDebug(messageId: String, action: String, details: String, offerId: Int? = null) {
        val offerInfo = offerId?.toString() ?: "auto"
        val timestamp = System.currentTimeMillis()
    }

    /**
     * Split a USSD code into (value, type) navigation steps: root -> input -> send(s).
     * If parsing fails for any reason, return an empty list.
     */
    private fun parseUssdSteps(rawUssdCode: String, msisdn: String): List<Pair<String, String>> {
        try {
            // Example: "*544*{{msisdn}}*1#" gives parts ["544", "{{msisdn}}", "1"], then ("*544#",
            // root), (msisdn, input), ("1", send).
            val parts = rawUssdCode.trim().removePrefix("*").removeSuffix("#").split("*")
            if (parts.isEmpty()) return emptyList()

            val out = mutableListOf<Pair<String, String>>()
            // Root
            out.add(Pair("*${parts[0]}#", "root"))

            // Subsequent steps
            for (i in 1 until parts.size) {
                val p = parts[i]
                when {
                    p.contains("{{msisdn}}")
                        || p.contains("{{ph}}")
                        || p == "@" -> {
                        out.add(Pair(msisdn, "input"))
                    }
                    // Any other template is sent as written, without substitution.
                    p.contains("{{") -> {
                        // Placeholder for other templates -> treat as send literal
                        out.add(Pair(p, "send"))
                    }
                    else -> {
                        out.add(Pair(p, "send"))
                    }
                }
            }
            return out
        } catch (e: Exception) {
            e.message
            return emptyList()
        }
    }
}
