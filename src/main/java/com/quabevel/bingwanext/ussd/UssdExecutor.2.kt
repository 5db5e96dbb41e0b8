package com.quabevel.bingwanext.ussd

import android.content.Context
import app.autoreply.StatisticsRepository
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import subscription.SubscriberValidator
import subscription.SubscriptionManager2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay

/**
 * Runs one parsed payment through subscription check, offer matching and a USSD dial. Every
 * failure path writes status FAILED with an error code and keeps the entity's retry count
 * unchanged.
 */
class UssdExecutor(private val context: Context) : UssdCallback {
    private val database = AppDatabase.getInstance(context)
    private val parsedMessageDao = database.parsedMessageDao()
    private val logger = StatisticsRepository(context)
    private val retryConfig = AppSettings(context)
    private val notifier = AutoReplyManager(context)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var dialAttempts: Int = 0

    @Volatile
    private var cachedSomething: kotlinx.coroutines.CompletableDeferred<ExpressResult>? = null

    private suspend fun processParsedMessage(entity: ParsedMessageEntity) {
        // The fallback is only used for logging and for the accessibility session.
        val receipt = entity.receipt ?: "unknown"

        try {
            // With no active subscription, no status is written. The message is only released and
            // left as it was.
            if (!SubscriptionManager2.isSubscriptionActive(context)) {
                SubscriptionManager2.resolveStatus(context)
                AccessibilityController.releaseMessage(entity.id)
                return
            }

            // A payment without a customer number is failed before any offer is
            // matched, so nothing is dialed.
            if (!SubscriberValidator.containsDigit(entity.msisdn)) {
                parsedMessageDao.updateUssdStatus(
                    id = entity.id,
                    status = "FAILED",
                    timestamp = System.currentTimeMillis(),
                    errorCode = "NO_CUSTOMER_NUMBER",
                    errorMessage = "No customer number in this payment — nothing was dialed",
                    retryCount = entity.retryCount,
                    serverUssdId = null,
                    receivedAtTimestamp = null
                )
                AccessibilityController.releaseMessage(entity.id)
                return
            }

            // The offer reference is stored as soon as an offer matches, so it is recorded even if
            // dialing later fails.
            val selected = when (val selection = matchOffer(entity)) {
                is OfferSelection.MatchedOffer -> {
                    parsedMessageDao.updateOfferReference(entity.id, selection.offer.id)
                    selection.offer
                }

                OfferSelection.Idle -> {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis(),
                        errorCode = "NO_ACTIVE_OFFER",
                        errorMessage = "No active offer matched transaction",
                        retryCount = entity.retryCount,
                        serverUssdId = null,
                        receivedAtTimestamp = null
                    )
                    AccessibilityController.releaseMessage(entity.id)
                    return
                }

                // Cancelled means no active time window covers this amount at payment time. This
                // is reported apart from having no offer at all.
                OfferSelection.Cancelled -> {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis(),
                        errorCode = "NO_ACTIVE_WINDOW_FOR_PRICE",
                        errorMessage = "No active time window for this amount at payment time",
                        retryCount = entity.retryCount,
                        serverUssdId = null,
                        receivedAtTimestamp = null
                    )
                    AccessibilityController.releaseMessage(entity.id)
                    return
                }
            }

            val ussd = buildUssdMessage(selected, entity)

            val simId = sendUssdRequest()

            logDebug(
                receipt = receipt,
                templateText = ussd,
                message = "Starting USSD dial",
                subscriptionId = simId
            )

            // PROCESSING is written before the express branch, so express offers pass through this
            // status too.
            parsedMessageDao.updateUssdDialStatus(
                id = entity.id,
                status = "PROCESSING",
                timestamp = System.currentTimeMillis()
            )

            // The number comes from the built USSD text, not from entity.msisdn.
            val msisdn = extractMsisdn(ussd)

            // Express offers skip template parsing, the dialer and the accessibility session
            // below.
            if (selected.deliveryMethod == DeliveryMethod.EXPRESS) {
                executeOffer(entity, selected, ussd)
                return
            }

            // An empty step list means the template could not be parsed. That case is handled in
            // the else branch.
            val offers = parseUssdSteps(AppSettings.ussdTemplateFor(context, selected.id,
                selected.ussdTemplate), msisdn)
            if (offers.isNotEmpty()) {
                // Only the first value of the last parsed step is dialed here. The full step list
                // goes to the accessibility session below.
                val firstUssd = offers.last().first

                try {
                    val dialResult = UssdDialer(context).dial(firstUssd, simId)

                    // From here on, failures send a notification and do not release the message.
                    if (!dialResult.success) {
                        val errorMsg = dialResult.errorMessage

                        parsedMessageDao.updateUssdStatus(
                            id = entity.id,
                            status = "FAILED",
                            timestamp = System.currentTimeMillis(),
                            errorCode = "DIAL_FAILED",
                            errorMessage = errorMsg,
                            retryCount = entity.retryCount,
                            serverUssdId = null,
                            receivedAtTimestamp = null
                        )

                        notifier.sendFailureNotification(entity, "DIAL_FAILED", errorMsg)
                        return
                    }
                } catch (e: Exception) {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis(),
                        errorCode = "DIAL_EXCEPTION",
                        errorMessage = e.message,
                        retryCount = entity.retryCount,
                        serverUssdId = null,
                        receivedAtTimestamp = null
                    )

                    notifier.sendFailureNotification(entity, "DIAL_EXCEPTION", e.message)
                    return
                }

                try {
                    // A zero or negative delay skips waiting.
                    val delayMs = pickRetryDelay()
                    if (delayMs > 0) {
                        delay(delayMs)
                    }

                    // The callback is registered before the session starts, so a callback exists
                    // for this id from the session's first event.
                    AccessibilityController.registerCallback(entity.id, this)
                    val key = buildTemplate(offers, selected.name)
                    AccessibilityController.startSession(entity.id, receipt, key)
                } catch (e: Exception) {
                    parsedMessageDao.updateUssdStatus(
                        id = entity.id,
                        status = "FAILED",
                        timestamp = System.currentTimeMillis(),
                        errorCode = "ACCESSIBILITY_START_FAILED",
                        errorMessage = e.message,
                        retryCount = entity.retryCount,
                        serverUssdId = null,
                        receivedAtTimestamp = null
                    )

                    notifier.sendFailureNotification(entity, "ACCESSIBILITY_START_FAILED", e.message)
                }
            } else {
                parsedMessageDao.updateUssdStatus(
                    id = entity.id,
                    status = "FAILED",
                    timestamp = System.currentTimeMillis(),
                    errorCode = "TEMPLATE_PARSE_ERROR",
                    errorMessage = "Could not parse USSD template",
                    retryCount = entity.retryCount,
                    serverUssdId = null,
                    receivedAtTimestamp = null
                )
                notifier.sendFailureNotification(entity, "TEMPLATE_PARSE_ERROR", "Invalid USSD template")
            }

        } catch (e: Exception) {
            parsedMessageDao.updateUssdStatus(
                id = entity.id,
                status = "FAILED",
                timestamp = System.currentTimeMillis(),
                errorCode = "UNKNOWN_ERROR",
                errorMessage = e.message,
                retryCount = entity.retryCount,
                serverUssdId = null,
                receivedAtTimestamp = null
            )

            notifier.sendFailureNotification(entity, "UNKNOWN_ERROR", e.message)
        }
    }
}
