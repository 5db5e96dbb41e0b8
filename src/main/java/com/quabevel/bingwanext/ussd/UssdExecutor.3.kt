package com.quabevel.bingwanext.ussd

import android.content.Context
import android.os.Build
import app.autoreply.OfferRepository
import app.autoreply.StatisticsRepository
import app.autoreply.TransactionRepository
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.dao.SubscriptionDao
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import app.diagnostics.AnomalyReporter
import app.offer.window.OfferWindowFilter
import app.offer.window.OfferWindowFilter.OfferWindowResult
import app.offer.window.TimestampFormatter
import app.settings.AppSettings
import java.util.Locale

class UssdExecutor(
    private val context: Context,
    private val tag: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val database: AppDatabase,
    private val parsedMessageDao: ParsedMessageDao,
    private val transactionRepository: TransactionRepository,
    private val subscriptionDao: SubscriptionDao,
    private val offerRepository: OfferRepository,
    private val statisticsRepository: StatisticsRepository,
    private val appSettings: AppSettings,
    private val autoReplyManager: AutoReplyManager,
    private val responseHandler: UssdResponseHandler
) : TransactionExecutor {

    @Volatile private var sessionCounter: Int = 0
    @Volatile private var activeSession: kotlinx.coroutines.CompletableDeferred<ExpressResult>? = null

    /**
     * Schedules the alarm that executes a scheduled transaction at the given time.
     */
    private fun scheduleAlarm(transactionId: Long, triggerAtMillis: Long) {
        // Every exception is caught here, so a failed scheduling never reaches the caller.
        try {
            val context = this.context
            val alarmService = context.getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager

            val intent = android.content.Intent(context, com.quabevel.bingwanext.worker.ScheduledTransactionAlarmReceiver::class.java).apply {
                action = "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION"
                putExtra("transaction_id", transactionId)
            }

            // The request code is the transaction id cut to Int. With FLAG_UPDATE_CURRENT,
            // scheduling the same id again updates the existing PendingIntent instead of adding a
            // second alarm.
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
                    alarmService.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                } else {
                    alarmService.setAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                }
            } else {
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
        // A linked offer is used only while active; an inactive one falls through to normal
        // matching.
        val explicitOfferId = parsedMessageDao.getOfferId(entity.id)
        if (explicitOfferId != null) {
            val offer = offerRepository.getById(explicitOfferId)
            if (offer?.isActive == true) {
                return OfferSelection.MatchedOffer(offer)
            }
        }

        // Ordered by category ordinal, then windowed offers (non-null startMinutes) before
        // unwindowed ones, because false sorts before true, so every firstOrNull below prefers a
        // windowed offer within the earliest category.
        val offers = offerRepository.getActive()
            .sortedWith(
                compareBy<OfferEntity>(
                    { it.category.ordinal },
                    { it.startMinutes == null }
                )
            )

        // Returns Idle even when the message had a linked offer that is now inactive.
        if (offers.isEmpty()) {
            return OfferSelection.Idle
        }

        val parsedAmountCents = entity.amountCents
        if (parsedAmountCents != null) {
            val purchaseMinutes = TimestampFormatter.minutesOfDay(entity.mpesaTimestamp, entity.receivedAt)
            when (val windowResult = OfferWindowFilter.resolve(offers = offers, amountCents = parsedAmountCents, purchaseMinutes = purchaseMinutes)) {
                is OfferWindowResult.Matched -> {
                    return OfferSelection.MatchedOffer(windowResult.offer)
                }

                // A windowed offer that does not cover this amount and time cancels outright
                // instead of falling through to the price match below.
                OfferWindowResult.NoMatch -> {
                    return OfferSelection.Cancelled
                }

                is OfferWindowResult.AmbiguousWindows -> {
                    AnomalyReporter.reportWarning(
                        category = AnomalyCategory.JOB,
                        message = "Standalone: ambiguous time-windowed offers for Ksh ${parsedAmountCents / 100.0}",
                        context = mapOf(
                            "receipt" to (entity.receipt ?: ""),
                            "offers" to windowResult.offers.joinToString(", ") {
                                "\"${it.name}\" (Ksh ${it.priceCents / 100.0})"
                            }
                        )
                    )
                    return OfferSelection.Cancelled
                }

                // Only when no offer has a window does matching continue to the exact price
                // comparison.
                OfferWindowResult.NoWindows -> Unit
            }

            val match = offers.firstOrNull { it.priceCents == parsedAmountCents }
            if (match != null) {
                return OfferSelection.MatchedOffer(match)
            }
        }

        // Reached with an amount only when no active offer costs exactly that amount. Such
        // messages fall back to the first SMS offer, messages without an amount fall back to the
        // first DATA offer, and either falls back to the first sorted offer when that category has
        // none.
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
        val phone = UssdUtils.normalizePhoneNumberForUssd(entity.msisdn)
        // Integer division drops the cents, so 5050 becomes "50"; a null amount gives "0".
        val amount = ((entity.amountCents ?: 0L) / 100).toString()
        // "{{msisdn}}", "{{ph}}" and "@" all become the phone number, so any literal "@" in a
        // template is replaced too.
        return AppSettings.getUssdTemplate(context, offer.id, offer.ussdTemplate)
            .replace("{{msisdn}}", phone)
            .replace("{{ph}}", phone)
            .replace("@", phone)
            .replace("{{amount}}", amount)
    }

    /**
     * Maps the value from [UssdUtils.getResponseTimeMs] onto one of four tiers.
     */
    private fun stepDelayMs(): Long {
        // For example, 180 ms maps to 200 and 501 ms maps to 800.
        val responseTime = UssdUtils.getResponseTimeMs(context)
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
        // Index 0 holds the dial code, read at the end of this method. Pairs with an action other
        // than "input" or "send" are skipped.
        for (index in 1 until steps.size) {
            val (value, action) = steps[index]
            val step = when (action) {
                "input" -> UssdStep(
                    expectedKeywords = listOf("enter", "number", "phone", "msisdn", "recipient", "nambari", "simu"),
                    inputValue = value,
                    timeoutSeconds = 20
                )

                "send" -> if (value == "#") {
                    UssdStep(
                        expectedKeywords = listOf(
                            "more", "#", "#:more", "next", "zaidi", "0", "1", "2", "3", "4",
                            "5", "6", "7", "8", "9", "select", "option", "menu", "choose"
                        ),
                        sendValue = value,
                        timeoutSeconds = 20
                    )
                } else {
                    UssdStep(
                        expectedKeywords = listOf(
                            "menu", "select", "choose", "option", "confirm", "0", "1", "2",
                            "3", "4", "5", "6", "7", "8", "9", "buy", "get", "bundle", "airtime", "data", "sms", "gift",
                            "tunukiwa", "minutes", "#", "more", "back"
                        ),
                        sendValue = value,
                        timeoutSeconds = 20
                    )
                }

                else -> continue
            }
            flowSteps.add(step)
        }
        // For example, "Daily Data" becomes "TEMPLATE_DAILY_DATA".
        val flowId = "TEMPLATE_" + name.replace(" ", "_").uppercase()
        // Throws NoSuchElementException when steps is empty.
        val dialCode = steps.first().first
        val defaults = UssdFlowDefaults
        val patterns = defaults.defaultPatterns()
        val mappings = defaults.defaultMappings()
        return UssdFlowDefinition(flowId, dialCode, flowSteps, patterns, mappings, 35)
    }

    /**
     * Returns the 10 to 12 digit number enclosed in asterisks in a USSD code, or a placeholder number.
     */
    private fun extractPhoneNumber(ussdCode: String): String =
        Regex("\\*([0-9]{10,12})\\*").find(ussdCode)?.groupValues?.get(1) ?: "254700000000"

    private suspend fun recordFailure(
        entity: ParsedMessageEntity,
        offer: OfferEntity?,
        errorType: String,
        errorMessage: String,
        ussdResponse: String?,
        completedAt: Long
    ) {
        // The stored completion time is taken now, while completedAt goes only to
        // AccessibilityController. A null ussdResponse is stored as the error message.
        transactionRepository.updateUssdStatus(
            transactionId = entity.id,
            status = "FAILED",
            completedAt = System.currentTimeMillis(),
            errorType = errorType,
            errorMessage = errorMessage,
            retryCount = entity.retryCount,
            resultReceiptId = null,
            ussdResponse = ussdResponse ?: errorMessage
        )
        autoReplyManager.sendAlreadyRecommendedNotification(entity)
        if (offer != null) {
            recordOfferFailure(offer)
        }
        AccessibilityController.markTransactionFinished(completedAt)
    }
}
