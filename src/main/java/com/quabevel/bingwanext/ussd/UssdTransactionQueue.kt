/*
 * Pulls queued USSD transactions from the local message table and hands them one at a time to
 * UssdExecutor, after checking the accessibility service, subscription status, automatic time and
 * blocked customers for each. startLoop launches a background coroutine that reads the settings
 * flags every 3 seconds and calls drainQueue when automation is on, processing is not paused and
 * the USSD service is enabled. enqueue and refreshQueue trigger the same drain on demand. Each
 * drain first repairs row states (due reschedules, stale RETRYING rows, abandoned PROCESSING rows)
 * and then processes up to 10 eligible rows, 2 seconds apart. The inFlightIds set and the
 * recoveryRunning flag are shared by all these coroutines, and markCompleted releases an id once
 * its execution has finished.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import app.diagnostics.AutoTimeChecker
import app.diagnostics.AutoTimeResult
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import subscription.SubscriptionManager2
import subscription.SubscriptionStatus
import java.util.concurrent.atomic.AtomicBoolean

class UssdTransactionQueue(context: Context) {
    private val appContext = context
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later enqueue, refresh
     * and loop coroutines can still run; IO suits the blocking database calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set to true only by startLoop in this class. drainQueue breaks out of its processing loop
     * while this is false, so nothing is executed before startLoop, although the repair steps
     * still run.
     */
    private val running = AtomicBoolean(false)
    private val loopJob = MutableStateFlow<Job?>(null)
    /**
     * Holds the DAO's queued count, except during a drain, when it holds the size of the current
     * batch.
     */
    private val pendingCount = MutableStateFlow(0)
    private val pendingCountFlow: StateFlow<Int> = pendingCount

    private val messageDao = DatabaseProvider.get(context).parsedMessageDao()
    private val notifier = AppSettings(context)
    private val starter = RetryManager(context)
    private val ussdExecutor = UssdExecutor(context.applicationContext)

    // Track in-flight retries to prevent concurrent processing of same transaction.
    private val inFlightIds = mutableSetOf<Long>()
    /**
     * Makes drainQueue non-reentrant: a caller that arrives while another drain is active returns
     * at once instead of waiting.
     */
    private val recoveryRunning = AtomicBoolean(false)

    init {
        // Provide accessibility service dependencies to its singleton controller.
        AccessibilityController.setExecutor(ussdExecutor)
    }

    /**
     * Claims the id atomically, so a second call for the same row returns immediately. Every
     * rejecting branch must remove the id again. On the executing path the id stays claimed until
     * markCompleted runs or drainQueue's catch releases it.
     */
    private suspend fun processEntity(entity: ParsedMessageEntity) {
        synchronized(inFlightIds) {
            if (inFlightIds.contains(entity.id)) {
                return
            }
            inFlightIds.add(entity.id)
        }

        // CRITICAL: Check if accessibility service is actually running
        // If not, mark as failed immediately instead of waiting for a timeout
        val isAccessibilityRunning = AccessibilityController.isServiceRunning()
        // Fails the row at once with a fixed code and the current retry count, so it is not left
        // waiting for an execution timeout.
        if (!isAccessibilityRunning) {
            messageDao.updateUssdStatus(
                entity.id, "FAILED",
                System.currentTimeMillis(),
                "ACCESSIBILITY_SERVICE_UNAVAILABLE",
                "Accessibility service is not running. Please enable it in Settings > Accessibility.",
                entity.retryCount,
                null,
                null
            )
            synchronized(inFlightIds) { inFlightIds.remove(entity.id) }
            return
        }
        
        // SUBSCRIPTION CHECK: Verify subscription before executing transaction
        val subscriptionStatus = SubscriptionManager2.resolveStatus(appContext)
        
        // These three statuses return without writing a status, so the row stays queued and is
        // picked up again on a later drain. Any other status is then double-checked with
        // isSubscriptionActive.
        when (subscriptionStatus) {
            subscription.SubscriptionStatus.EXPIRED,
            subscription.SubscriptionStatus.NO_TASKS,
            subscription.SubscriptionStatus.NONE -> {
                synchronized(inFlightIds) { inFlightIds.remove(entity.id) }
                return
            }
            else -> {
                if (!SubscriptionManager2.isSubscriptionActive(appContext)) {
                    synchronized(inFlightIds) { inFlightIds.remove(entity.id) }
                    return
                }
            }
        }
        
        // AUTO TIME GATE: Check automatic time/timezone BEFORE executing transaction
        val autoTimeResult = AutoTimeChecker.checkAutoTime(appContext)
        // An Error result writes its own code and message onto the row and stops before any
        // dialing.
        if (autoTimeResult is AutoTimeResult.Error) {
            // Mark as failed with auto time error - DO NOT EXECUTE
            messageDao.updateUssdStatus(
                entity.id, "FAILED",
                System.currentTimeMillis(),
                autoTimeResult.code,
                autoTimeResult.message,
                entity.retryCount,
                null,
                null
            )
            synchronized(inFlightIds) { inFlightIds.remove(entity.id) }
            return
        }
        
        // BLOCKED CUSTOMER CHECK: Verify customer is not blocked before executing
        val customerMsisdn = entity.msisdn?.trim()
        // A null or blank number skips the blocked lookup and proceeds to execution.
        if (!customerMsisdn.isNullOrBlank()) {
            val blockedCustomerDao = com.quabevel.bingwanext.data.local.DatabaseProvider.get(appContext).blockedCustomerDao()
            val isBlocked = blockedCustomerDao.isBlocked(customerMsisdn)
            if (isBlocked) {
                messageDao.updateUssdStatus(
                    entity.id, "FAILED",
                    System.currentTimeMillis(),
                    "CUSTOMER_BLOCKED",
                    "Transaction rejected: Customer is blocked",
                    entity.retryCount,
                    null,
                    null
                )
                synchronized(inFlightIds) { inFlightIds.remove(entity.id) }
                return
            }
        }
        
        // Returning leaves the id in inFlightIds, so later drains skip this row until it is
        // released.
        ussdExecutor.execute(entity)
    }

    /**
     * The passed entity is not read; the call only refreshes the count and drains whatever is
     * queued, and only when automation is enabled.
     */
    fun enqueue(transaction: ParsedMessageEntity) {
        scope.launch {
            val activationEnabled = notifier.ussdAutomationEnabled.first()
            if (!activationEnabled) return@launch
            pendingCount.value = messageDao.countQueued()
            // While paused, the count is still refreshed, but no drain starts.
            if (!notifier.processingPaused.first()) {
                drainQueue()
            }
        }
    }

    /**
     * Remove a transaction from the in-flight set and refresh the pending count.
     */
    fun markCompleted(id: Long) {
        scope.launch {
            synchronized(inFlightIds) { inFlightIds.remove(id) }
            pendingCount.value = messageDao.countQueued()
        }
    }

    /**
     * Repairs row states first and then executes. The order lets rows returned to PENDING in steps
     * 1 and 2 be selected in the same pass.
     */
    suspend fun drainQueue() {
        if (!recoveryRunning.compareAndSet(false, true)) {
            return
        }
        try {
            val now = System.currentTimeMillis()

            // 1. Reschedule queued retries that are now due.
            val rescheduledReady = messageDao.getRescheduledReady(now)
            for (entity in rescheduledReady) {
                // A failure on one row is swallowed so that the rest of the rows are still
                // updated.
                try {
                    messageDao.updateUssdStatus(entity.id, "PENDING", null, null, null, entity.retryCount, null, null)
                } catch (e: Exception) {
                    // Skip this transaction and continue with the rest.
                }
            }

            // 2. Requeue RETRYING transactions that have been stale for over 2 minutes.
            val staleRetryThreshold = now - 120000L
            val staleRetrying = messageDao.getStaleRetrying(staleRetryThreshold, 3)
            for (entity in staleRetrying) {
                try {
                    // Cancels the scheduled retry worker and clears the controller's state before
                    // requeuing, so the old retry cannot run alongside the requeued row.
                    WorkManager.getInstance(appContext).cancelUniqueWork("retry_${entity.id}")
                    AccessibilityController.clearTransaction(entity.id)
                    messageDao.updateUssdStatus(entity.id, "PENDING", null, null, null, entity.retryCount, null, null)
                } catch (e: Exception) {
                    // Skip this transaction and continue with the rest.
                }
            }

            // 3. Fail abandoned PROCESSING rows after 10+ minutes (no active runner).
            if (!AccessibilityController.isExecuting() && !AccessibilityController.isAwaitingResult()) {
                val staleProcessingThreshold = now - 600000L
                val abandonedProcessing = messageDao.getAbandonedProcessing(staleProcessingThreshold, 20)
                for (entity in abandonedProcessing) {
                    val abandonedUpdated = messageDao.forceFailAbandonedProcessing(
                        id = entity.id,
                        threshold = staleProcessingThreshold,
                        now = now
                    )
                    // Cleanup happens only when the DAO reports that a row actually changed.
                    if (abandonedUpdated > 0) {
                        WorkManager.getInstance(appContext).cancelUniqueWork("retry_${entity.id}")
                        AccessibilityController.clearTransaction(entity.id)

                        val ussdDialedAt = entity.ussdDialedAt ?: now
                        val abandonedMinutes = (now - ussdDialedAt) / 60000
                    }
                }
            }

            // Keeps rows that are not in flight and are either PENDING or PROCESSING and dialed
            // more than 60,000 ms ago. A row dialed at now − 90,000 qualifies; one dialed at now −
            // 30,000 does not. Then it takes the first 10 in DAO order.
            val queuedTransactions = messageDao.getQueuedTransactions()
                .filter { entity ->
                    val alreadyInFlight = synchronized(inFlightIds) { inFlightIds.contains(entity.id) }
                    val pendingReady = entity.status == "PENDING"
                    val isStuck = entity.status == "PROCESSING" && entity.ussdDialedAt != null &&
                            now - entity.ussdDialedAt!! > 60000L // 1 minute threshold
                    !alreadyInFlight && (pendingReady || isStuck)
                }
                .take(10)

            if (queuedTransactions.isNotEmpty()) {
                pendingCount.value = queuedTransactions.size
                for (entity in queuedTransactions) {
                    // Rechecked per row, so the batch also stops partway through if the flag is
                    // cleared.
                    if (!running.get()) break
                    try {
                        // Rows are processed sequentially, so each execute call returns before the
                        // 2-second pause and the next row.
                        processEntity(entity)
                    } catch (e: Exception) {
                        // Remove from in-flight on error.
                        synchronized(inFlightIds) { inFlightIds.remove(entity.id) }
                    }
                    // Pause between transactions.
                    delay(2000L)
                }
            } else {
                pendingCount.value = 0
            }
        } finally {
            // Runs even when an exception occurs, so the guard is always released and the count is
            // re-read from the database.
            recoveryRunning.set(false)
            pendingCount.value = messageDao.countQueued()
        }
    }

    fun startLoop() {
        // compareAndSet makes repeat calls no-ops, so executor maintenance and the loop start only
        // once.
        if (running.compareAndSet(false, true)) {
            ussdExecutor.startMaintenance()
            loopJob.value = scope.launch {
                while (running.get()) {
                    try {
                        val activationEnabled = notifier.ussdAutomationEnabled.first()
                        val paused = notifier.processingPaused.first()
                        // Pause takes priority over the automation flag; both branches that do not
                        // drain only refresh the count.
                        if (paused) {
                            pendingCount.value = messageDao.countQueued()
                        } else if (activationEnabled) {
                            // Check if USSD service is actually running before processing
                            val serviceRunning = UssdAccessibility.UssdServiceCheck.isEnabled(appContext)
                            if (!serviceRunning) {
                                // Service not running - just update count and wait
                                pendingCount.value = messageDao.countQueued()
                            } else {
                                drainQueue()
                            }
                        } else {
                            pendingCount.value = messageDao.countQueued()
                        }
                    } catch (e: Exception) {
                        // Keep the loop alive; the next pass retries.
                    }
                    // Service loop interval: 3 seconds.
                    delay(3000L)
                }
            }
        }
    }

    /**
     * Checks pause before the automation flag and does not refresh the count up front;
     * drainQueue's finally block updates it.
     */
    fun refreshQueue() {
        scope.launch {
            val paused = notifier.processingPaused.first()
            if (paused) return@launch
            val activationEnabled = notifier.ussdAutomationEnabled.first()
            if (activationEnabled) {
                drainQueue()
            }
        }
    }

    companion object
}
