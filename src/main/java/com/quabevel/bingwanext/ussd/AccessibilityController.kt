package com.quabevel.bingwanext.ussd

import android.content.Context
import android.util.Log
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the one USSD conversation in flight, the id → callback map of the rows waiting for a
 * result, and the transaction queue; [UssdAccessibility] drives the dialog and reports here.
 */
object AccessibilityController {
    private const val TAG = "AccessibilityController"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** One USSD session on the line at a time: sales, worker flows and silent requests. */
    private val lineLock = Mutex()
    private val callbacks = ConcurrentHashMap<Long, UssdCallback>()
    /** Rows dialled whole (express): their reply is read without menu steps. */
    private val awaitingReply = ConcurrentHashMap.newKeySet<Long>()
    private val timers = ConcurrentHashMap<Long, Job>()
    private val silentCalls = AtomicInteger(0)
    /** Flows started by [startFlow] get negative ids, apart from the parsed_messages ids. */
    private val flowIds = AtomicLong(0)

    @Volatile private var appContext: Context? = null
    @Volatile private var executor: UssdExecutor? = null
    @Volatile private var queue: UssdTransactionQueue? = null
    @Volatile internal var service: UssdAccessibility? = null
    @Volatile internal var session: Session? = null

    /** A menu conversation: its id, receipt and flow, the next step to answer and what was read. */
    internal class Session(val id: Long, val receipt: String, val flow: UssdFlowDefinition, val offerId: Long?) {
        @Volatile var stepIndex = 0
        @Volatile var lastMenu: String? = null
        @Volatile var finished = false
        val trace = StringBuilder()
        var timer: Job? = null
        var stepTimer: Job? = null
    }

    /** Called once at the app's start: creates the transaction queue and starts its loop. */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        if (queue == null) {
            queue = UssdTransactionQueue(context.applicationContext).also { it.startLoop() }
        }
    }

    fun setExecutor(ussdExecutor: UssdExecutor) {
        executor = ussdExecutor
    }

    fun isServiceRunning(): Boolean = service != null

    fun isServiceEnabled(context: Context): Boolean = UssdAccessibility.UssdServiceCheck.isEnabled(context)

    /** Hands a stored PENDING row to the queue, which runs it behind its gates. */
    fun onParsedMessage(context: Context, entity: ParsedMessageEntity) {
        initialize(context)
        queue?.enqueue(entity)
    }

    fun processNextPending(context: Context) {
        initialize(context)
        queue?.refreshQueue()
    }

    fun isReady(): Boolean = session != null

    fun isExecuting(): Boolean = lineLock.isLocked

    fun isAwaitingResult(): Boolean = callbacks.isNotEmpty()

    internal fun isSilent(): Boolean = silentCalls.get() > 0

    internal fun isAwaitingReply(id: Long): Boolean = id in awaitingReply

    internal fun firstAwaitingReply(): Long? = awaitingReply.firstOrNull()

    suspend fun <T> runWhenReady(block: suspend () -> T): T = lineLock.withLock { block() }

    /** Runs a request whose reply comes back to the caller (no dialog to drive). */
    suspend fun <T> runSilently(block: suspend () -> T): T = runWhenReady {
        silentCalls.incrementAndGet()
        try { block() } finally { silentCalls.decrementAndGet() }
    }

    suspend fun <T> awaitUssdResult(block: suspend () -> T?): T? = runSilently(block)

    fun registerCallback(id: Long, callback: UssdCallback) {
        callbacks[id] = callback
    }

    fun registerPending(id: Long, callback: UssdCallback) {
        callbacks[id] = callback
        awaitingReply += id
    }

    /** Reports TIMEOUT for [id] if no reply has come within [timeoutMs]. */
    fun scheduleTimeout(id: Long, offerId: Long, timeoutMs: Long) {
        timers.put(id, scope.launch {
            delay(timeoutMs)
            Log.w(TAG, "No USSD reply for $id (offer $offerId) within ${timeoutMs}ms")
            report(id, false, "TIMEOUT", "No USSD response within ${timeoutMs / 1000}s", null)
        })?.cancel()
    }

    /** Starts the menu conversation for [id]; a dialog already on screen is read at once. */
    suspend fun startSession(id: Long, receipt: String, flow: UssdFlowDefinition) {
        val offerId = if (id > 0) appContext?.let { DatabaseProvider.get(it).parsedMessageDao().getOfferId(id) } else null
        val started = Session(id, receipt, flow, offerId)
        session = started
        service?.startTracking(started)
        started.timer = scope.launch {
            delay(flow.timeoutSeconds * 1000L)
            if (session === started) report(id, false, timeoutType(started), "USSD session timed out after ${flow.timeoutSeconds}s", started.trace.toString())
        }
        service?.readDialogLater()
    }

    /** Dials [flow]'s root code and runs its steps; the result goes to [callback]. */
    suspend fun startFlow(flow: UssdFlowDefinition, callback: UssdCallback) {
        val context = appContext ?: return
        val id = flowIds.decrementAndGet()
        registerCallback(id, callback)
        val dial = UssdDialer(context).dial(flow.rootCode, UssdUtils.chooseSimSlot(context, AppSettings(context)))
        if (!dial.success) {
            report(id, false, "DIAL_FAILED", dial.errorMessage, null)
            return
        }
        startSession(id, "FLOW$id", flow)
    }

    /** Waits for the next dialog of [current]; none within [seconds] ends the session. */
    internal fun armStepTimer(current: Session, seconds: Int) {
        val step = current.stepIndex
        current.stepTimer?.cancel()
        current.stepTimer = scope.launch {
            delay(seconds * 1000L)
            if (session === current && current.stepIndex == step) {
                report(current.id, false, timeoutType(current), "No USSD menu within ${seconds}s", current.trace.toString())
            }
        }
    }

    /** A timeout after the last step was answered may have bought the offer. */
    private fun timeoutType(current: Session) =
        if (current.stepIndex >= current.flow.steps.size && current.flow.steps.isNotEmpty()) "TIMEOUT_AFTER_CONFIRM" else "STEP_TIMEOUT"

    /** Delivers the outcome of [id] once to its callback; the session stays until released. */
    internal fun report(id: Long, success: Boolean, errorType: String?, errorMessage: String?, response: String?) {
        awaitingReply -= id
        timers.remove(id)?.cancel()
        session?.takeIf { it.id == id }?.let { it.finished = true; it.timer?.cancel(); it.stepTimer?.cancel() }
        val callback = callbacks.remove(id) ?: return
        scope.launch {
            try {
                callback.handleOutcome(id, success, errorType, errorMessage, response)
            } catch (e: Exception) {
                Log.e(TAG, "Outcome of $id failed: ${e.message}", e)
            } finally {
                // Flows of startFlow have no row to release them.
                if (id < 0) release(id)
            }
        }
    }

    /** Drops the dialog in progress without reporting it. */
    fun cancelSession() {
        val current = session ?: return
        callbacks.remove(current.id)
        service?.dismissDialog()
    }

    fun resetSession() {
        session?.let { release(it.id) }
    }

    fun finishRequest(id: Long) = release(id)

    fun releaseSession(id: Long) = release(id)

    fun releaseMessage(id: Long) = release(id)

    fun clear(id: Long) = release(id)

    fun clearPendingDial(id: Long) = release(id)

    fun clearTransaction(id: Long) = release(id)

    fun markTransactionFinished(completedAt: Long) {
        Log.d(TAG, "Transaction finished at $completedAt")
        session?.let { release(it.id) }
    }

    private fun release(id: Long) {
        callbacks.remove(id)
        awaitingReply -= id
        timers.remove(id)?.cancel()
        session?.takeIf { it.id == id }?.let { it.timer?.cancel(); it.stepTimer?.cancel(); session = null }
        queue?.markCompleted(id)
    }
}
