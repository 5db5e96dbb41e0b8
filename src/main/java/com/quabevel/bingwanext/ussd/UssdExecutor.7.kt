package com.quabevel.bingwanext.ussd

import android.content.Context
import app.autoreply.OfferRepository
import app.autoreply.StatisticsRepository
import app.autoreply.TransactionRepository
import app.orders.ChatReplyGenerator
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.ui.SuccessOverlay
import com.quabevel.bingwanext.worker.SmsConfirmationTimeoutWorker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import subscription.SubscriptionManager2

class UssdExecutor(private val context: Context) : RetryGate {

    private val TAG = "USSD-FLOW"

    /**
     * SupervisorJob keeps one failed background update from cancelling the other launched jobs.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val database: AppDatabase by lazy { AppDatabase.getDatabase(context.applicationContext) }
    private val parsedMessageDao: ParsedMessageDao by lazy { database.parsedMessageDao() }
    private val transactionRepository: TransactionRepository by lazy {
        TransactionRepository(parsedMessageDao, database.offerPerformanceDao())
    }
    private val offerRepository: OfferRepository by lazy { OfferRepository(database.offerDao()) }
    private val logger: StatisticsRepository by lazy { StatisticsRepository(context) }
    private val retryConfig: AppSettings by lazy { AppSettings(context.applicationContext) }
    private val notifier: AutoReplyManager by lazy { AutoReplyManager(context) }
    private val retryManager: RetryManager by lazy { RetryManager(context) }

    @Volatile private var dialAttempts = 0

    /**
     * Completed with every reported outcome so that a caller waiting on the
     * current session is released.
     */
    @Volatile
    private var cachedSomething: CompletableDeferred<ExpressResult>? = null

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
        // The waiter has already been released by this point, so a missing entity only skips the
        // status updates.
        if (entity == null) {
            return
        }
        // ── Guard ─────────────────────────────────────────────────────────
        // In WORKER mode an entity that already reached a terminal status
        // is left as it is.
        val _appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        // When no mode is stored it counts as STANDALONE, so this guard and the duplicate-dial
        // guard below only apply in WORKER mode.
        if (_appMode == "WORKER" &&
            entity.status in listOf("FAILED", "SUCCESS", "RESCHEDULED", "AWAITING_TOPUP")) {
            return
        }
        // ── Duplicate dial guard ────────────────────────
        // In WORKER mode, ALREADY_RECOMMENDED fails an entity that was dialed
        // and is still processing; anything else is ignored.
        if (_appMode == "WORKER" && errorType == "ALREADY_RECOMMENDED") {
            // A duplicate report for an entity that is not PROCESSING or was never dialed returns
            // without writing anything.
            if (entity.status != "PROCESSING" || entity.ussdDialedAt == null) {
                return
            }
            // The retry count is kept as is, so this failure does not use up a retry.
            parsedMessageDao.updateUssdStatus(
                id           = entity.id,
                status       = "FAILED",
                executedAt   = System.currentTimeMillis(),
                errorType    = "ALREADY_RECOMMENDED",
                errorMessage = errorMessage,
                retryCount   = entity.retryCount,
                originalText = null,
                ussdResponse = finalResponse
            )
            AccessibilityController.releaseSession(entityId)
            return
        }
        // ── Resolve offer ─────────────────────────────────────────────────
        val offerId = parsedMessageDao.getOfferId(entityId)
        val offer: OfferEntity? = offerId?.let { offerRepository.getById(it) }
        if (!success) {
            // ── Menu changed: retry as PENDING, at most 4 times ───────────
            if (errorType == "MENU_CHANGED_SWITCHED") {
                val newRetryCount = entity.retryCount   + 1
                // The count is raised before the check. A stored retryCount of 3 becomes 4 and is
                // re-queued, while 4 becomes 5 and fails. So at most 4 re-queues happen.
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
                    // The session is released first so that the next pending entity, possibly this
                    // re-queued one, can start.
                    AccessibilityController.processNextPending(context)
                }
            // ── Keyword Recovery ─────────────────────────────────────────
            // Patches the offer's USSD template with the discovered keyword
            // and reschedules the entity.
            } else if (errorType == "KEYWORD_RECOVERY") {
                val newRetryCount = entity.retryCount + 1
                // Same limit as the menu-change path: a fifth attempt fails the entity instead of
                // re-queuing it.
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
                    // The template is patched only when both keys are present and the offer
                    // resolved. Without them the entity is still re-queued below, with the
                    // template unchanged.
                    if (discovered != null && failed != null && offer != null) {
                        val proposed_replaced = AppSettings.replaceUssdTemplate(offer.ussdTemplate, failed, discovered)
                        // This update is not awaited. The re-queue and processNextPending below go
                        // ahead without waiting for the patched template to be stored.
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
                // Without a resolved offer the strategy is NONE, which records a failure.
                val recommendation = offer?.let { AppSettings.recoveryStrategyFor(context, it.id) }
                    ?: AppSettings.RecoveryStrategy.NONE
                when (recommendation) {
                    AppSettings.RecoveryStrategy.RESCHEDULE -> {
                        // RESCHEDULE needs an offer. When scheduleRetry returns false, it falls
                        // back to recording a failure.
                        if (offer != null && scheduleRetry(entity, offer, finalResponse)) {
                            AccessibilityController.releaseSession(entityId)
                        } else {
                            recordFailure(entity, offer, errorType, errorMessage, finalResponse, entityId)
                        }
                    }
                    AppSettings.RecoveryStrategy.FALLBACK -> {
                        if (retryOfferPurchase(entity, offer, errorMessage, finalResponse)) {
                            AccessibilityController.releaseSession(entityId)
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
                // The entity waits in CONFIRMING for a confirming SMS. The timeout worker is
                // scheduled to run after 45 000 ms (45 s).
                SmsConfirmationTimeoutWorker.schedule(context, entity.id, 45000L)
                AccessibilityController.releaseSession(entityId)
                AccessibilityController.processNextPending(context)
            // ── Normal retry path ─────────────────────────────────────────
            } else if (retryManager.shouldRetry(errorType, entity.retryCount)) {
                val isAck = isRetryableError(errorType)
                val delay = if (isAck) {
                    // The setting is in seconds, so 5 becomes 5000 ms. If reading it throws, 3000
                    // ms is used. runBlocking blocks the calling thread inside this suspend
                    // function.
                    try { runBlocking { retryConfig.getAckRetryDelaySeconds() }.toLong() * 1000L } catch (_: Exception) { 3000L }
                } else {
                    retryManager.getRetryDelay(entity.retryCount)
                }
                // For example, a delay of 5000 ms set when the clock reads 1 000 000 gives a
                // nextRetryAt of 1 005 000.
                val nextRetryAt = System.currentTimeMillis() + delay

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
                // An explicit delay is passed only for ack-type errors. Other errors leave it
                // null.
                retryManager.recordRetry(entity, errorType ?: "UNKNOWN_ERROR", if (isAck) delay else null)
                AccessibilityController.releaseSession(entityId)
            } else {
                // Retries are exhausted or not allowed, so the count stays unchanged on the final
                // failure.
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
            notifier.sendSuccessNotification(entity)
            if (offer != null) {
                recordOfferSuccess(offer)
            }
            // Failures in the refresh and overlay are swallowed so that sale recording, reply
            // completion and session release still run.
            try {
                SubscriptionManager2.refresh(context)
            } catch (_: Exception) {}
            try {
                SuccessOverlay.show(context, entity.customerName, entity.msisdn)
            } catch (_: Exception) {}
            if (offer != null) {
                // The saf price wins when it is positive. For example, 5000 cents gives a sale of
                // 50.0. If it is zero, priceCents is used.
                val amount = (if (offer.safPriceCents > 0L) offer.safPriceCents else offer.priceCents) / 100.0
                scope.launch(Dispatchers.IO) {
                    logger.recordSale(entityId, amount)
                }
            }
            // A chat reply waiting on this purchase is completed as successful.
            try {
                // The entry is removed before the reply is completed, so one purchase completes
                // its reply at most once.
                val replyId = ChatReplyGenerator.pendingReplyIds.remove(entityId)
                if (replyId != null) {
                    ChatReplyGenerator(context).completeReply(replyId, true, null)
                }
            } catch (_: Exception) {}
            AccessibilityController.releaseSession(entityId)
        }
        // The waiter was already completed at the top, and a completed CompletableDeferred ignores
        // a further complete() call. This second call only takes effect if the field was replaced
        // by a new, uncompleted deferred while the suspending database calls ran.
        cachedSomething?.complete(ExpressResult(success, errorType, errorMessage, finalResponse))
    }
}
