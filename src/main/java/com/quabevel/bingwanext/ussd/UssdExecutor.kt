/*
 * Drives one parsed payment message from intake to a USSD purchase and records how it ended.
 * execute checks the app mode and a fresh database status, holds a wake lock and calls
 * processParsedMessage. That method checks the subscription and customer number, picks an offer
 * with matchOffer and fills its USSD template. It then either dials the whole code (EXPRESS,
 * through handleStepA) or dials the root code and hands the remaining steps to an accessibility
 * session. Results arrive in handleOutcome, which writes the final status and chooses between
 * retry, reschedule, fallback, top-up and SMS confirmation. The shared cachedSomething deferred
 * links the halves: handleStepA creates it, execute awaits it with a timeout and handleOutcome
 * completes it.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.util.Log
import app.autoreply.OfferRepository
import app.autoreply.StatisticsRepository
import app.autoreply.TransactionRepository
import app.diagnostics.AnomalyReporter
import app.offer.window.OfferWindowFilter
import app.offer.window.OfferWindowFilter.OfferWindowResult
import app.orders.ChatReplyGenerator
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import com.quabevel.bingwanext.ui.SuccessOverlay
import com.quabevel.bingwanext.worker.RetryTransactionWorker
import com.quabevel.bingwanext.worker.SmsConfirmationTimeoutWorker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import subscription.NotificationTypes
import subscription.SubscriptionManager2

/**
 * Runs one parsed payment through subscription check, offer matching and a USSD dial, and
 * implements UssdCallback so the accessibility layer can report USSD session results back to this
 * executor.
 */
class UssdExecutor(private val context: Context) : UssdCallback {

    private val tag = "UssdExecutor"

    /**
     * SupervisorJob keeps one failed child launch (settings collection, maintenance jobs, template
     * patch, sale record) from cancelling the others that share this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the database is only fetched from the provider on first use, and the provider gets
     * the application context rather than whatever context built this executor.
     */
    private val database: AppDatabase by lazy { DatabaseProvider.get(context.applicationContext) }
    private val parsedMessageDao: ParsedMessageDao by lazy { database.parsedMessageDao() }
    /**
     * Status writes from handleOutcome and its recovery helpers mostly go through this repository.
     * The dial-side failures in handleStepA, processParsedMessage and execute write through
     * parsedMessageDao directly.
     */
    private val transactionRepository: TransactionRepository by lazy { TransactionRepository(context) }
    private val offerRepository: OfferRepository by lazy { OfferRepository(context) }
    /**
     * Used only on success, to record the sale amount.
     */
    private val logger: StatisticsRepository by lazy { StatisticsRepository(context) }
    /**
     * The AppSettings instance: its sessionTimeoutSeconds flow feeds dialAttempts, its carrier
     * retry delay is read in handleOutcome, and sendUssdRequest passes it to SIM slot choice.
     */
    private val retryConfig: AppSettings by lazy { AppSettings(context.applicationContext) }
    /**
     * Every success, failure, retry, fallback, top-up and reschedule notification in this class
     * goes out through this manager.
     */
    private val notifier: AutoReplyManager by lazy { AutoReplyManager(context) }
    /**
     * Decides whether a failed session is retried, computes the count-based delay and schedules
     * the retry.
     */
    private val retryManager: RetryManager by lazy { RetryManager(context) }

    /**
     * Completed with every reported outcome so that a caller waiting on the
     * current session is released.
     */
    @Volatile
    private var cachedSomething: CompletableDeferred<ExpressResult>? = null

    /**
     * Session timeout in seconds: 30 until the settings flow emits. handleStepA adds 10 for the
     * controller timeout (40 s by default), execute adds 15 for the EXPRESS await (45 s) and 20
     * for the accessibility wait (50 s). It is volatile because the collector writes it from the
     * IO scope while execute reads it.
     */
    @Volatile private var dialAttempts: Int = 30

    init {
        // Collect the settings flow
        scope.launch(Dispatchers.IO) {
            // Each value the flow emits overwrites dialAttempts through SubscriptionCollector, for
            // as long as the flow keeps emitting.
            retryConfig.sessionTimeoutSeconds.collect(SubscriptionCollector(this@UssdExecutor))
        }
    }

    /**
     * Send initial USSD request.
     * Dials the given USSD code to start the session.
     */
    private suspend fun handleStepA(parsedMessage: ParsedMessageEntity, offer: OfferEntity, ussdCode: String) {
        // Store offer reference
        parsedMessageDao.updateOfferReference(parsedMessage.id, offer.id)
        // execute treats PROCESSING as still running and waits for the result. handleOutcome's
        // WORKER duplicate guard also acts only on PROCESSING entities that have a dial time.
        parsedMessageDao.updateUssdDialStatus(parsedMessage.id, "PROCESSING", System.currentTimeMillis())

        // Returns UssdUtils.chooseSimSlot's result, which is used as the slot for the dial below.
        val simSlot = sendUssdRequest()

        // Create callback for this specific message BEFORE dialing
        cachedSomething = CompletableDeferred()
        // Hands this executor, as the UssdCallback, to the controller under the message id, so
        // results for this message come back to handleOutcome.
        AccessibilityController.registerPending(parsedMessage.id, this)

        // Start timeout fallback (dialAttempts + 10 seconds)
        val timeoutMs = (dialAttempts + 10) * 1000L
        // With the default 30 s this gives 40,000 ms, 5 s sooner than the 45 s limit that execute
        // uses when awaiting cachedSomething.
        AccessibilityController.scheduleTimeout(parsedMessage.id, offer.id, timeoutMs)

        val dialResult = UssdDialer(context).dial(ussdCode, simSlot)
        // On a started dial the method returns with cachedSomething still pending. execute then
        // awaits it until handleOutcome completes it or the timeout elapses.
        if (dialResult.success) {
            // Dial started; the result arrives via callback
            parsedMessage.receipt
            return
        }
        cachedSomething?.complete(
            ExpressResult(false, "DIAL_FAILED", dialResult.errorMessage, null)
        )
        // Cleared so that execute, which reads cachedSomething only after processParsedMessage
        // returns, does not await a session that never started. The FAILED status written next
        // also makes execute's status re-check finish the request early.
        cachedSomething = null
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
        // Counts a failure against the offer, as handleOutcome does for failures that are not
        // retried.
        recordOfferFailure(offer)

        // The retry goes through RetryManager with the DIAL_FAILED reason; the retryCount written
        // just above is the unchanged stored count.
        retryManager.scheduleRetry(parsedMessage, "DIAL_FAILED")

        // Clean up
        AccessibilityController.clear(parsedMessage.id)
    }

    /**
     * Exact, case-sensitive lookup in a fixed set of timeout and carrier codes, and null is never
     * retryable. handleOutcome uses this only to pick the carrier delay setting over
     * RetryManager's count-based delay, not to decide whether to retry.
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
            // Example: "*180*5*2*{{msisdn}}*1#" trims to "180*5*2*{{msisdn}}*1" and splits into
            // [180, 5, 2, {{msisdn}}, 1]. That gives root "*180#", then send 5, send 2, input with
            // the number, and send 1.
            val parts = rawUssdCode.trim().removePrefix("*").removeSuffix("#").split("*")
            // Kotlin's split always returns at least one element, so parts is never empty and only
            // a blank code returns an empty list here.
            if (rawUssdCode.isBlank() || parts.isEmpty()) return emptyList()

            val out = mutableListOf<Pair<String, String>>()
            // Root
            out.add(Pair("*${parts[0]}#", "root"))

            // Subsequent steps
            for (i in 1 until parts.size) {
                val p = parts[i]
                when {
                    // {{msisdn}}, {{ph}} and a segment that is exactly "@" all mark the customer's
                    // number and become an input step carrying msisdn. These are the same
                    // placeholders buildUssdCode fills.
                    p.contains("{{msisdn}}")
                        || p.contains("{{ph}}")
                        || p == "@" -> {
                        out.add(Pair(msisdn, "input"))
                    }
                    p.contains("{{") -> {
                        // Placeholder for other templates -> treat as send literal
                        out.add(Pair(p, "send"))
                    }
                    else -> {
                        // Plain digits and any other literal are sent as written.
                        // buildFlowDefinition later gives a "#" value its own keyword list.
                        out.add(Pair(p, "send"))
                    }
                }
            }
            return out
        } catch (e: Exception) {
            e.message
            // Any exception during parsing yields an empty list, which processParsedMessage
            // records as TEMPLATE_PARSE_ERROR.
            return emptyList()
        }
    }

    /**
     * Each early exit writes a FAILED status and releases the message from the controller, except
     * the inactive-subscription exit, which writes no status. The dial paths leave the result to
     * the session and handleOutcome. An exception not caught by an inner block is recorded as
     * UNKNOWN_ERROR rather than thrown to execute.
     */
    private suspend fun processParsedMessage(entity: ParsedMessageEntity) {
        // "unknown" only reaches logging and the session label; every database call here addresses
        // the row by entity.id.
        val receipt = entity.receipt ?: "unknown"

        try {
            // With no active subscription, the status is left as it is and only the controller's
            // hold on the message is released, after resolveStatus is called.
            if (!SubscriptionManager2.isSubscriptionActive(context)) {
                SubscriptionManager2.resolveStatus(context)
                AccessibilityController.releaseMessage(entity.id)
                return
            }

            // A payment without a customer number is failed before any offer is
            // matched, so nothing is dialed.
            if (!NotificationTypes.containsDigit(entity.msisdn)) {
                parsedMessageDao.updateUssdStatus(
                    id = entity.id,
                    status = "FAILED",
                    completedAt = System.currentTimeMillis(),
                    errorType = "NO_CUSTOMER_NUMBER",
                    errorMessage = "No customer number in this payment — nothing was dialed",
                    retryCount = entity.retryCount,
                    nextRetryAt = null,
                    finalUssdResponse = null
                )
                AccessibilityController.releaseMessage(entity.id)
                return
            }

            // MatchedOffer links the chosen offer to the message before dialing. Idle (no active
            // offers at all) and Cancelled (window matching ruled the payment out) both fail
            // without dialing and release the message.
            val selected = when (val selection = matchOffer(entity)) {
                is OfferSelection.MatchedOffer -> {
                    parsedMessageDao.updateOfferReference(entity.id, selection.offer.id)
                    selection.offer
                }

                OfferSelection.Idle -> {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        completedAt = System.currentTimeMillis(),
                        errorType = "NO_ACTIVE_OFFER",
                        errorMessage = "No active offer matched transaction",
                        retryCount = entity.retryCount,
                        nextRetryAt = null,
                        finalUssdResponse = null
                    )
                    AccessibilityController.releaseMessage(entity.id)
                    return
                }

                OfferSelection.Cancelled -> {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        completedAt = System.currentTimeMillis(),
                        errorType = "NO_ACTIVE_WINDOW_FOR_PRICE",
                        errorMessage = "No active time window for this amount at payment time",
                        retryCount = entity.retryCount,
                        nextRetryAt = null,
                        finalUssdResponse = null
                    )
                    AccessibilityController.releaseMessage(entity.id)
                    return
                }
            }

            // The filled code, with number and amount in place, is what the EXPRESS path dials and
            // where extractPhoneNumber looks for the number.
            val ussd = buildUssdCode(selected, entity)

            val simId = sendUssdRequest()

            logDebug(receipt, "Starting USSD dial", ussd, simId)

            // Written before either dial path. Because execute's pre-check skips any message
            // already in PROCESSING, a second execute for the same message only finishes the
            // request.
            parsedMessageDao.updateUssdDialStatus(
                id = entity.id,
                status = "PROCESSING",
                dialedAt = System.currentTimeMillis()
            )

            // Takes a 10 to 12 digit run between asterisks in the filled code:
            // "*180*5*254712345678*1#" gives 254712345678. Without such a run, the fixed default
            // number is used. This value, not entity.msisdn, fills the input step.
            val msisdn = extractPhoneNumber(ussd)

            // EXPRESS offers dial the whole filled code in one go through handleStepA and skip
            // step navigation.
            if (selected.deliveryMethod == DeliveryMethod.EXPRESS) {
                handleStepA(entity, selected, ussd)
                return
            }

            // The template is parsed unfilled, so its placeholders become input steps carrying the
            // extracted number. resolveUssdTemplate is given the offer id and stored template, as
            // in buildUssdCode.
            val offers = parseUssdSteps(AppSettings.resolveUssdTemplate(context, selected.id,
                selected.ussdTemplate), msisdn)
            if (offers.isNotEmpty()) {
                // Only the root code (the first parsed step) is dialed here. The full step list
                // goes to the accessibility session below.
                val firstUssd = offers.first().first

                try {
                    // A dial that reports failure or throws fails the message with the stored
                    // retryCount and returns. No retry is scheduled and no offer failure is
                    // counted, unlike in handleStepA.
                    val dialResult = UssdDialer(context).dial(firstUssd, simId)

                    if (!dialResult.success) {
                        val errorMsg = dialResult.errorMessage

                        parsedMessageDao.updateUssdStatus(
                            id = entity.id,
                            status = "FAILED",
                            completedAt = System.currentTimeMillis(),
                            errorType = "DIAL_FAILED",
                            errorMessage = errorMsg,
                            retryCount = entity.retryCount,
                            nextRetryAt = null,
                            finalUssdResponse = null
                        )

                        notifier.sendFailureNotification(entity, "DIAL_FAILED", errorMsg)
                        return
                    }
                } catch (e: Exception) {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        completedAt = System.currentTimeMillis(),
                        errorType = "DIAL_EXCEPTION",
                        errorMessage = e.message,
                        retryCount = entity.retryCount,
                        nextRetryAt = null,
                        finalUssdResponse = null
                    )

                    notifier.sendFailureNotification(entity, "DIAL_EXCEPTION", e.message)
                    return
                }

                try {
                    // Waits one tier of the speed setting (100, 200, 400 or 800 ms) between the
                    // root dial and registering the session.
                    val delayMs = stepDelayMs()
                    if (delayMs > 0) {
                        delay(delayMs)
                    }

                    // Registered before the session starts, so this executor is already the
                    // callback when the session begins reporting.
                    AccessibilityController.registerCallback(entity.id, this)
                    // buildFlowDefinition takes the root step out of the step list and uses it as
                    // the dial code; the offer name forms the flow id.
                    val key = buildFlowDefinition(offers, selected.name)
                    AccessibilityController.startSession(entity.id, receipt, key)
                } catch (e: Exception) {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        completedAt = System.currentTimeMillis(),
                        errorType = "ACCESSIBILITY_START_FAILED",
                        errorMessage = e.message,
                        retryCount = entity.retryCount,
                        nextRetryAt = null,
                        finalUssdResponse = null
                    )

                    notifier.sendFailureNotification(entity, "ACCESSIBILITY_START_FAILED", e.message)
                }
            } else {
                // Reached when parseUssdSteps returns an empty list: the resolved template was
                // blank or parsing threw.
                parsedMessageDao.updateUssdStatus(
                    id = entity.id,
                    status = "FAILED",
                    completedAt = System.currentTimeMillis(),
                    errorType = "TEMPLATE_PARSE_ERROR",
                    errorMessage = "Could not parse USSD template",
                    retryCount = entity.retryCount,
                    nextRetryAt = null,
                    finalUssdResponse = null
                )
                notifier.sendFailureNotification(entity, "TEMPLATE_PARSE_ERROR", "Invalid USSD template")
            }

        } catch (e: Exception) {
            // retryCount is kept as stored, so this failure does not count toward retries.
            parsedMessageDao.updateUssdStatus(
                id = entity.id,
                status = "FAILED",
                completedAt = System.currentTimeMillis(),
                errorType = "UNKNOWN_ERROR",
                errorMessage = e.message,
                retryCount = entity.retryCount,
                nextRetryAt = null,
                finalUssdResponse = null
            )

            notifier.sendFailureNotification(entity, "UNKNOWN_ERROR", e.message)
        }
    }

    /**
     * Schedules the alarm that executes a scheduled transaction at the given time.
     */
    private fun scheduleAlarm(transactionId: Long, triggerAtMillis: Long) {
        try {
            val context = this.context
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager

            // The transaction id travels as the transaction_id extra, so the receiver can tell
            // which scheduled row to run.
            val intent = android.content.Intent(context, com.quabevel.bingwanext.worker.ScheduledTransactionAlarmReceiver::class.java).apply {
                action = "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION"
                putExtra("transaction_id", transactionId)
            }

            // The id, as an Int, is the request code, which keeps one PendingIntent per scheduled
            // transaction. With FLAG_UPDATE_CURRENT, scheduling the same id again updates its
            // extras, and AlarmManager replaces the alarm for an equal PendingIntent.
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            val pendingIntent = android.app.PendingIntent.getBroadcast(
                context,
                transactionId.toInt(),
                intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )

            // Set exact alarm for scheduled time
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+ (Android 12+)
                if (alarmService.canScheduleExactAlarms()) {
                    // Exact and allowed while idle, so the broadcast fires at the given time even
                    // in Doze.
                    alarmService.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                } else {
                    // Without the exact-alarm permission on Android 12 and later, an inexact alarm
                    // is set, which the system may deliver later than triggerAtMillis.
                    alarmService.setAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                }
            } else {
                // Before Android 12, exact alarms need no permission check.
                alarmService.setExactAndAllowWhileIdle(
                    android.app.AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }

            val dateFormatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val scheduledDate = java.util.Date(triggerAtMillis)
            dateFormatter.format(scheduledDate)

        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Picks the offer for a parsed message: the offer already linked to it when it is still
     * active, otherwise a time-window, price or category match among the active offers.
     */
    private suspend fun matchOffer(entity: ParsedMessageEntity): OfferSelection {
        // An offer already linked to the message wins while it is still active, for example the
        // fallback set by retryOfferPurchase, so a requeued message keeps its offer. An inactive
        // linked offer is ignored and matching starts over.
        val explicitOfferId = parsedMessageDao.getOfferId(entity.id)
        if (explicitOfferId != null) {
            val offer = offerRepository.getById(explicitOfferId)
            if (offer?.isActive == true) {
                return OfferSelection.MatchedOffer(offer)
            }
        }

        // Sorted by category ordinal, then windowed before unwindowed offers (false sorts before
        // true). sortedWith is stable, so repository order breaks remaining ties and each
        // firstOrNull below prefers the earliest category, windowed first.
        val offers = offerRepository.getActive()
            .sortedWith(
                compareBy<OfferEntity>(
                    { it.category.ordinal },
                    { it.windowStartMinutes == null }
                )
            )

        if (offers.isEmpty()) {
            return OfferSelection.Idle
        }

        val parsedAmountCents = entity.amountCents
        // Without an amount, window and price matching are skipped and only the category fallback
        // applies.
        if (parsedAmountCents != null) {
            // Windows are checked at mpesaTimestamp when it is set, otherwise at receivedAt.
            when (val windowResult = OfferWindowFilter.resolve(activeOffers = offers, priceCents = parsedAmountCents, timeMillis = entity.mpesaTimestamp ?: entity.receivedAt)) {
                is OfferWindowResult.Matched -> {
                    return OfferSelection.MatchedOffer(windowResult.offer)
                }

                // Every result except Matched and NoWindows ends in Cancelled, which
                // processParsedMessage records as NO_ACTIVE_WINDOW_FOR_PRICE.
                OfferWindowResult.NoMatch -> {
                    return OfferSelection.Cancelled
                }

                is OfferWindowResult.AmbiguousActiveWindows -> {
                    // Prices are reported in shillings, so 5000 cents shows as Ksh 50.0.
                    AnomalyReporter.reportWarning(
                        category = AnomalyCategory.JOB,
                        message = "Standalone: ambiguous time-windowed offers for Ksh ${parsedAmountCents / 100.0}",
                        metadata = mapOf(
                            "receipt" to (entity.receipt ?: ""),
                            "offers" to windowResult.offers.joinToString(", ") {
                                "\"${it.name}\" (Ksh ${it.priceCents / 100.0})"
                            }
                        )
                    )
                    return OfferSelection.Cancelled
                }

                // Only NoWindows falls through to the exact-price search.
                OfferWindowResult.NoWindows -> Unit
            }

            // Exact comparison in cents; among equal prices, the sort order above decides.
            val match = offers.firstOrNull { it.priceCents == parsedAmountCents }
            if (match != null) {
                return OfferSelection.MatchedOffer(match)
            }
        }

        // An amount with no price match falls back to an SMS offer, and a missing amount to a DATA
        // offer. If that category is absent, the first sorted offer is used, so a non-empty list
        // always yields a match here.
        val fallbackCategory = if (entity.amountCents != null) OfferCategory.SMS else OfferCategory.DATA
        val fallbackOffer = offers.firstOrNull { it.category == fallbackCategory } ?: offers.first()
        return OfferSelection.MatchedOffer(fallbackOffer)
    }

    private suspend fun recordOfferFailure(offer: OfferEntity) {
        database.offerDao().incrementFailureCount(offer.id)
    }

    private suspend fun recordOfferSuccess(offer: OfferEntity) {
        database.offerDao().incrementSuccessCount(offer.id)
    }

    /**
     * Fills the offer's USSD template with the customer's number and the paid amount in whole shillings.
     */
    private fun buildUssdCode(offer: OfferEntity, entity: ParsedMessageEntity): String {
        val phone = UssdUtils.normalizePhoneNumber(entity.msisdn)
        // Integer division drops cents: 5,050 cents becomes "50", and a missing amount gives "0".
        val amount = ((entity.amountCents ?: 0L) / 100).toString()
        // Every "@" in the template is replaced, wherever it appears. parseUssdSteps, by contrast,
        // treats only a segment that is exactly "@" as the number.
        return AppSettings.resolveUssdTemplate(context, offer.id, offer.ussdTemplate)
            .replace("{{msisdn}}", phone)
            .replace("{{ph}}", phone)
            .replace("@", phone)
            .replace("{{amount}}", amount)
    }

    /**
     * Maps the value from [UssdUtils.getUssdSpeedDelay] onto one of four tiers.
     */
    private fun stepDelayMs(): Long {
        // Example: 240 gives 200 ms, 241 gives 400 ms and anything over 500 gives 800 ms; 100 or
        // less, including 0, gives 100 ms.
        val responseTime = UssdUtils.getUssdSpeedDelay(context)
        if (responseTime <= 100L) {
            return 100L
        }
        if (responseTime <= 240L) {
            return 200L
        }
        if (responseTime <= 500L) {
            return 400L
        }
        return 800L
    }

    /**
     * Builds a flow from (value, action) pairs; the first pair holds the dial code,
     * the others become "input" or "send" steps.
     */
    private fun buildFlowDefinition(steps: List<Pair<String, String>>, name: String): UssdFlowDefinition {
        val flowSteps = ArrayList<UssdStep>()
        // Starts at 1 because step 0 is the root code, which becomes dialCode below rather than a
        // navigation step.
        for (index in 1 until steps.size) {
            val (value, action) = steps[index]
            // Actions come from parseUssdSteps; any other action is skipped with continue. Each
            // step pairs a keyword list with either textInput (the number) or action (the literal
            // to send), and a 20 s timeout.
            val step = when (action) {
                "input" -> UssdStep(
                    keywords = listOf("enter", "number", "phone", "msisdn", "recipient", "nambari", "simu"),
                    textInput = value,
                    timeoutSec = 20
                )

                "send" -> if (value == "#") {
                    // A "#" send gets a list built around more and next menus; other sends get a
                    // wider menu and purchase list.
                    UssdStep(
                        keywords = listOf(
                            "more", "#", "#:more", "next", "zaidi", "0", "1", "2", "3", "4",
                            "5", "6", "7", "8", "9", "select", "option", "menu", "choose"
                        ),
                        action = value,
                        timeoutSec = 20
                    )
                } else {
                    UssdStep(
                        keywords = listOf(
                            "menu", "select", "choose", "option", "confirm", "0", "1", "2",
                            "3", "4", "5", "6", "7", "8", "9", "buy", "get", "bundle", "airtime", "data", "sms", "gift",
                            "tunukiwa", "minutes", "#", "more", "back"
                        ),
                        action = value,
                        timeoutSec = 20
                    )
                }

                else -> continue
            }
            flowSteps.add(step)
        }
        // Example: "Daily Data 1GB" gives "TEMPLATE_DAILY_DATA_1GB". Only spaces are replaced;
        // other characters stay as they are.
        val flowId = "TEMPLATE_" + name.replace(" ", "_").uppercase()
        // steps is non-empty here because processParsedMessage calls this only after
        // parseUssdSteps returned steps; an empty list would make first() throw.
        val dialCode = steps.first().first
        // Success keywords and failure patterns come from UssdFlowResolver, not from the offer, so
        // every template flow shares them.
        val defaults = UssdFlowResolver
        val patterns = defaults.successKeywords
        val mappings = defaults.failurePatterns
        return UssdFlowDefinition(flowId, dialCode, flowSteps, patterns, mappings, 35)
    }

    /**
     * Returns the 10 to 12 digit number enclosed in asterisks in a USSD code, or a placeholder number.
     */
    private fun extractPhoneNumber(ussdCode: String): String =
        Regex("\\*([0-9]{10,12})\\*").find(ussdCode)?.groupValues?.get(1) ?: "254700000000"

    /**
     * Called only from handleOutcome's ALREADY_RECOMMENDED branch, when the chosen strategy could
     * not recover. It writes FAILED, sends the already-recommended notification, counts an offer
     * failure and tells the controller the transaction finished.
     */
    private suspend fun recordFailure(
        entity: ParsedMessageEntity,
        offer: OfferEntity?,
        errorType: String?,
        errorMessage: String?,
        ussdResponse: String?,
        completedAt: Long
    ) {
        // ussdResponse falls back to the error message when the session gave no response.
        transactionRepository.updateUssdStatus(
            id = entity.id,
            status = "FAILED",
            executedAt = System.currentTimeMillis(),
            errorType = errorType,
            errorMessage = errorMessage,
            retryCount = entity.retryCount,
            nextRetryAt = null,
            ussdResponse = ussdResponse ?: errorMessage
        )
        notifier.sendAlreadyRecommendedNotification(entity)
        if (offer != null) {
            recordOfferFailure(offer)
        }
        AccessibilityController.markTransactionFinished(completedAt)
    }

    private suspend fun sendUssdRequest() = UssdUtils.chooseSimSlot(context, retryConfig)

    /**
     * Moves a message to the first active configured fallback offer and sets it back to PENDING
     * for another run, returning true. It returns false, changing nothing, when there is no
     * current offer, the message is already on a fallback or top-up offer, auto-fallback is off or
     * no target is active.
     */
    private suspend fun retryOfferPurchase(
        parsedMessage: ParsedMessageEntity,
        currentOffer: OfferEntity?,
        currentOfferName: String?,
        fallbackOfferName: String?
    ): Boolean {
        if (currentOffer == null) return false

        // Guard: don't chain fallbacks — if already on a fallback/topped-up offer, stop
        val currentName = parsedMessage.offerName
        // The suffix checked here is the one updateOfferName writes below, so a message switched
        // once is never switched again.
        if (currentName != null && currentName.endsWith("(Fallback)")) {
            return false
        }
        if (currentName != null && currentName.endsWith("(Topped Up)")) {
            return false
        }

        if (!AppSettings.isAutoFallbackEnabled(context)) return false

        val targets = AppSettings.getFallbackTargets(context, currentOffer.id)
        if (targets.isEmpty()) return false

        // First configured target that exists and is active
        val fallbackOffer = targets.firstNotNullOfOrNull { targetId ->
            offerRepository.getById(targetId)?.takeIf { it.isActive }
        }

        if (fallbackOffer == null) {
            Log.w(tag, "No active fallback offer found for offer ${currentOffer.id}")
            return false
        }

        val primaryName = currentOffer.name
        val fallbackName = fallbackOffer.name

        val parsedAmount = fallbackOffer.priceCents / 100L
        val actualPaid = currentOffer.priceCents / 100L

        val resolvedTemplate = AppSettings.resolveUssdTemplate(
            context,
            fallbackOffer.id,
            fallbackOffer.ussdTemplate
        )
        // Schedule an automatic retry for this transaction
        RetryTransactionWorker.enqueue(context, parsedMessage.id)

        // Status goes back to PENDING with time, error fields and response cleared and retryCount
        // unchanged, so the fallback run starts with the same retry budget.
        transactionRepository.updateUssdStatus(
            parsedMessage.id,
            "PENDING",
            null,
            null,
            null,
            parsedMessage.retryCount,
            null,
            null
        )
        // Repointing the link lets matchOffer's linked-offer check pick the fallback on the next
        // run.
        parsedMessageDao.updateOfferReference(parsedMessage.id, fallbackOffer.id)
        parsedMessageDao.updateOfferName(parsedMessage.id, "$fallbackName (Fallback)")
        parsedMessageDao.updateUssdDialStatus(parsedMessage.id, "PENDING", null)
        notifier.sendFallbackNotification(parsedMessage, primaryName, fallbackName)
        return true
    }

    /**
     * Offers higher-priced configured targets as top-ups instead of failing. Each active target
     * costing more than the current offer yields (difference in cents, id, offer). Example:
     * current 5,000 and target 8,000 give a top-up of 3,000 cents; an equal or cheaper target is
     * dropped.
     */
    private suspend fun recommendTopUpOptions(
        parsedMessage: ParsedMessageEntity,
        currentOffer: OfferEntity?,
        currentOfferName: String?,
        fallbackOfferName: String?
    ): Boolean {
        if (currentOffer == null) return false

        if (!AppSettings.isAutoTopupEnabled(context)) return false

        val targets = AppSettings.getTopupTargets(context, currentOffer.id)
        if (targets.isEmpty()) return false

        // Find top-ups: higher-priced offers
        val topUpOptions = targets.mapNotNull { targetId ->
            val offer = offerRepository.getById(targetId) ?: return@mapNotNull null
            if (!offer.isActive) return@mapNotNull null
            val topUpCents = offer.priceCents - currentOffer.priceCents
            if (topUpCents <= 0) return@mapNotNull null
            Triple(topUpCents, targetId, offer)
        }

        if (topUpOptions.isEmpty()) {
            Log.w(tag, "No active top-up options found for offer ${currentOffer.id}")
            return false
        }

        val primaryName = currentOffer.name
        val parsedAmount = currentOffer.priceCents / 100L
        for ((topUpCents, _, offer) in topUpOptions) {
            val topUpAmount = topUpCents / 100L
            val optionName = offer.name
            val optionPrice = offer.priceCents / 100L
        }

        // Example with two options: "TOPUP_OPTIONS:12:Weekly:3000,15:Monthly:9500", with amounts
        // in cents, stored in the error message field.
        val topUpMetadata = "TOPUP_OPTIONS:" + topUpOptions.joinToString(",") { (topUpCents, offerId, topUpOffer) ->
            "$offerId:${topUpOffer.name}:${topUpCents}"
        }

        // AWAITING_TOPUP is among the statuses that execute's pre-check and the WORKER guard treat
        // as settled, so the message is not redialed while it waits.
        transactionRepository.updateUssdStatus(
            parsedMessage.id,
            "AWAITING_TOPUP",
            System.currentTimeMillis(),
            "ALREADY_RECOMMENDED",
            topUpMetadata,
            parsedMessage.retryCount,
            null,
            fallbackOfferName ?: currentOfferName
        )

        notifier.sendTopUpSuggestion(parsedMessage, topUpOptions.map { (topUpCents, _, offer) ->
            TopupOptionFormatter(topUpCents to offer.name).toString() to offer.name
        })

        // Unlike the fallback and reschedule paths, handleOutcome does not release the session
        // after this; clearPendingDial is the only controller call.
        AccessibilityController.clearPendingDial(parsedMessage.id)
        return true
    }

    // ─── Maintenance ─────────────────────────────────────────────────────────

    fun startMaintenance() {
        // Reset stale PROCESSING messages
        scope.launch {
            // The two jobs run concurrently in the scope without waiting for each other; failures
            // are only logged.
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
                // Example: an expiry of 86,400,000 ms gives a cutoff one day before now, which is
                // handed to expireAwaitingTopUps.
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
    private suspend fun scheduleRetry(tx: ParsedMessageEntity, message: OfferEntity, reason: String?): Boolean {
        try {
            val msisdn = tx.msisdn ?: ""
            // A missing or blank number returns false, so handleOutcome falls through to
            // recordFailure.
            if (msisdn.isNullOrBlank()) return false

            // Check reschedule count against the configured maximum days
            val currentRescheduleCount = AppSettings.getRescheduleCount(context, tx.id)
            val maxDays = AppSettings.getRescheduleMaxDays(context)

            // Example: with a maximum of 3, counts 0, 1 and 2 schedule retries, and the failure at
            // count 3 gives up.
            if (currentRescheduleCount >= maxDays) {
                Log.d(tag, "Max reschedule attempts ($maxDays) exceeded for transaction ${tx.id}. Marking as FAILED.")
                // This path writes FAILED and returns false, so handleOutcome also runs
                // recordFailure for the same message.
                rescheduleFinalFailure(notifier, msisdn, tx.receipt ?: "N/A", message.name, currentRescheduleCount)
                // Clear the counter for this transaction since we're giving up
                AppSettings.clearRescheduleCount(context, tx.id)
                
                // Mark as FAILED instead of continuing to reschedule
                transactionRepository.updateUssdStatus(
                    id = tx.id,
                    status = "FAILED",
                    executedAt = System.currentTimeMillis(),
                    errorType = "ALREADY_RECOMMENDED",
                    errorMessage = "Max reschedule attempts exceeded ($maxDays days)",
                    retryCount = tx.retryCount,
                    null,
                    reason
                )
                return false
            }

            // Get the next scheduled time from the app's settings
            val tomorrowMillis = AppSettings.nextScheduledTimeMillis(context)

            // Schedule the retry for an offer that was attempted but failed
            val scheduledTxEntity = ScheduledTransactionEntity(
                phone = msisdn,
                offerId = message.id,
                offerName = message.name,
                offerPrice = message.priceCents,
                scheduledAt = tomorrowMillis,
                createdAt = System.currentTimeMillis(),
                status = "SCHEDULED",
                linkedTransactionId = tx.id
            )

            // The inserted row id becomes the alarm id below, tying the alarm broadcast to this
            // row.
            val id = database.scheduledTransactionDao().insert(scheduledTxEntity)

            // Update reschedule count in AppSettings
            AppSettings.incrementRescheduleCount(context, tx.id)

            // Format the scheduled time for notification with date
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = tomorrowMillis
            // Both formatters use US month and AM/PM names in the default time zone, so the text
            // reads as the time, then "on", then the short month and day.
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
                executedAt = System.currentTimeMillis(),
                errorType = "ALREADY_RECOMMENDED",
                errorMessage = "Auto-rescheduled for $timeWithDate",
                retryCount = tx.retryCount,
                null,
                reason
            )

            // Immediately schedule the Alarm for the new ScheduledTransaction
            scheduleAlarm(id, tomorrowMillis)

            Log.d(tag, "Scheduled retry for tx ${tx.id}")

            return true
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels; the general catch below
            // would otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // Any other exception in the steps above ends here with false, and the exception message is
            // not logged.
            Log.e(tag, "Failed to schedule retry for tx ${tx.id}")
            return false
        }
    }

    // ── Public API ─────────────────────────────────────────────────────────────

    //STEP 4 – DIAL USSD
    suspend fun execute(entity: ParsedMessageEntity) {
        // A missing app_mode counts as STANDALONE. SERVER returns at once with nothing written and
        // nothing released.
        val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE")
            ?: "STANDALONE"

        if (appMode == "SERVER") {
            return
        }

        val accessibilityController = AccessibilityController
        // The whole dial sequence is handed to runWhenReady as a block, and early exits inside it
        // use return@runWhenReady.
        accessibilityController.runWhenReady {
            // S4.1 Acquire WakeLock
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wl = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "QuabevelYetu:UssdDial"
            )
            // Timed acquire: the lock lets go by itself after 90 s even if the finally below is
            // never reached.
            wl.acquire(90_000L)

            try {
                // S4.2 Re-check DB status
                val fresh = parsedMessageDao.getById(entity.id)
                if (fresh?.status == "FAILED" ||
                    fresh?.status == "SUCCESS" ||
                    fresh?.status == "PROCESSING" ||
                    fresh?.status == "AWAITING_TOPUP"
                ) {
                    accessibilityController.finishRequest(entity.id)
                    return@runWhenReady
                }

                processParsedMessage(entity)

                // Status may have been settled while dispatching
                val current = parsedMessageDao.getById(entity.id)
                // Besides statuses written here, handleOutcome may already have written RETRYING
                // or RESCHEDULED. PROCESSING or PENDING means a session may still be running, so
                // execution goes on to wait.
                if (current?.status == "SUCCESS" ||
                    current?.status == "FAILED" ||
                    current?.status == "RETRYING" ||
                    current?.status == "AWAITING_TOPUP" ||
                    current?.status == "RESCHEDULED"
                ) {
                    accessibilityController.finishRequest(entity.id)
                    return@runWhenReady
                }

                // A non-null deferred means handleStepA started an EXPRESS dial; otherwise the
                // accessibility-session path is taken. Being one field, it only holds the latest
                // EXPRESS session of this executor.
                val sessionSnap = cachedSomething
                if (sessionSnap != null) {
                    // S4.5 Wait for the pending result via timeout
                    val dialTimeoutMs = (dialAttempts + 15).toLong() * 1000

                    try {
                        // With the default 30 s setting, the await gives up after 45 s.
                        withTimeout(dialTimeoutMs) {
                            sessionSnap.await()
                        }
                    } catch (timeout: TimeoutCancellationException) {
                        // On timeout the session is cancelled and reset. Only a message still
                        // PROCESSING is failed, so a result handleOutcome wrote in the meantime is
                        // kept.
                        accessibilityController.cancelSession()
                        accessibilityController.resetSession()
                        val latest = parsedMessageDao.getById(entity.id)
                        if (latest?.status == "PROCESSING") {
                            parsedMessageDao.updateUssdStatus(
                                entity.id,
                                "FAILED",
                                System.currentTimeMillis(),
                                "TIMEOUT",
                                "EXPRESS USSD session timed out",
                                entity.retryCount,
                                null,
                                null
                            )
                            accessibilityController.finishRequest(entity.id)
                        }
                    } finally {
                        // Cleared whether the await finished, timed out or threw, so a later
                        // execute does not wait on a stale deferred.
                        cachedSomething = null
                    }
                } else {
                    // S4.3 Wait for the USSD session to start
                    val maxWait  = 5_000L
                    val pollMs   = 200L
                    var waited   = 0L
                    // Polls every 200 ms for up to 5 s, at most 25 polls, for the controller to
                    // report ready.
                    while (!accessibilityController.isReady()) {
                        if (waited >= maxWait) break
                        delay(pollMs)
                        waited += pollMs
                    }

                    // Read again because the loop may have ended on the time limit with the
                    // controller still not ready.
                    if (accessibilityController.isReady()) {
                        // S4.4 Wait for the running session to finish
                        val accessibilityWaitMs = dialAttempts + 20
                        // Holds milliseconds, not seconds: with dialAttempts 30 this is (30 + 20) × 1000 = 50,000
                        // ms.
                        val effectiveWaitSeconds = accessibilityWaitMs.toLong() * 1000
                        // Twice the speed delay, clamped: 100 gives 400 ms, 500 gives 1,000 ms and
                        // 1,500 gives 2,000 ms.
                        val delayMs = (UssdUtils.getUssdSpeedDelay(context) * 2).coerceIn(400L, 2000L)

                        var elapsed = 0L
                        // A session that stops being ready before the limit leaves the loop with
                        // elapsed below it, and no status is written here.
                        while (accessibilityController.isReady() && elapsed < effectiveWaitSeconds) {
                            delay(delayMs)
                            elapsed += delayMs
                        }
                        // elapsed grows in steps of delayMs, so up to one step may pass beyond the
                        // limit before the timeout is declared.
                        if (elapsed >= effectiveWaitSeconds) {
                            accessibilityController.cancelSession()
                            accessibilityController.resetSession()
                            parsedMessageDao.updateUssdStatus(
                                entity.id,
                                "FAILED",
                                System.currentTimeMillis(),
                                "TIMEOUT",
                                "USSD session timed out",
                                entity.retryCount,
                                null,
                                null
                            )
                            accessibilityController.finishRequest(entity.id)
                        }
                    } else {
                        // The session never became ready; the error type depends on whether the
                        // accessibility service is running at all.
                        if (!accessibilityController.isServiceRunning()) {
                            parsedMessageDao.updateUssdStatus(
                                entity.id,
                                "FAILED",
                                System.currentTimeMillis(),
                                "ACCESSIBILITY_SERVICE_UNAVAILABLE",
                                "Accessibility service is not running. Please enable it in Settings > Accessibility.",
                                entity.retryCount,
                                null,
                                null
                            )
                        } else {
                            parsedMessageDao.updateUssdStatus(
                                entity.id,
                                "FAILED",
                                System.currentTimeMillis(),
                                "USSD_DIAL_BLOCKED",
                                "USSD dial was blocked or failed to start. Check if another USSD session is active.",
                                entity.retryCount,
                                null,
                                null
                            )
                        }
                        accessibilityController.finishRequest(entity.id)
                    }
                }

                // S4.6 Short pause before releasing the wakelock
                delay(1000L)

            } catch (e: Exception) {
                // Any exception in the steps above fails the message as PROCESS_ERROR with
                // retryCount unchanged.
                parsedMessageDao.updateUssdStatus(
                    entity.id,
                    "FAILED",
                    System.currentTimeMillis(),
                    "PROCESS_ERROR",
                    e.message,
                    entity.retryCount,
                    null,
                    null
                )
                accessibilityController.finishRequest(entity.id)
            } finally {
                // Release wakelock
                if (wl.isHeld) {
                    // isHeld is checked because the timed acquire may already have released the
                    // lock, and releasing an unheld lock throws.
                    wl.release()
                }
            }
        }
    }

    /**
     * @param success      true when the USSD purchase went through.
     * @param errorType    failure category reported for the session.
     * @param errorMessage human-readable description forwarded to the notification.
     */
    override suspend fun handleOutcome(
        entityId: Long,
        success: Boolean,
        errorType: String?,
        errorMessage: String?,
        finalResponse: String?
    ) {
        // ── Signal the waiter FIRST ──────────────────────────────────────
        cachedSomething?.complete(ExpressResult(success, errorType, errorMessage, finalResponse))
        // ── Fetch entity ──────────────────────────────────────────────────
        val entity = parsedMessageDao.getById(entityId)
        // For an unknown id, only the waiter is released: no status, notification or session
        // release follows.
        if (entity == null) {
            return
        }
        // ── Guard ─────────────────────────────────────────────────────────
        // In WORKER mode an entity that already reached a terminal status
        // is left as it is.
        val _appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        if (_appMode == "WORKER" &&
            entity.status in listOf("FAILED", "SUCCESS", "RESCHEDULED", "AWAITING_TOPUP")) {
            return
        }
        // ── Duplicate dial guard ────────────────────────
        // In WORKER mode, ALREADY_RECOMMENDED fails an entity that was dialed
        // and is still processing; anything else is ignored.
        if (_appMode == "WORKER" && errorType == "ALREADY_RECOMMENDED") {
            if (entity.status != "PROCESSING" || entity.ussdDialedAt == null) {
                return
            }
            parsedMessageDao.updateUssdStatus(
                id           = entity.id,
                status       = "FAILED",
                completedAt  = System.currentTimeMillis(),
                errorType    = "ALREADY_RECOMMENDED",
                errorMessage = errorMessage,
                retryCount   = entity.retryCount,
                nextRetryAt  = null,
                finalUssdResponse = finalResponse
            )
            // Releases the session but, unlike the requeue paths, does not call
            // processNextPending.
            AccessibilityController.releaseSession(entityId)
            return
        }
        // ── Resolve offer ─────────────────────────────────────────────────
        val offerId = parsedMessageDao.getOfferId(entityId)
        val offer: OfferEntity? = offerId?.let { offerRepository.getById(it) }
        if (!success) {
            // ── Menu changed: retry as PENDING, at most 4 times ───────────
            if (errorType == "MENU_CHANGED_SWITCHED") {
                // Example: stored count 4 gives 5, over the limit, so that report fails the
                // message. Counts 0 to 3 requeue as PENDING, four requeues in all.
                val newRetryCount = entity.retryCount   + 1
                if (newRetryCount > 4) {
                    transactionRepository.updateUssdStatus(
                        id           = entity.id,
                        status       = "FAILED",
                        executedAt   = System.currentTimeMillis(),
                        errorType    = "MENU_CHANGED",
                        errorMessage = "Menu changed. All recovery attempts exhausted (4).",
                        retryCount   = newRetryCount,
                        nextRetryAt  = null,
                        ussdResponse = finalResponse ?: errorMessage
                    )
                    notifier.sendFailureNotification(entity, "MENU_CHANGED",
                        "USSD menu changed and all templates exhausted.")
                    if (offer != null) {
                        recordOfferFailure(offer)
                    }
                    AccessibilityController.releaseSession(entityId)
                } else {
                    // The requeue clears time, error and response and stores the raised count. The
                    // session is released and the controller moves on to pending work, leaving
                    // this message PENDING.
                    transactionRepository.updateUssdStatus(
                        id           = entity.id,
                        status       = "PENDING",
                        executedAt   = null,
                        errorType    = null,
                        errorMessage = null,
                        retryCount   = newRetryCount,
                        nextRetryAt  = null,
                        ussdResponse = null
                    )
                    parsedMessageDao.updateUssdDialStatus(entity.id, "PENDING", null)
                    AccessibilityController.releaseSession(entityId)
                    AccessibilityController.processNextPending(context)
                }
            // ── Keyword Recovery ─────────────────────────────────────────
            // Patches the offer's USSD template with the discovered keyword
            // and reschedules the entity.
            } else if (errorType == "KEYWORD_RECOVERY") {
                val newRetryCount = entity.retryCount + 1
                if (newRetryCount > 4) {
                    transactionRepository.updateUssdStatus(
                        id           = entity.id,
                        status       = "FAILED",
                        executedAt   = System.currentTimeMillis(),
                        errorType    = "MENU_CHANGED",
                        errorMessage = "Menu changed. Keyword recovery exhausted (4 attempts).",
                        retryCount   = newRetryCount,
                        nextRetryAt  = null,
                        ussdResponse = finalResponse ?: errorMessage
                    )
                    notifier.sendFailureNotification(entity, "MENU_CHANGED",
                        "USSD menu changed and all templates exhausted.")
                    if (offer != null) {
                        recordOfferFailure(offer)
                    }
                    AccessibilityController.releaseSession(entityId)
                } else {
                    // Parse key=value pairs separated by '|' from errorMessage
                    val meta = errorMessage?.split("|")?.associate { part ->
                        val kv = part.split("=", limit = 2)
                        kv.getOrElse(0) { "" } to kv.getOrElse(1) { "" }
                    } ?: emptyMap()
                    val discovered = meta["discovered"]
                    val failed     = meta["failed"]
                    if (discovered != null && failed != null && offer != null) {
                        // The template patch is launched on the scope and not awaited; the status
                        // update below does not depend on it.
                        val proposed_replaced = AppSettings.replaceOptionInTemplate(offer.ussdTemplate, failed, discovered)
                        scope.launch(Dispatchers.IO) {
                            offerRepository.updateUssdTemplate(offer.id, proposed_replaced)
                        }
                    }
                    // Reschedule as PENDING
                    transactionRepository.updateUssdStatus(
                        id           = entity.id,
                        status       = "PENDING",
                        executedAt   = null,
                        errorType    = null,
                        errorMessage = null,
                        retryCount   = newRetryCount,
                        nextRetryAt  = null,
                        ussdResponse = null
                    )
                    parsedMessageDao.updateUssdDialStatus(entity.id, "PENDING", null)
                    AccessibilityController.releaseSession(entityId)
                    AccessibilityController.processNextPending(context)
                }
            } else if (errorType == "ALREADY_RECOMMENDED") {
                // The strategy is looked up per offer, and a missing offer means NONE. RESCHEDULE
                // and FALLBACK release the session when they succeed. TOPUP leaves the controller
                // to recommendTopUpOptions, and each strategy that returns false ends in
                // recordFailure.
                val recommendation = offer?.let { AppSettings.resolveStrategy(context, it.id) }
                    ?: AppSettings.RecoveryStrategy.NONE
                when (recommendation) {
                    AppSettings.RecoveryStrategy.RESCHEDULE -> {
                        if (offer != null && scheduleRetry(entity, offer, finalResponse)) {
                            AccessibilityController.releaseSession(entityId)
                        } else {
                            recordFailure(entity, offer, errorType, errorMessage, finalResponse, entityId)
                        }
                    }
                    AppSettings.RecoveryStrategy.FALLBACK -> {
                        if (retryOfferPurchase(entity, offer, errorMessage, finalResponse)) {
                            AccessibilityController.releaseSession(entityId)
                            // processNextPending follows because the message is now PENDING on its
                            // fallback offer and can be dispatched again.
                            AccessibilityController.processNextPending(context)
                        } else {
                            recordFailure(entity, offer, errorType, errorMessage, finalResponse, entityId)
                        }
                    }
                    AppSettings.RecoveryStrategy.TOPUP -> {
                        if (!recommendTopUpOptions(entity, offer, errorMessage, finalResponse)) {
                            recordFailure(entity, offer, errorType, errorMessage, finalResponse, entityId)
                        }
                    }
                    AppSettings.RecoveryStrategy.NONE -> {
                        recordFailure(entity, offer, errorType, errorMessage, finalResponse, entityId)
                    }
                    else -> {}
                }
            // ── Ambiguous timeout → wait for SMS ────────────────────────
            } else if (errorType == "TIMEOUT_AFTER_CONFIRM") {
                // The outcome is left open: CONFIRMING is written, a 45,000 ms confirmation
                // timeout is scheduled, and the message is saved as pending in the SMS
                // confirmation store with empty strings for a missing number or receipt. No offer
                // counter or notification is updated here.
                transactionRepository.updateUssdStatus(
                    id            = entity.id,
                    status        = "CONFIRMING",
                    executedAt    = System.currentTimeMillis(),
                    errorType     = errorType,
                    errorMessage  = errorMessage,
                    retryCount    = entity.retryCount,
                    nextRetryAt   = null,
                    ussdResponse = finalResponse ?: errorMessage
                )
                SmsConfirmationTimeoutWorker.scheduleConfirmationTimeout(context, entity.id, 45000L)
                app.discovery.SmsConfirmationStore.savePending(context, entity.id, entity.msisdn ?: "", entity.receipt ?: "", null)
                AccessibilityController.releaseSession(entityId)
                AccessibilityController.processNextPending(context)
            // ── Normal retry path ─────────────────────────────────────────
            } else if (retryManager.shouldRetry(errorType, entity.retryCount)) {
                val isAck = isRetryableError(errorType)
                val delay = if (isAck) {
                    // runBlocking reads the current carrier delay setting once, in seconds, so 5
                    // becomes 5,000 ms; any error while reading falls back to 3,000 ms.
                    try { runBlocking { retryConfig.carrierRetryDelaySeconds.first() }.toLong() * 1000L } catch (_: Exception) { 3000L }
                } else {
                    retryManager.getRetryDelay(entity.retryCount)
                }
                // A wall-clock time: for example, now plus a 3,000 ms delay.
                val nextRetryAt = System.currentTimeMillis() + delay

                // The count rises by one here, so shouldRetry sees the higher count on the next
                // failure.
                transactionRepository.updateUssdStatus(
                    id           = entity.id,
                    status       = "RETRYING",
                    executedAt   = System.currentTimeMillis(),
                    errorType    = errorType,
                    errorMessage = errorMessage,
                    retryCount   = entity.retryCount + 1,
                    nextRetryAt  = nextRetryAt,
                    ussdResponse = finalResponse ?: errorMessage
                )
                notifier.sendRetryNotification(entity, errorType, errorMessage, delay)
                // For carrier errors the same delay is passed on; otherwise null leaves the delay
                // to RetryManager.
                retryManager.scheduleRetry(entity, errorType ?: "UNKNOWN_ERROR", if (isAck) delay else null)
                AccessibilityController.releaseSession(entityId)
            } else {
                // For errors that are not retried, or retries that are exhausted: FAILED with the
                // count unchanged, a failure notification and an offer failure count.
                transactionRepository.updateUssdStatus(
                    id           = entity.id,
                    status       = "FAILED",
                    executedAt   = System.currentTimeMillis(),
                    errorType    = errorType,
                    errorMessage = errorMessage,
                    retryCount   = entity.retryCount,
                    nextRetryAt  = null,
                    ussdResponse = finalResponse ?: errorMessage
                )
                notifier.sendFailureNotification(entity, errorType, errorMessage)
                if (offer != null) {
                    recordOfferFailure(offer)
                }
                AccessibilityController.releaseSession(entityId)
            }
        } else {
            // ── Success ──────────────────────────────────────────────────
            transactionRepository.updateUssdStatus(
                id           = entity.id,
                status       = "SUCCESS",
                executedAt   = System.currentTimeMillis(),
                errorType    = null,
                errorMessage = null,
                retryCount   = entity.retryCount,
                nextRetryAt  = null,
                ussdResponse = finalResponse,
                profit       = offer?.commissionCents ?: 0L
            )
            // SUCCESS is written with the offer's commission as profit (0 without an offer) before
            // any notification. The subscription, overlay and chat-reply steps below are each
            // wrapped, so a failure in one does not stop the session release at the end.
            notifier.sendSuccessNotification(entity)
            if (offer != null) {
                recordOfferSuccess(offer)
            }
            try {
                // Called only on success; any error is ignored.
                SubscriptionManager2.consumeTaskSilently(context)
            } catch (_: Exception) {}
            try {
                SuccessOverlay.show(context, entity.customerName, entity.msisdn)
            } catch (_: Exception) {}
            if (offer != null) {
                // Uses safPriceCents when positive, otherwise priceCents, in shillings: 5,050
                // cents is recorded as 50.5.
                val amount = (if (offer.safPriceCents > 0L) offer.safPriceCents else offer.priceCents) / 100.0
                scope.launch(Dispatchers.IO) {
                    logger.recordSale(entityId, amount)
                }
            }
            // A chat reply waiting on this purchase is completed as successful.
            try {
                // remove takes the id out of the map, so the reply is completed once; a second
                // success for the same entity finds null.
                val replyId = ChatReplyGenerator.pendingReplyIds.remove(entityId)
                if (replyId != null) {
                    ChatReplyGenerator(context).completeReply(replyId, true, null)
                }
            } catch (_: Exception) {}
            AccessibilityController.releaseSession(entityId)
        }
        // Completed again at the end. complete returns false and changes nothing once a deferred
        // is completed, so the first call's result stands.
        cachedSomething?.complete(ExpressResult(success, errorType, errorMessage, finalResponse))
    }

    /**
     * execute awaits the deferred but does not read its result, so only completion matters to it.
     */
    private data class ExpressResult(
        val success: Boolean,
        val errorType: String?,
        private val errorMessage: String?,
        private val finalResponse: String?
    )

    /**
     * Three outcomes of matchOffer: a chosen offer; Idle when there are no active offers;
     * Cancelled when window matching rules the payment out.
     */
    private sealed class OfferSelection {
        object Cancelled : OfferSelection()
        data class MatchedOffer(val offer: OfferEntity) : OfferSelection()
        object Idle : OfferSelection()
    }

    /** Keeps [dialAttempts] at the session timeout setting, in seconds. */
    private class SubscriptionCollector(private val executor: UssdExecutor) : FlowCollector<Int> {
        /**
         * Runs for each emission of sessionTimeoutSeconds, so a changed setting applies to the
         * next dial without rebuilding the executor.
         */
        override suspend fun emit(value: Int) {
            executor.dialAttempts = value
        }
    }
}
