/*
 * Runs this device's server side of a relay WebSocket. It connects with a fleet id and token,
 * keeps each registered worker device in an in-memory map, and pushes queued jobs from
 * JobQueueManager to workers that report READY. Incoming text is parsed in routeMessage. Result,
 * ready, status and register messages pass through a per-worker channel, so each worker's replies
 * are handled one at a time, while other message types run on their own coroutines. A per-worker
 * push guard records the one job in flight and is saved to shared preferences; the direct push in
 * pushNextJob, the piggyback on result acks and the busy-reject resend on READY all check it under
 * dispatchMutex. start must run before anything is sent, and stop cancels the loops, while a
 * generation counter turns callbacks from old sockets into no-ops.
 */
package app.cloud

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.diagnostics.AppLogger
import app.diagnostics.EventLogger
import app.jobs.JobDecisions
import app.autoreply.TransactionRepository
import app.jobs.StringUtils
import app.jobs.UpdateResult
import app.jobs.WorkerRepository
import app.orders.ChatReplyGenerator
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.TopUpStatusUpdate
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.server.TransactionMirror
import com.quabevel.bingwanext.ui.SuccessOverlay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import subscription.SubscriptionStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Holds all connection, worker and dispatch state for one fleet between start and stop.
 * workerRegistry receives registrations, heartbeats and disconnect clean-up, while jobQueueManager
 * supplies jobs and takes back their statuses.
 */
class CloudDispatchClient(
    private val context: Context,
    private val jobQueueManager: JobQueueManager,
    private val workerRegistry: WorkerRepository
) {
    /**
     * Timing constants in milliseconds. A worker's lastPongAt is checked once per heartbeat round,
     * so a worker that goes silent at time T is dropped at the first round after T + 40000, which
     * is between 40 and 70 seconds after T.
     */
    companion object {
        /**
         * Fallback relay address, used when the relay_url setting is absent.
         */
        const val RELAY_WS_URL = "wss://relay.example"
        const val HEARTBEAT_INTERVAL_MS = 30_000L
        const val WORKER_TIMEOUT_MS = 40_000L
        /**
         * Sleep between dispatch-loop passes; a pass does work only while refreshNeeded is set by
         * an open socket.
         */
        const val REFRESH_DEBOUNCE_MS = 500L
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the loops and handlers
     * running beside it. stop cancels only the children, so the same scope serves a later start.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Checked by every loop and by restartSocket, scheduleReconnect and refreshState. Setting it
     * false in stop makes each loop exit after its current delay.
     */
    @Volatile
    private var running = false

    /**
     * Set by start; the fleet id goes into the relay query string and into the shared-preferences
     * key for push guards.
     */
    private var fleetId: String = ""
    /**
     * Starts as the value passed to start. refreshState replaces it with a fetched Firebase token,
     * or onTokenRefused replaces it with the HMAC-derived value; openSocket URL-encodes whichever
     * is current.
     */
    private var token: String = ""
    /**
     * Built in start with no read timeout and a 30 second ping, and dropped in stop. openSocket
     * dereferences it with !!, so a socket cannot be opened outside start and stop.
     */
    private var httpClient: OkHttpClient? = null

    /** The relay's address: the setting `relay_url` of `app_settings`, which the workers read too. */
    private val relayUrl: String
        get() = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("relay_url", null) ?: RELAY_WS_URL

    /**
     * Live per-worker flags read by dispatch. A new entry starts not idle, so a worker that has
     * just registered gets no job until it sends READY. lastPongAt starts at creation time, which
     * gives the worker a full timeout window.
     */
    data class CloudWorkerState(
        val workerId: String,
        val deviceName: String,
        @Volatile var isIdle: Boolean = false,
        @Volatile var isPaused: Boolean = false,
        @Volatile var hasNoOffers: Boolean = false,
        @Volatile var lastPongAt: Long = System.currentTimeMillis()
    )

    /**
     * Registered workers keyed by worker id. Membership decides whether sendToWorker delivers.
     * Entries are added only by handleRegister and removed only by handleWorkerDisconnected (and
     * cleared by stop).
     */
    private val workers = ConcurrentHashMap<String, CloudWorkerState>()

    /**
     * Serializes changes to isIdle and to the guard maps across the dispatch loop and the READY,
     * RESULT and STATUS handlers, so two paths cannot both hand a job to one worker. The Mutex is
     * not reentrant, so code run under it must not lock it again.
     */
    private val dispatchMutex = Mutex()
    /**
     * Maps a job id to the time its RESULT arrived. pushNextJob and findPiggybackJob find a queued
     * job here, skip it, and reset it to pending.
     */
    private val recentlyCompleted = ConcurrentHashMap<String, Long>()
    /**
     * Maps a worker id to the job id of the push still waiting for a result or status. A worker
     * with an entry counts as owned. Every change goes through markPushGuard or clearPushGuard,
     * which save the map to preferences.
     */
    private val pushGuards = ConcurrentHashMap<String, String>()
    /**
     * When each guard was set or last renewed. Ages above 90000 ms count as stale in dispatch and
     * READY handling, and above 60000 ms in the cross-worker check.
     */
    private val pushGuardTimes = ConcurrentHashMap<String, Long>()
    /**
     * The full job payload for each guarded worker, kept so a busy-rejected job can be sent again
     * on the next READY. It is not persisted, so guards restored after a restart carry no payload.
     */
    private val heldJobs = ConcurrentHashMap<String, org.json.JSONObject>()
    /**
     * When a worker answered its guarded job with a worker_busy rejection; handleReady times the
     * resend window from this value.
     */
    private val busyRejectedAt = ConcurrentHashMap<String, Long>()
    /**
     * Per-worker time of the last heartbeat written to the registry. It limits those writes to one
     * per syncThrottleMs, which is 4 seconds.
     */
    private val lastSyncPushAt = ConcurrentHashMap<String, Long>()
    private val syncThrottleMs = 4_000L

    /**
     * One unlimited message channel and one consumer coroutine per worker, created lazily in
     * routeMessage and cancelled on disconnect or stop.
     */
    private val workerChannels = ConcurrentHashMap<String, Channel<String>>()
    private val workerJobs = ConcurrentHashMap<String, Job>()

    /**
     * Per-worker time of the last "worker paused" log line, used by logPausedWorker to limit
     * repeats.
     */
    private val pausedSince = ConcurrentHashMap<String, Long>()
    /**
     * Last times the depletion and global-pause warnings were logged; together with logIntervalMs
     * they keep each warning to one per 30 seconds.
     */
    @Volatile private var lastDepletedLogAt = 0L
    @Volatile private var lastPausedLogAt = 0L
    private val logIntervalMs = 30_000L

    /**
     * Global pause flag and update watermarks, refreshed by loadSyncState every 30 seconds and
     * read by dispatch checks and heartbeat pongs.
     */
    @Volatile private var paused = false
    @Volatile private var offersUpdatedAt = 0L
    @Volatile private var customersUpdatedAt = 0L
    /**
     * Stays null until the first cache load. isStatusDepleted treats null as not depleted, so
     * dispatch can start before that load.
     */
    @Volatile private var lastSubscriptionState: SubscriptionStatus? = null

    /**
     * Current relay socket, or null between restarts.
     */
    private var socket: WebSocket? = null
    /**
     * True from scheduleReconnect until a socket opens or restartSocket runs. A close and a
     * failure on the same socket therefore schedule only one retry.
     */
    @Volatile private var reconnecting = false
    private var reconnectJob: Job? = null
    /**
     * Backoff counter; onOpen resets it to 0.
     */
    @Volatile private var reconnectAttempts = 0
    /**
     * Bumped by restartSocket, onTokenRefused and stop. Each socket listener keeps the value it
     * was created with, and every callback except onClosing returns at once when that value no
     * longer matches.
     */
    @Volatile private var generation = 0

    /**
     * Set once refreshState obtains a Firebase token. It is passed to TokenResolver.isAuthFailure
     * and cleared when a refusal leads to the HMAC retry.
     */
    @Volatile private var firebaseTokenOk = false
    /**
     * Blocks a second auth retry until a socket of the new generation opens.
     */
    @Volatile private var tokenRetryInFlight = false
    /**
     * Close code and reason recorded by onClosing and read by onClosed.
     */
    private var lastStatus: Int? = null
    private var pendingTag: String? = null
    /**
     * True only while a socket of the current generation is open. The dispatch loop skips its pass
     * while this is false, and the value is also passed to the auth-failure check.
     */
    @Volatile private var refreshNeeded = false
    /**
     * Callbacks waiting for settings_response are keyed by worker id; callbacks waiting for
     * setting_updated are keyed by "workerId:key". Each is removed when answered or when its
     * request cannot be sent, so it runs at most once. A second request with the same key replaces
     * the first callback.
     */
    private val settingsCallbacks = ConcurrentHashMap<String, (org.json.JSONObject?) -> Unit>()
    private val settingCallbacks = ConcurrentHashMap<String, (Boolean, String?) -> Unit>()

    /**
     * Receives the success flag, the worker label and the message from each subscription_result.
     */
    @Volatile private var subscriptionCallback: ((Boolean, String, String) -> Unit)? = null

    private var lastSyncWatermark: Long = 0L

    /**
     * Shared-preferences key for the guard snapshot. It includes fleetId, so it only has meaning
     * once start has set that value.
     */
    private fun pushGuardKey(): String = "guard_$fleetId"

    /**
     * Sets or replaces the guard, stamps it with the current time and saves the map. Both callers
     * hold dispatchMutex. A null payload leaves any earlier heldJobs entry in place.
     */
    private fun markPushGuard(workerId: String, jobId: String, rawPayload: org.json.JSONObject?) {
        pushGuards[workerId] = jobId
        pushGuardTimes[workerId] = System.currentTimeMillis()
        if (rawPayload != null) heldJobs[workerId] = rawPayload
        savePushGuards()
    }

    /** Pushes chat orders updated in the last 24 hours to a worker. */
    private suspend fun pushCatchUp(workerId: String) {
        // The window starts 24 * 60 * 60 * 1000 = 86400000 ms before now.
        val fallbackSince = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
        // Loads both chat orders and resolved top-up statuses for this worker since the window
        // start. A failed query yields an empty list.
        val (orders, txUpdates) = withContext(Dispatchers.IO) { loadUpdatedOrders(workerId, fallbackSince) }

        // Nothing is sent when both lists are empty; otherwise each kind goes out as its own
        // message.
        if (orders.isEmpty() && txUpdates.isEmpty()) return

        val catchUpArray = org.json.JSONArray()

        orders.forEach { order ->
            catchUpArray.put(chatOrderToJson(order))
        }

        // catchUpArray holds one entry per order, so this check is the same as orders being
        // non-empty.
        if (catchUpArray.length() > 0) {
            val msg = org.json.JSONObject().apply {
                put("type", "chat_order_update")
                put("updates", catchUpArray)
            }
            val sent = sendToWorker(workerId, msg)
            AppLogger.info("CloudDispatchClient", "Catch-up: pushed ${catchUpArray.length()} chat_order_updates to $workerId (sent=$sent)", "NETWORK")
        }

        if (txUpdates.isNotEmpty()) {
            val txArray = txStatusUpdatesToJson(txUpdates)
            val txMsg = org.json.JSONObject().apply {
                put("type", "tx_status_update")
                put("updates", txArray)
            }
            val txSent = sendToWorker(workerId, txMsg)
            AppLogger.info("CloudDispatchClient", "Catch-up: pushed ${txArray.length()} tx_status_updates to $workerId (sent=$txSent)", "NETWORK")
        }
    }

    /**
     * Sends one order as a one-element chat_order_update. Returns false for an unregistered worker
     * or a failed send.
     */
    fun pushChatOrderUpdate(workerId: String, order: ChatOrderEntity): Boolean {
        if (!workers.containsKey(workerId)) return false
        val msg = org.json.JSONObject().apply {
            put("type", "chat_order_update")
            put("updates", org.json.JSONArray().put(chatOrderToJson(order)))
        }
        val sent = sendToWorker(workerId, msg)
        if (sent) {
            AppLogger.debug("CloudDispatchClient", "Pushed chat_order_update id=${order.id} status=${order.status} to cloud worker $workerId", "NETWORK")
        }
        return sent
    }

    /** Push a tx_status_update to exactly one connected WORKER device. */
    fun pushTxStatus(workerId: String, receipt: String, status: String, offerName: String?) {
        // Uses the same filter as the mirrors sent during result processing: blank arguments and
        // updates that TransactionMirror.isStatusOnlyUpdate flags are not sent.
        pushTxStatusMirror(workerId, receipt, status, offerName)
    }

    /**
     * Asks the worker to clear its pause_processing setting and to announce itself. Only the
     * worker's later READY makes it eligible for jobs. The send results are not checked, so true
     * only means the worker was registered.
     */
    fun nudgeReconnect(workerId: String): Boolean {
        if (!workers.containsKey(workerId)) return false
        sendToWorker(workerId, org.json.JSONObject().apply {
            put("type", "update_setting")
            put("key", "pause_processing")
            put("value", "false")
        })
        sendToWorker(workerId, org.json.JSONObject().apply { put("type", "request_ready") })
        AppLogger.info("CloudDispatchClient", "Sent reconnect nudge (unpause + request_ready) to $workerId", "NETWORK")
        return true
    }

    /** Delivers a message to ONE worker. False when not connected. */
    fun sendToWorker(workerId: String, msg: org.json.JSONObject): Boolean {
        // Delivery needs both a live socket and a registered worker. target_worker_id is written
        // into msg itself, so a caller sending one object to several workers must copy it first,
        // as broadcastTxStatus does.
        val ws = socket ?: return false
        if (!workers.containsKey(workerId)) return false
        msg.put("target_worker_id", workerId)
        return try {
            ws.send(msg.toString()); true
        } catch (e: Exception) {
            AppLogger.warning("CloudDispatchClient", "Failed to send to cloud worker $workerId: ${e.message}", category = "NETWORK")
            false
        }
    }

    fun setSubscriptionCallback(callback: ((Boolean, String, String) -> Unit)?) {
        subscriptionCallback = callback
    }

    /**
     * Ignored while already running. fleetId must be set before restorePushGuards because the
     * snapshot key includes it, and the HTTP client must exist before restartSocket leads to
     * openSocket.
     */
    fun start(fleetId: String, token: String) {
        if (running) return
        running = true
        this.fleetId = fleetId
        this.token = token
        this.httpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()


        // Loads guards younger than five minutes from an earlier run, so a worker that may still
        // hold a job is not given a second one after a restart.
        restorePushGuards()

        AppLogger.info("CloudDispatchClient", "Starting Cloud Dispatch Client for fleet: $fleetId", category = "NETWORK")
        restartSocket()
        // Starts three long-lived loops: dispatch every 500 ms, pings every 30 s, and a cache
        // refresh every 30 s whose first load runs at once.
        scope.launch { dispatchLoop() }
        scope.launch { pingLoop() }
        scope.launch { refreshCache() }
    }

    /**
     * running is cleared and the generation bumped first, so closing the socket below does not
     * schedule a reconnect from its callbacks. Clearing workers makes every later sendToWorker
     * return false. Guards stay in memory and in preferences.
     */
    fun stop() {
        running = false
        generation++
        reconnectJob?.cancel()
        reconnectJob = null
        try { socket?.close(1000, "Server stopping") } catch (_: Exception) {}
        socket = null
        // Shutting down the dispatcher's executor ends this client's OkHttp threads; a later start
        // builds a new client.
        httpClient?.dispatcher?.executorService?.shutdown()
        httpClient = null
        workers.clear()
        workerJobs.values.forEach { it.cancel() }
        workerJobs.clear()
        workerChannels.values.forEach { it.cancel() }
        workerChannels.clear()
        scope.coroutineContext.cancelChildren()
        AppLogger.info("CloudDispatchClient", "Cloud Dispatch Client stopped", category = "NETWORK")
    }

    // ==================== Dispatch ====================

    /** Tries to push the next queued job to the first idle worker that accepts one. */
    suspend fun dispatchToIdleWorker(): Boolean {
        // firstOrNull stops at the first worker whose pushNextJob returns true, so at most one job
        // goes out per call. Workers earlier in the map may have been tried and turned down.
        // Returns whether a job was sent.
        val idle = workers.values.firstOrNull { worker ->
            worker.isIdle && !worker.hasNoOffers && pushNextJob(worker)
        }
        return idle != null
    }

    /**
     * Every 500 ms while a current socket is open, reports each worker's no-offers flag to the
     * queue manager under the "CLOUD" label, then tries one push per eligible idle worker. Errors
     * are logged and the loop goes on.
     */
    private suspend fun dispatchLoop() {
        while (running) {
            delay(REFRESH_DEBOUNCE_MS)
            if (!refreshNeeded) continue
            try {
                jobQueueManager.syncWorkerOfferStates("CLOUD", workers.values.associate { it.workerId to it.hasNoOffers })
                // Takes a snapshot of candidates. isIdle is checked again before each push because
                // an earlier push or a handler may have claimed the worker since.
                val idleWorkers = workers.values.filter { it.isIdle && !it.isPaused && !it.hasNoOffers }
                for (worker in idleWorkers) {
                    if (worker.isIdle) pushNextJob(worker)
                }
            } catch (e: Exception) {
                AppLogger.warning("CloudDispatchClient", "Cloud dispatch loop error: ${e.message}", category = "NETWORK")
            }
        }
    }

    /**
     * Every 30 seconds, workers past the 40 second timeout are collected and dropped after the
     * loop; the rest get a ping carrying the send time. A pong, READY or heartbeat refreshes
     * lastPongAt.
     */
    private suspend fun pingLoop() {
        while (running) {
            delay(HEARTBEAT_INTERVAL_MS)
            val now = System.currentTimeMillis()
            val timedOut = ArrayList<String>()
            for ((workerId, state) in workers) {
                if (now - state.lastPongAt > WORKER_TIMEOUT_MS) {
                    AppLogger.warning("CloudDispatchClient", "Cloud worker $workerId ping timeout", category = "NETWORK")
                    timedOut.add(workerId)
                    continue
                }
                sendToWorker(workerId, JSONObject().apply {
                    put("type", "ping")
                    put("timestamp", now)
                })
            }
            timedOut.forEach { handleWorkerDisconnected(it) }
        }
    }

    /**
     * Takes the lock so this flag change cannot interleave with a guard check in pushNextJob.
     */
    private suspend fun markWorkerIdle(worker: CloudWorkerState) {
        dispatchMutex.withLock { worker.isIdle = true }
    }

    /**
     * Hands one job to one worker in three steps. First, under the lock, it checks eligibility and
     * reserves the worker by clearing isIdle. Next, outside the lock, it fetches the job. Last,
     * under the lock again, it claims the job with a guard. Queue and network calls run outside
     * the lock so other workers are not held up. Returns true only when the job message was sent.
     */
    private suspend fun pushNextJob(worker: CloudWorkerState): Boolean {
        dispatchMutex.withLock {
            
            // A second caller that arrives after isIdle was cleared below gets false here.
            if (!worker.isIdle) return false
            
            // paused and worker.isPaused are checked through JobDecisions.eitherTrue; a true
            // result returns false, with a rate-limited log.
            if (JobDecisions.eitherTrue(paused, worker.isPaused)) {
                logPausedWorker(worker.workerId, paused)
                return false
            }
            
            if (JobDecisions.passThrough(worker.hasNoOffers)) return false
            
            val sub = lastSubscriptionState
            // EXPIRED, NO_TASKS and NONE stop dispatch, and jobs stay queued.
            if (isStatusDepleted(sub)) {
                val now = System.currentTimeMillis()
                if (now - lastDepletedLogAt >= logIntervalMs) {
                    lastDepletedLogAt = now
                    AppLogger.warning("CloudDispatchClient", "⏸️ CLOUD: Subscription depleted ($sub) — jobs queued but not dispatching to ${worker.workerId}", category = "NETWORK")
                }
                return false
            }

            
            // A guard younger than 90000 ms means the worker still owns a job. A guard set 45 s
            // ago returns false. A guard set 120 s ago is logged as stale and cleared, and
            // dispatch goes on.
            val existingGuard = pushGuards[worker.workerId]
            if (existingGuard != null) {
                // A guard with no stored time counts as set at epoch 0, so it is always stale.
                val guardAgeMs = System.currentTimeMillis() - (pushGuardTimes[worker.workerId] ?: 0L)
                if (guardAgeMs <= 90_000L) return false
                AppLogger.warning("CloudDispatchClient", "Stale push-guard cleared in dispatch: ${worker.workerId} held $existingGuard for ${guardAgeMs / 1000}s without RESULT", category = "NETWORK")
                EventLogger.log("CLOUD", EventLogger.EventType.STALE_GUARD_CLEARED, worker.workerId, existingGuard, "dispatch-path age=${guardAgeMs / 1000}s")
                clearPushGuard(worker.workerId)
            }
            // Reserves the worker before the lock is released. From here each failure path either
            // sets isIdle back to true or leaves the worker owned by a guard.
            worker.isIdle = false
        }

        // No job for this worker, so the reservation is released.
        val rawPayload = withContext(Dispatchers.IO) { fetchNextJob(worker) }
        if (rawPayload == null) {
            markWorkerIdle(worker)
            return false
        }

        // job_id comes from the nested "job" object when there is one. The top-level job_id is
        // read only when there is no "job" object, because optString returns "" rather than null
        // for a missing key. {"job":{"job_id":"J7"}} gives "J7", {"job_id":"J7"} gives "J7", and
        // {"job":{}} gives "".
        val dataObj = rawPayload.optJSONObject("job")
        val jobId = dataObj?.optString("job_id") ?: rawPayload.optString("job_id")

        // A job whose RESULT was just recorded is put back to pending through the queue manager
        // instead of being pushed again.
        if (jobId.isNotEmpty() && recentlyCompleted.containsKey(jobId)) {
            AppLogger.debug("CloudDispatchClient", "Skipping recently-completed job $jobId for ${worker.workerId}, resetting assignment", category = "NETWORK")
            withContext(Dispatchers.IO) { resetCompletedJobAssignment(jobId) }
            markWorkerIdle(worker)
            return false
        }

        var pushed = false
        var resetAssignment = false
        // Checks again, because a guard may have appeared while the fetch ran, for example a
        // piggyback from handleResult. In that case the worker stays non-idle under that guard.
        // JobDecisions.shouldReplaceJob, given both job ids, the guard age and the 90000 ms limit,
        // decides whether the fetched job is reset to pending.
        dispatchMutex.withLock {
            val existingGuard = pushGuards[worker.workerId]
            if (existingGuard != null) {
                val guardAgeMs = System.currentTimeMillis() - (pushGuardTimes[worker.workerId] ?: 0L)
                resetAssignment = JobDecisions.shouldReplaceJob(existingGuard, jobId, guardAgeMs, 90_000L)
                AppLogger.debug("CloudDispatchClient", "Aborting direct-push to ${worker.workerId}: owned by push $existingGuard (reset=$resetAssignment age=${guardAgeMs}ms)", category = "NETWORK")
                EventLogger.log("CLOUD", EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, jobId, "concurrent-outstanding-$existingGuard reset=$resetAssignment age=${guardAgeMs / 1000}s")
            } else {
                // A fresh guard on another worker for the same job blocks this push. This worker
                // becomes idle again and the job is reset.
                val crossWorkerHolder = if (jobId.isNotEmpty()) findCrossWorkerHolder(jobId, worker.workerId) else null
                if (crossWorkerHolder != null) {
                    AppLogger.warning("CloudDispatchClient", "Cross-worker dispatch blocked: $jobId held by $crossWorkerHolder, not pushing to ${worker.workerId}", category = "NETWORK")
                    EventLogger.log("CLOUD", EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, jobId, "cross-worker direct-push held-by-$crossWorkerHolder")
                    worker.isIdle = true
                    resetAssignment = true
                } else {
                    // The guard is set before the send, so a READY or RESULT that races with it
                    // already sees the worker as owned.
                    markPushGuard(worker.workerId, jobId, rawPayload)
                    pushed = true
                }
            }
        }

        if (!pushed) {
            // The reset runs only for a non-empty job id.
            if (resetAssignment && jobId.isNotEmpty()) {
                withContext(Dispatchers.IO) { abortDirectPush(jobId) }
            }
            return false
        }

        // Pending chat-order and top-up updates for this worker ride along on the job message as
        // chat_order_updates and tx_status_updates. Each key is left out when its list is empty.
        val (orders, txs) = withContext(Dispatchers.IO) { loadResolvedOffers(worker) }

        val jobMsg = org.json.JSONObject().apply {
            put("type", "job")
            put("data", rawPayload)
            if (orders.isNotEmpty()) {
                val arr = org.json.JSONArray()
                orders.forEach { arr.put(chatOrderToJson(it)) }
                put("chat_order_updates", arr)
            }
            if (txs.isNotEmpty()) {
                put("tx_status_updates", txStatusUpdatesToJson(txs))
            }
        }
        // On a failed send the guard is removed only if it still names this job, since a handler
        // may have replaced it in the meantime.
        val sent = sendToWorker(worker.workerId, jobMsg)
        if (sent) {
            AppLogger.info("CloudDispatchClient", "CLOUD PUSHED job $jobId to worker ${worker.workerId}", "NETWORK")
            EventLogger.log("CLOUD", EventLogger.EventType.PUSH, worker.workerId, jobId, "direct-push")
        } else {
            dispatchMutex.withLock {
                if (pushGuards[worker.workerId] == jobId) clearPushGuard(worker.workerId)
                worker.isIdle = true
            }
            AppLogger.warning("CloudDispatchClient", "CLOUD PUSH FAILED for job $jobId to ${worker.workerId}, marking worker idle again", category = "NETWORK")
        }
        return sent
    }

    /**
     * Picks a job to attach to a RESULT ack. It runs under the dispatchMutex held by handleResult.
     * It makes the same eligibility checks as pushNextJob, except that a guard naming the job just
     * completed counts as free. It neither clears isIdle nor sets a guard; the caller does both
     * when a payload comes back. Returns null in every blocked case, and resets the job to pending
     * when it was recently completed or is held by another worker.
     */
    private suspend fun findPiggybackJob(
        worker: CloudWorkerState,
        completedJobId: String
    ): JSONObject? {
        if (!worker.isIdle) return null
        
        val currentGuard = pushGuards[worker.workerId]
        if (currentGuard != null && currentGuard != completedJobId) return null

        if (JobDecisions.eitherTrue(paused, worker.isPaused) || JobDecisions.passThrough(worker.hasNoOffers)) return null
        val sub = lastSubscriptionState
        if (isStatusDepleted(sub)) return null

        val rawPayload = withContext(Dispatchers.IO) { lookupCandidateJob(worker) } ?: return null

        val dataObj = rawPayload.optJSONObject("job")
        val jobId = dataObj?.optString("job_id") ?: rawPayload.optString("job_id")

        if (jobId.isNotEmpty() && recentlyCompleted.containsKey(jobId)) {
            withContext(Dispatchers.IO) { handlePiggybackCompleted(jobId) }
            return null
        }

        
        // The fetched job is the one this worker already holds, so it is not sent twice.
        if (jobId.isNotEmpty() && pushGuards[worker.workerId] == jobId) return null

        
        if (jobId.isNotEmpty()) {
            val crossWorkerHolder = findCrossWorkerHolder(jobId, worker.workerId)
            if (crossWorkerHolder != null) {
                AppLogger.warning("CloudDispatchClient", "Cross-worker piggyback blocked: $jobId held by $crossWorkerHolder, not piggybacking to ${worker.workerId}", category = "NETWORK")
                EventLogger.log("CLOUD", EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, jobId, "cross-worker piggyback held-by-$crossWorkerHolder")
                withContext(Dispatchers.IO) { handlePiggybackCrossWorker(jobId) }
                return null
            }
        }

        return rawPayload
    }

    // ==================== State ====================

    private fun broadcastStatus() {
        // Sends a local broadcast in which is_running is always true; it is sent only on register
        // and disconnect. Failures are swallowed.
        try {
            val intent = Intent("com.quabevel.bingwanext.server.STATUS_UPDATE").apply {
                putExtra("is_running", true)
                putExtra("worker_count", workers.size)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    /**
     * Loads settings and subscription state at once and then every 30 seconds. A failed load keeps
     * the previous values.
     */
    private suspend fun refreshCache() {
        while (running) {
            try {
                withContext(Dispatchers.IO) { loadSyncState() }
            } catch (e: Exception) {
                AppLogger.warning("CloudDispatchClient", "Cloud cache refresh error: ${e.message}", category = "NETWORK")
            }
            delay(30_000L)
        }
    }

    // ==================== Relay socket ====================

    private fun restartSocket() {
        // Drops any current socket without a close handshake and bumps the generation, so that
        // socket's callbacks become no-ops. Then it starts refreshState for the new generation.
        // Clearing reconnecting here lets a later failure schedule the next backoff.
        if (!running) return
        reconnectJob?.cancel()
        reconnecting = false
        refreshNeeded = false
        try { socket?.cancel() } catch (_: Exception) {}
        socket = null
        val gen = ++generation
        // The job is kept in reconnectJob, so a later restart or stop cancels a token fetch still
        // in progress.
        reconnectJob = scope.launch { refreshState(gen) }
    }

    private fun scheduleReconnect() {
        if (!running || reconnecting) return
        reconnecting = true
        refreshNeeded = false
        reconnectAttempts++
        // Exponential backoff: 1s, 2s, 4s, 8s, 16s, capped at 30s.
        val delayMs = ((1L shl (reconnectAttempts - 1).coerceAtMost(4)) * 1000L).coerceAtMost(30_000L)
        AppLogger.info("CloudDispatchClient", "Reconnecting to relay in ${delayMs}ms (attempt $reconnectAttempts)", "NETWORK")
        reconnectJob = scope.launch {
            delay(delayMs)
            restartSocket()
        }
    }

    /**
     * The relay address is read from settings on each connect, so a changed relay_url takes effect
     * at the next reconnect. Each listener captures gen and checks it against the current
     * generation in every callback except onClosing.
     */
    private fun openSocket(gen: Int) {
        val url = "$relayUrl?role=server&fleet_id=$fleetId&token=${TokenResolver.encodeForUrl(token)}"
        val request = Request.Builder().url(url).build()
        AppLogger.info("CloudDispatchClient", "Connecting to relay: fleet=$fleetId (gen=$gen, attempt=$reconnectAttempts)", "NETWORK")
        socket = httpClient!!.newWebSocket(request, object : WebSocketListener() {
            // An open of the current generation enables dispatch, resets backoff and allows a
            // later auth retry.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (gen != generation) return
                refreshNeeded = true
                reconnecting = false
                reconnectAttempts = 0
                tokenRetryInFlight = false
            }

            // Messages from an older socket are dropped.
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen != generation) return
                routeMessage(text)
            }

            // Records the server's close code and reason for onClosed, then answers the close with
            // code 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                lastStatus = code
                pendingTag = reason
                webSocket.close(1000, null)
            }

            // A close stops dispatch. Unless onTokenRefused takes it as a token refusal, the
            // backoff reconnect starts.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != generation) return
                refreshNeeded = false
                if (!onTokenRefused(lastStatus, pendingTag, code)) scheduleReconnect()
            }

            // Handles a failure the same way as a close, passing the HTTP response code if any and
            // the exception message to the refusal check.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (gen != generation) return
                refreshNeeded = false
                if (!onTokenRefused(response?.code, t.message, lastStatus)) scheduleReconnect()
            }
        })
    }

    /**
     * Returns true when it has taken over the reconnect itself. Only one retry runs at a time,
     * because tokenRetryInFlight stays set until a socket opens. When TokenResolver.isAuthFailure
     * accepts the codes and text, it does four things: it replaces the token with
     * DeviceInfoProvider.hmacFleetId(fleetId), it calls TokenResolver.blockForThreeHours and
     * RetryCounter.record, and it opens a socket of a new generation at once, without the
     * refreshState token fetch or any backoff.
     */
    private fun onTokenRefused(code: Int?, body: String?, status: Int?): Boolean {
        if (tokenRetryInFlight) return false
        if (!TokenResolver.isAuthFailure(firebaseTokenOk, refreshNeeded, code, body, status)) return false
        tokenRetryInFlight = true
        firebaseTokenOk = false
        refreshNeeded = false
        TokenResolver.blockForThreeHours(System.currentTimeMillis())
        RetryCounter.record(code ?: status ?: 0)
        token = DeviceInfoProvider.hmacFleetId(fleetId)
        generation++
        val gen = generation
        AppLogger.warning("CloudDispatchClient", "Relay refused the Firebase token; retrying with HMAC", category = "NETWORK")
        openSocket(gen)
        return true
    }

    /** Result, ready, status and register messages are handled in order per worker. */
    private fun routeMessage(text: String) {
        // Messages that change a worker's dispatch state go through that worker's channel in
        // arrival order, so a RESULT is fully handled before a later READY from the same worker.
        // All other types, and messages without a worker_id, run on separate coroutines with no
        // ordering.
        try {
            val msg = JSONObject(text)
            val type = msg.optString("type", "")
            val workerId = msg.optString("worker_id", "")
            if (setOf("result", "ready", "status", "register").contains(type) && workerId.isNotEmpty()) {
                // If two threads create a channel at once, putIfAbsent keeps the one stored first,
                // and this call sends into that one.
                var channel = workerChannels[workerId]
                if (channel == null) {
                    val created = Channel<String>(Channel.UNLIMITED)
                    channel = created
                    workerJobs[workerId] = scope.launch {
                        for (message in created) handleMessage(message)
                    }
                    val existing = workerChannels.putIfAbsent(workerId, created)
                    if (existing != null) channel = existing
                }
                // trySend on an unlimited channel fails only when the channel is closed, as after
                // the worker disconnected; the message is then dropped.
                channel.trySend(text)
                return
            }
            // JSON parse errors land in the catch below and are logged.
            scope.launch { handleMessage(text) }
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error routing relay message: ${e.message}", e, "NETWORK")
        }
    }

    // ==================== Relay messages ====================

    private suspend fun handleMessage(text: String) {
        // Dispatches on type; a missing worker_id reads as "". Exceptions, including missing
        // required fields read with getString, are logged and the message is dropped.
        try {
            val msg = JSONObject(text)
            val type = msg.optString("type", "")
            val workerId = msg.optString("worker_id", "")
            when (type) {
                "chat_incoming" -> handleChatSms(workerId, msg)
                "sync_offers" -> handleSyncOffers(workerId)
                "template_discovery" -> handleTemplateDiscovery(workerId, msg)
                "result" -> handleResult(workerId, msg)
                "status" -> handleStatus(workerId, msg)
                "register" -> handleRegister(msg, workerId)
                "worker_connected" -> AppLogger.info("CloudDispatchClient", "Relay: Worker $workerId connected to fleet", "NETWORK")
                "subscription_result" -> handleSubscriptionResult(workerId, msg)
                "pong" -> {
                    // A pong only refreshes the liveness time.
                    workers[workerId]?.lastPongAt = System.currentTimeMillis()
                }
                "settings_response" -> handleSettingsResponse(workerId, msg)
                "ready" -> handleReady(workerId)
                "heartbeat" -> handleHeartbeat(workerId, msg)
                "sync_customers" -> handleSyncCustomers(workerId, msg)
                "commission_report" -> handleCommissionReport(workerId, msg)
                "chat_orders_cancel" -> handleChatOrdersCancel(workerId, msg)
                "chat_orders_delete" -> handleChatOrdersDelete(workerId, msg)
                "setting_updated" -> handleSettingUpdated(workerId, msg)
                "worker_disconnected" -> handleWorkerDisconnected(workerId)
                "check_receipt" -> handleCheckReceipt(workerId, msg)
                "cancel_job" -> handleCancelJob(workerId, msg)
                else -> AppLogger.warning("CloudDispatchClient", "Unknown relay message type: $type", category = "NETWORK")
            }
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error handling relay message: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * A register carrying this device's own worker_id from worker_prefs is ignored, so that id is
     * not added to workers. Re-registration replaces the state with a fresh, non-idle entry, so
     * the worker needs READY again before it gets jobs. The last 24 hours of orders and top-up
     * statuses are sent in the background.
     */
    private suspend fun handleRegister(msg: JSONObject, workerId: String) {
        val ownWorkerId = localWorkerId()
        if (ownWorkerId != null && workerId == ownWorkerId) {
            AppLogger.warning("CloudDispatchClient", "Ignored self-registration attempt from server's own worker_id ($workerId) — likely a stale sticky-restarted WorkerService", category = "NETWORK")
            return
        }
        val deviceName = msg.optString("device_name", workerId)
        workers[workerId] = CloudWorkerState(workerId, deviceName)
        workerRegistry.registerWorker(workerId, deviceName, "cloud", emptyList())
        sendToWorker(workerId, JSONObject().apply {
            put("type", "registered")
            put("message", "Connected via Cloud Mode")
        })
        AppLogger.info("CloudDispatchClient", "Cloud worker $workerId ($deviceName) registered (${workers.size} total)", "NETWORK")
        broadcastStatus()
        launchCatchUpPush(workerId)
    }

    /**
     * READY from an unregistered worker is ignored. Otherwise it refreshes liveness and, when a
     * guard is set, decides whether this READY ends the guard before the worker is made idle.
     */
    private suspend fun handleReady(workerId: String) {
        val worker = workers[workerId] ?: return
        worker.lastPongAt = System.currentTimeMillis()
        val guard = pushGuards[workerId]
        // The cases run as follows. With no busy-reject and a guard of 90 s or less, READY is
        // ignored. With no busy-reject and an older guard, the guard is cleared and the worker is
        // recovered. If the busy-reject came 1 to 30 s ago, the held payload is resent with a
        // renewed guard; with no payload, for example a guard restored from preferences, the guard
        // is cleared and the job reset. Past 30 s, the guard is cleared and the job reset.
        if (guard != null) {
            val guardAgeMs = System.currentTimeMillis() - (pushGuardTimes[workerId] ?: 0L)
            val rejectedAt = busyRejectedAt[workerId]
            if (rejectedAt == null) {
                if (guardAgeMs <= 90_000L) {
                    AppLogger.debug("CloudDispatchClient", "Ignoring READY from $workerId — job $guard still pending (age=${guardAgeMs / 1000}s)", "NETWORK")
                    return
                }
                val ageSec = guardAgeMs / 1000
                AppLogger.warning("CloudDispatchClient", "Stale push-guard auto-cleared: $workerId held $guard for ${ageSec}s without RESULT — recovering worker", category = "NETWORK")
                EventLogger.log("CLOUD", EventLogger.EventType.STALE_GUARD_CLEARED, workerId, guard, "age=${ageSec}s")
                clearPushGuard(workerId)
            } else {
                val sinceRejectMs = System.currentTimeMillis() - rejectedAt
                if (sinceRejectMs <= 30_000L) {
                    // This return leaves the guard and the busy mark in place, so a READY arriving
                    // after the first second handles them. For a reject at t, a READY at t+0.4 s
                    // is ignored and a READY at t+3 s triggers the resend.
                    if (sinceRejectMs < 1_000L) return
                    val held = heldJobs[workerId]
                    if (held != null) {
                        // The worker rejected this job as busy; hand it the same job again now that it is free.
                        val sent = dispatchMutex.withLock {
                            pushGuardTimes[workerId] = System.currentTimeMillis()
                            busyRejectedAt.remove(workerId)
                            sendToWorker(workerId, JSONObject().apply {
                                put("type", "job")
                                put("data", held)
                            })
                        }
                        AppLogger.info("CloudDispatchClient", "Re-delivered held job $guard to now-free worker $workerId (sent=$sent)", "NETWORK")
                        return
                    }
                    dispatchMutex.withLock { clearPushGuard(workerId) }
                    releaseHoldWithoutPayload(guard)
                } else {
                    AppLogger.warning("CloudDispatchClient", "Held job $guard for $workerId exceeded 30s — releasing to queue", category = "NETWORK")
                    dispatchMutex.withLock { clearPushGuard(workerId) }
                    releaseHoldOnTtl(guard)
                }
            }
        }
        // Reached with no guard or with a guard just cleared. hasNoOffers is reset, so the worker
        // counts as having offers until a heartbeat or a rejection says otherwise.
        worker.isIdle = true
        worker.hasNoOffers = false
        AppLogger.debug("CloudDispatchClient", "Cloud worker $workerId is READY", "NETWORK")
        pushNextJob(worker)
    }

    /**
     * job_id and status are required; getString throws when either is missing, and the message is
     * dropped. Other fields are optional. A matched_offer_id of 0 or less counts as absent, and a
     * blank final USSD response counts as none.
     */
    private suspend fun handleResult(workerId: String, msg: JSONObject) {
        val jobId = msg.getString("job_id")
        val status = msg.getString("status")
        val errorType: String? = msg.optString("error_type", null)
        val errorMessage: String? = msg.optString("error_message", null)
        val commission = msg.optDouble("commission", 0.0)
        val receipt: String? = msg.optString("receipt", null)
        val keywordTemplate: String? = msg.optString("keyword_discovered_template", null)
        val keywordOfferId = if (msg.has("keyword_offer_id")) msg.optLong("keyword_offer_id", 0L) else null
        val matchedOfferId = if (msg.has("matched_offer_id")) msg.optLong("matched_offer_id", 0L).takeIf { it > 0L } else null
        val finalUssdResponse = msg.optString("final_ussd_response", null)?.takeUnless { it.isBlank() }

        AppLogger.info("CloudDispatchClient", "Cloud job result from $workerId: $jobId -> $status", "NETWORK")
        EventLogger.log("CLOUD", EventLogger.EventType.RESULT, workerId, jobId, "$status/${errorType?.takeIf { it.isNotEmpty() } ?: "-"}")
        // Marks the job completed before anything else, so a concurrent dispatch or piggyback
        // lookup does not send it again.
        recentlyCompleted[jobId] = System.currentTimeMillis()

        // An error object is passed on only for FAILED with an error_type.
        val errorObj = if (status == "FAILED" && errorType != null) {
            JSONObject().apply {
                put("error_type", errorType)
                put("message", errorMessage ?: "Worker job failed")
            }
        } else {
            null
        }
        // The database status update runs before the ack. Its UpdateResult steers
        // processResultTask.
        val outcome = withContext(Dispatchers.IO) { recordJobResult(jobId, status, errorObj, workerId, receipt) }

        val worker = workers[workerId]
        val ack = JSONObject().apply {
            put("type", "ack")
            put("job_id", jobId)
            put("final_status", status)
            put("success", true)
        }
        var yieldedTo: String? = null
        var nextJobId: String? = null
        // If the worker is gone, only its guard is cleared and there is no piggyback. The ack is
        // still attempted, and it fails because the worker is not registered.
        if (worker == null) {
            dispatchMutex.withLock { clearPushGuard(workerId) }
        } else {
            dispatchMutex.withLock {
                val guard = pushGuards[workerId]
                // A guard naming another job means a push for that job owns the worker, so it gets
                // no piggyback and is left non-idle.
                if (guard != null && guard != jobId) {
                    yieldedTo = guard
                    AppLogger.warning("CloudDispatchClient", "Piggyback yielded: $workerId is owned by in-flight push $guard (result was for $jobId)", category = "NETWORK")
                    EventLogger.log("CLOUD", EventLogger.EventType.DUP_PUSH_BLOCKED, workerId, jobId, "piggyback-yielded-to-$guard")
                } else {
                    // The worker is marked idle first because findPiggybackJob returns null for a
                    // non-idle worker.
                    worker.isIdle = true
                    // Attach the next job to the ack so the worker does not wait for a separate push.
                    val nextJob = findPiggybackJob(worker, jobId)
                    if (nextJob != null) {
                        ack.put("next_job", nextJob)
                        // When no job id is found in the payload, the guard is stored under the
                        // literal "?".
                        val nextId = (nextJob.optJSONObject("job")?.optString("job_id") ?: nextJob.optString("job_id")).ifEmpty { "?" }
                        nextJobId = nextId
                        markPushGuard(workerId, nextId, nextJob)
                        worker.isIdle = false
                    } else {
                        // With no next job, the completed job's guard is removed and the worker
                        // stays idle for the dispatch loop.
                        clearPushGuard(workerId)
                    }
                }
            }
        }

        val piggybacked = nextJobId
        if (piggybacked != null) {
            AppLogger.info("CloudDispatchClient", "CLOUD ACK+DISPATCH: ack $jobId + piggybacked $piggybacked to $workerId", "NETWORK")
            EventLogger.log("CLOUD", EventLogger.EventType.PIGGYBACK_HIT, workerId, piggybacked, "for-prev-$jobId")
        } else {
            EventLogger.log("CLOUD", EventLogger.EventType.PIGGYBACK_MISS, workerId, jobId, "no-pending-job")
        }

        // If the ack fails for a registered worker, the worker is made idle again unless it
        // yielded to another push.
        val sent = sendToWorker(workerId, ack)
        if (sent || worker == null) {
            if (sent) {
                EventLogger.log("CLOUD", EventLogger.EventType.ACK_SENT, workerId, jobId)
                if (piggybacked != null) {
                    EventLogger.log("CLOUD", EventLogger.EventType.PUSH, workerId, piggybacked, "piggyback")
                }
            }
        } else {
            if (yieldedTo == null) {
                dispatchMutex.withLock { worker.isIdle = true }
            }
            AppLogger.warning("CloudDispatchClient", "CLOUD ACK send failed for $workerId, marking idle", category = "NETWORK")
            EventLogger.log("CLOUD", EventLogger.EventType.ACK_FAILED, workerId, jobId)
        }

        // The remaining side effects run on a background coroutine after the ack, so they do not
        // delay the worker's next step.
        scope.launch(Dispatchers.IO) {
            processResultTask(
                outcome,
                receipt,
                jobId,
                status,
                errorType,
                errorMessage,
                matchedOfferId,
                workerId,
                commission,
                finalUssdResponse
            )
        }
    }

    /**
     * A status other than REJECTED clears the worker's guard, whichever job it names, and syncs
     * the status in the background. REJECTED with reason worker_busy for the guarded job keeps the
     * guard and stamps busyRejectedAt, so handleReady can resend. Any other rejection clears a
     * matching guard, sets the worker non-idle (plus paused or no-offers for those reasons) and
     * hands the job to the queue manager. An ack is sent in every case.
     */
    private suspend fun handleStatus(workerId: String, msg: JSONObject) {
        val jobId = msg.getString("job_id")
        val status = msg.getString("status")
        val result = msg.optJSONObject("result")
        AppLogger.info("CloudDispatchClient", "Cloud status update from $workerId: $jobId -> $status", "NETWORK")
        if (status == "REJECTED") {
            val reason = result?.optString("reason") ?: ""
            val worker = workers[workerId]
            if (reason == "worker_busy" && pushGuards[workerId] == jobId) {
                busyRejectedAt[workerId] = System.currentTimeMillis()
                // The worker stays non-idle until its next READY, which handleReady turns into a
                // resend.
                worker?.isIdle = false
                AppLogger.info("CloudDispatchClient", "Worker $workerId busy-rejected $jobId — holding for re-attempt on next READY", "NETWORK")
            } else {
                dispatchMutex.withLock {
                    if (pushGuards[workerId] == jobId) clearPushGuard(workerId)
                    if (worker != null) {
                        worker.isIdle = false
                        if (reason == "worker_paused") worker.isPaused = true
                        if (reason == "worker_no_offers") worker.hasNoOffers = true
                    }
                }
                scope.launch(Dispatchers.IO) { rejectedJobReset(reason, jobId, workerId) }
            }
        } else {
            dispatchMutex.withLock { clearPushGuard(workerId) }
            scope.launch(Dispatchers.IO) { jobStatusSync(jobId, status, result, workerId) }
        }
        sendToWorker(workerId, JSONObject().apply {
            put("type", "ack")
            put("job_id", jobId)
            put("success", true)
        })
    }

    /**
     * Updates liveness and flags. A missing stats object or is_paused resets isPaused to false,
     * while hasNoOffers changes only when has_active_offers is present. Registry writes are
     * throttled to one per 4000 ms per worker: heartbeats at 0, 3 and 5 s write at 0 and 5. The
     * pong returns the offer and customer update times cached by refreshCache.
     */
    private suspend fun handleHeartbeat(workerId: String, msg: JSONObject) {
        val worker = workers[workerId] ?: return
        worker.lastPongAt = System.currentTimeMillis()
        val stats = msg.optJSONObject("stats")
        worker.isPaused = stats?.optBoolean("is_paused", false) ?: false
        if (stats != null && stats.has("has_active_offers")) {
            worker.hasNoOffers = !stats.optBoolean("has_active_offers", true)
        }
        val now = System.currentTimeMillis()
        if (now - (lastSyncPushAt[workerId] ?: 0L) >= syncThrottleMs) {
            lastSyncPushAt[workerId] = now
            scope.launch(Dispatchers.IO) { applyHeartbeatUpdate(stats, workerId) }
        }
        sendToWorker(workerId, JSONObject().apply {
            put("type", "pong")
            put("offers_updated_at", offersUpdatedAt)
            put("customers_updated_at", customersUpdatedAt)
        })
    }

    private suspend fun handleSyncOffers(workerId: String) {
        AppLogger.info("CloudDispatchClient", "Offer sync request from cloud worker $workerId", "NETWORK")
        scope.launch(Dispatchers.IO) { syncOffers(workerId) }
    }

    /**
     * The presence of limit selects paging. limit defaults to 500 and is clamped to 1..1000, so 0
     * becomes 1 and 5000 becomes 1000. A since_phone key, even an empty one, selects keyset
     * paging. Without limit, every customer updated since the timestamp is sent in batches.
     */
    private suspend fun handleSyncCustomers(workerId: String, msg: JSONObject) {
        val since = msg.optLong("since", 0L)
        if (msg.has("limit")) {
            handlePagedCustomerSync(
                workerId,
                since,
                if (msg.has("since_phone")) msg.optString("since_phone", "") else null,
                msg.optInt("limit", 500).coerceIn(1, 1000),
                msg.optInt("req_id", 0)
            )
            return
        }
        AppLogger.info("CloudDispatchClient", "Customer sync request from cloud worker $workerId (since=$since)", "NETWORK")
        scope.launch(Dispatchers.IO) { syncCustomers(since, workerId) }
    }

    private fun handlePagedCustomerSync(workerId: String, since: Long, sincePhone: String?, limit: Int, reqId: Int) {
        val keyset = sincePhone != null
        AppLogger.info("CloudDispatchClient", "Customer sync (paged) from cloud worker $workerId (since=$since, keyset=$keyset, limit=$limit, req=$reqId)", "NETWORK")
        scope.launch(Dispatchers.IO) { syncCustomersPaged(sincePhone, since, limit, workerId, reqId) }
    }

    /**
     * Either id may be null; the queue manager decides what to cancel.
     */
    private fun handleCancelJob(workerId: String, msg: JSONObject) {
        val jobId: String? = msg.optString("job_id", null)
        val receipt: String? = msg.optString("receipt", null)
        val reason = msg.optString("reason", "Cancelled by worker")
        AppLogger.info("CloudDispatchClient", "Cancel job request from $workerId: jobId=$jobId receipt=$receipt", "NETWORK")
        scope.launch(Dispatchers.IO) { cancelRelayJob(jobId, receipt, reason) }
    }

    /**
     * Messages with a blank sender or body are dropped without a reply.
     */
    private fun handleChatSms(workerId: String, msg: org.json.JSONObject) {
        val sender = msg.optString("sender", "")
        val body = msg.optString("body", "")
        if (sender.isBlank() || body.isBlank()) return
        AppLogger.info("CloudDispatchClient", "Chat SMS from $sender via cloud worker $workerId", "NETWORK")
        scope.launch(Dispatchers.IO) { handleChatIncoming(msg, sender, body, workerId) }
    }

    private fun handleChatOrdersCancel(workerId: String, msg: JSONObject) {
        val orderIds = msg.optJSONArray("order_ids") ?: return
        scope.launch(Dispatchers.IO) { cancelChatOrders(orderIds, workerId) }
    }

    private fun handleChatOrdersDelete(workerId: String, msg: JSONObject) {
        val orderIds = msg.optJSONArray("order_ids") ?: return
        scope.launch(Dispatchers.IO) { deleteChatOrders(orderIds, workerId) }
    }

    /**
     * A blank receipt is answered with safe_to_execute true at once, with no database lookup.
     */
    private fun handleCheckReceipt(workerId: String, msg: JSONObject) {
        val receipt = msg.optString("receipt", "")
        if (receipt.isBlank()) {
            sendToWorker(workerId, JSONObject().apply {
                put("type", "check_receipt_result")
                put("safe_to_execute", true)
            })
            return
        }
        scope.launch(Dispatchers.IO) { checkReceipt(receipt, workerId) }
    }

    /**
     * Only the receipt is acted on; amount and msisdn are logged. amountCents / 100 is integer
     * division, so 1250 logs as 12.
     */
    private fun handleCommissionReport(workerId: String, msg: JSONObject) {
        val receipt: String? = msg.optString("receipt", null)
        val amountCents = msg.optLong("amount_cents", 0L)
        val msisdn: String? = msg.optString("msisdn", null)
        msg.optString("message", null)
        AppLogger.info("CloudDispatchClient", "Commission report from $workerId: Ksh ${amountCents / 100} for $msisdn", "NETWORK")
        scope.launch(Dispatchers.IO) { processCommissionReport(receipt) }
    }

    /**
     * Runs and removes the callback that updateSetting registered for the same worker and key. A
     * reply with no waiting callback is ignored.
     */
    private fun handleSettingUpdated(workerId: String, msg: JSONObject) {
        val key = msg.optString("key", "")
        val success = msg.optBoolean("success", false)
        val message: String? = msg.optString("message", null)
        val callbackId = "$workerId:$key"
        settingCallbacks.remove(callbackId)?.invoke(success, message)
    }

    /**
     * A missing settings object reaches the callback as null.
     */
    private fun handleSettingsResponse(workerId: String, msg: JSONObject) {
        val settings = msg.optJSONObject("settings")
        settingsCallbacks.remove(workerId)?.invoke(settings)
    }

    /**
     * The label is the device name when the worker is registered, otherwise the raw worker id.
     */
    private fun handleSubscriptionResult(workerId: String, msg: JSONObject) {
        val success = msg.optBoolean("success", false)
        val message = msg.optString("message", "")
        val label = workers[workerId]?.deviceName ?: workerId
        if (success) {
            AppLogger.info("CloudDispatchClient", "Subscription result from $label: $message", "SUBSCRIPTION")
        } else {
            AppLogger.warning("CloudDispatchClient", "Subscription failed on $label: $message", category = "SUBSCRIPTION")
        }
        subscriptionCallback?.invoke(success, label, message)
    }

    private fun handleTemplateDiscovery(workerId: String, msg: JSONObject) {
        val offerId = msg.optLong("offer_id", 0L)
        val template = msg.optString("template", "")
        if (offerId > 0L && !template.isBlank()) {
            AppLogger.info("CloudDispatchClient", "Template discovery from $workerId: offer=$offerId template=$template", "NETWORK")
        }
    }

    /**
     * Removes the worker from the in-memory maps, cancels its message consumer, and resets its
     * database jobs in the background. Called from the pingLoop timeout, from worker_disconnected
     * and from forceDisconnectWorker. Cancelling the channel discards any queued messages not yet
     * handled.
     */
    private fun handleWorkerDisconnected(workerId: String) {
        workers.remove(workerId)
        lastSyncPushAt.remove(workerId)
        clearPushGuard(workerId)
        workerJobs.remove(workerId)?.cancel()
        workerChannels.remove(workerId)?.cancel()
        AppLogger.info("CloudDispatchClient", "Cloud worker $workerId disconnected (${workers.size} remaining)", "NETWORK")
        scope.launch(Dispatchers.IO) { markWorkerOffline(workerId) }
        broadcastStatus()
    }

    /**
     * Returns the worker_id stored in worker_prefs on this device, or null.
     */
    private fun localWorkerId(): String? =
        context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).getString("worker_id", null)

    // ==================== Background work ====================

    private suspend fun refreshState(gen: Int) {
        // Fetches a token first. If a restart or stop happened during the fetch, the generation
        // differs and no socket opens. A null token keeps the previous one.
        val firebaseToken = TokenResolver.fetchFirebaseToken()
        if (gen != generation || !running) return
        if (firebaseToken != null) {
            token = firebaseToken
            firebaseTokenOk = true
        }
        openSocket(gen)
    }

    /**
     * Reads the values used by dispatch checks and by heartbeat pongs.
     */
    private suspend fun loadSyncState() {
        offersUpdatedAt = jobQueueManager.offersUpdatedAt()
        customersUpdatedAt = jobQueueManager.customersUpdatedAt()
        lastSyncWatermark = System.currentTimeMillis()
        paused = jobQueueManager.isProcessingPaused()
        lastSubscriptionState = jobQueueManager.subscriptionStatus()
    }

    /**
     * Each query is guarded separately, so one failing still returns the rows of the other.
     */
    private suspend fun loadUpdatedOrders(responseTarget: String, sinceMs: Long): Pair<List<ChatOrderEntity>, List<TopUpStatusUpdate>> {
        return try {
            val db = DatabaseProvider.get(context)
            val orders = try { db.chatOrderDao().getUpdatedOrdersForWorker(responseTarget, sinceMs) } catch (_: Exception) { emptyList() }
            val topUps = try { db.parsedMessageDao().getResolvedTopUpsByWorker(responseTarget, sinceMs) } catch (_: Exception) { emptyList() }
            Pair(orders, topUps)
        } catch (_: Exception) {
            Pair(emptyList(), emptyList())
        }
    }

    /**
     * Both fetch helpers make the same queue-manager call for this worker id.
     */
    private suspend fun fetchNextJob(worker: CloudWorkerState): JSONObject? =
        jobQueueManager.nextJobFor(worker.workerId)

    private suspend fun lookupCandidateJob(worker: CloudWorkerState): JSONObject? =
        jobQueueManager.nextJobFor(worker.workerId)

    private suspend fun loadResolvedOffers(worker: CloudWorkerState): Pair<List<ChatOrderEntity>, List<TopUpStatusUpdate>> =
        jobQueueManager.pendingUpdatesFor(worker.workerId)

    /**
     * These four helpers all put the job back to pending; each is named for the path that gave up
     * on it.
     */
    private suspend fun resetCompletedJobAssignment(jobId: String) {
        jobQueueManager.resetToPending(jobId)
    }

    private suspend fun abortDirectPush(jobId: String) {
        jobQueueManager.resetToPending(jobId)
    }

    private suspend fun handlePiggybackCompleted(jobId: String) {
        jobQueueManager.resetToPending(jobId)
    }

    private suspend fun handlePiggybackCrossWorker(jobId: String) {
        jobQueueManager.resetToPending(jobId)
    }

    /**
     * Fire-and-forget reset used when a busy-rejected hold passes 30 s; errors are dropped.
     */
    private fun releaseHoldOnTtl(jobId: String) {
        scope.launch {
            try {
                jobQueueManager.resetToPending(jobId)
            } catch (e: Exception) {
                // Release failures are ignored.
            }
        }
    }

    /**
     * Fire-and-forget reset used when a busy-rejected hold has no stored payload to resend.
     */
    private fun releaseHoldWithoutPayload(jobId: String) {
        scope.launch {
            try {
                jobQueueManager.resetToPending(jobId)
            } catch (e: Exception) {
                // Release failures are ignored.
            }
        }
    }

    /**
     * Catch-up errors are only logged and do not undo the registration.
     */
    private fun launchCatchUpPush(target: String) {
        scope.launch {
            try {
                pushCatchUp(target)
            } catch (e: Exception) {
                AppLogger.warning("CloudDispatchClient", "Catch-up push failed for " + target + ": " + e.message, null, "NETWORK")
            }
        }
    }

    /**
     * The returned UpdateResult, for example WRITE_THROUGH, drives the auto-pilot and
     * inline-status branches in processResultTask.
     */
    private suspend fun recordJobResult(
        jobId: String,
        status: String,
        errorObj: org.json.JSONObject?,
        workerId: String,
        receipt: String?
    ): UpdateResult {
        return jobQueueManager.updateJobStatus(jobId, status, errorObj, workerId, receipt)
    }

    /**
     * Steps run in order: optional auto-pilot, orphan clean-up, chat reply, offer id fill-in,
     * transaction status update, origin stamping and mirror pushes, worker stats, commission flag
     * and success overlay, a corrected ack, then pruning of recentlyCompleted. The parsed message
     * is read by receipt again in later steps, so each sees the writes of earlier ones. An
     * exception outside the inner try blocks stops the later steps and is logged.
     */
    private suspend fun processResultTask(
        job: UpdateResult,
        receipt: String?,
        jobId: String,
        status: String?,
        errorType: String?,
        extra: String?,
        offerId: Long?,
        workerId: String,
        commission: Double,
        ussdResponse: String?
    ) {
        try {
            val dao = DatabaseProvider.get(context)
            var finalJob = job

            // Determine if this is a worker-local job (server has no record in its DB)
            val serverJobRecord = if (!receipt.isNullOrEmpty()) dao.jobQueueDao().getJobById(jobId) else null
            // A job counts as worker-local when it has a receipt and StringUtils.isServerJobId
            // rejects its id.
            val isWorkerLocalJob = !receipt.isNullOrEmpty() && !StringUtils.isServerJobId(jobId)

            // A3: verbose auto-pilot gate diagnostic — trace the ALREADY_RECOMMENDED path
            AppLogger.info("CloudDispatchClient",
                "A3_GATE jobId=$jobId receipt=${receipt ?: "<none>"} serverJob=${if (serverJobRecord == null) "null" else "present(${serverJobRecord.status})"} isWorkerLocalJob=$isWorkerLocalJob inlineOutcome=$job status=$status errorType=$errorType",
                "A3_AUTOPILOT")

            // 1. Determine outcome via Auto-Pilot if needed
            if (finalJob == UpdateResult.WRITE_THROUGH && isWorkerLocalJob) {
                // The auto-pilot is tried only for a worker-local FAILED with ALREADY_RECOMMENDED
                // after a WRITE_THROUGH update. If it succeeds, finalJob changes, so the orphan
                // clean-up and the inline status write below are skipped.
                if (status == "FAILED" && errorType == "ALREADY_RECOMMENDED") {
                    AppLogger.info("CloudDispatchClient", "Job $jobId not in server DB — attempting auto-pilot via receipt $receipt", "NETWORK")
                    if (jobQueueManager.attemptAutoPilot(context, receipt!!)) {
                        finalJob = UpdateResult.HANDLED_BY_AUTOPILOT
                    }
                }
            }

            // 2. If this worker-local job still has a pending server record for the receipt, complete it
            if (isWorkerLocalJob && finalJob == UpdateResult.WRITE_THROUGH) {
                val orphaned = dao.jobQueueDao().getJobByReceipt(receipt!!)
                // A server job with the same receipt that is still RETRYING, ASSIGNED or PENDING
                // is closed. A COMPLETED or SUCCESS report closes it as COMPLETED; any other
                // report closes it as FAILED.
                if (orphaned != null && listOf("RETRYING", "ASSIGNED", "PENDING").contains(orphaned.status)) {
                    val targetStatus =
                        if (status == "COMPLETED" || status == "SUCCESS") "COMPLETED" else "FAILED"
                    dao.jobQueueDao().completeJob(orphaned.id, targetStatus, System.currentTimeMillis())
                    AppLogger.info(
                        "CloudDispatchClient",
                        "Cleaned up orphaned server job ${orphaned.id} (was ${orphaned.status} -> $targetStatus)",
                        "NETWORK"
                    )
                }
            }

            // 3.6 Autonomous chat reply
            try {
                // Reply failures are ignored, so they do not stop stats and acks.
                val chatGen = ChatReplyGenerator(context)
                chatGen.sendReply(
                    derivedReceiptId = jobId,
                    isSuccess = (status == "SUCCESS" || status == "COMPLETED"),
                    responseMessage = extra,
                    subStatus = status
                )
            } catch (e: Exception) { /* Chat reply failures are ignored */ }

            // Set offerId only if currently null
            if (offerId != null && !receipt.isNullOrEmpty()) {
                // An offer id already set on the message is not overwritten.
                val msg = dao.parsedMessageDao().getByReceipt(receipt)
                if (msg != null && msg.offerId == null) {
                    dao.parsedMessageDao().updateOfferId(msg.id, offerId)
                }
            }

            // 4. Update ParsedMessage status for inline-handled jobs
            if (finalJob.isHandledInline() && receipt != null) {
                // Decide target status based on result
                val targetStatus = if (status == "COMPLETED") "SUCCESS" else status
                // COMPLETED is stored as SUCCESS; any other reported status is stored as given.
                val repo = TransactionRepository(context)
                val msg = dao.parsedMessageDao().getByReceipt(receipt)
                if (msg != null) {
                    // The commission falls back in steps. A reported 0.0 falls back to the offer's
                    // commissionCents, and an offer that is missing or has 0 falls back to the
                    // message's own commissionCents. A reported 150.0 is stored as 150. detail
                    // records the worker's device name while it is registered.
                    val worker = workers[workerId]
                    // Prefer commission reported by the worker, fall back to the offer's commission, then the message's own
                    val commCents = commission.toLong().let { cents ->
                        if (cents != 0L) cents
                        else msg.offerId?.let { dao.offerDao().getById(it)?.commissionCents } ?: 0L
                    }.let { cents -> if (cents == 0L) msg.commissionCents else cents }
                    // Store COMPLETED as SUCCESS
                    repo.updateUssdStatus(
                        msg.id,
                        targetStatus!!,
                        System.currentTimeMillis(),
                        errorType,
                        extra,
                        msg.retryCount,
                        null,
                        ussdResponse ?: msg.finalUssdResponse,
                        msg.priority,
                        profit = commCents,
                        detail = worker?.deviceName
                    )
                }
            }

            // Propagation: update originalWorkerId on the parsed message record AND mirror
            // the authoritative status back to the originating worker.
            if (!receipt.isNullOrEmpty()) {
                try {
                    // The first worker to report a receipt is stamped as its origin when none is
                    // set.
                    val msgForSync = dao.parsedMessageDao().getByReceipt(receipt)
                    if (msgForSync != null) {
                        if (msgForSync.originalWorkerId == null) {
                            dao.parsedMessageDao().updateOriginalWorkerId(msgForSync.id, workerId)
                            AppLogger.info("CloudDispatchClient", "Stamped originalWorkerId=$workerId on tx ${msgForSync.id} (receipt=$receipt) at report-time", "NETWORK")
                        }
                        // Mirror status back to the originating worker
                        val normalized = msgForSync.status ?: ""
                        // The stored status goes to the origin worker when that differs from the
                        // reporter. It also goes to the reporter when stored and reported statuses
                        // disagree after COMPLETED maps to SUCCESS. If B reports COMPLETED for A's
                        // receipt and SUCCESS is stored, A gets SUCCESS and B gets nothing more.
                        val originWorker = msgForSync.originalWorkerId ?: workerId
                        if (normalized.isNotEmpty()) {
                            if (originWorker != workerId) {
                                pushTxStatusMirror(originWorker, receipt, normalized, msgForSync.offerName)
                            }
                            // Also mirror to the reporting worker if status diverges from the submitted one
                            val storedStatus = normalized
                            val reportedStatus = if (status == "COMPLETED") "SUCCESS" else status
                            if (storedStatus != reportedStatus) {
                                pushTxStatusMirror(workerId, receipt, normalized, msgForSync.offerName)
                            }
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.warning("CloudDispatchClient", "Cross-worker mirror push failed for receipt=$receipt: ${e.message}", category = "NETWORK")
                }
            }

            // 5. Update worker stats (safely)
            // Guard: skip if the job is assigned to a different worker than the reporting one
            val jobForStats = dao.jobQueueDao().getJobById(jobId)
            // Stats are counted only when the job is not assigned to another worker; a missing job
            // or a missing assignment counts for the reporter. totalProcessed grows on every
            // status. Success counts SUCCESS and COMPLETED, and failure counts only FAILED, so
            // CANCELLED raises only the total.
            val assignedWorker = jobForStats?.assignedWorkerId
            if (assignedWorker != null && assignedWorker != workerId) {
                AppLogger.warning("CloudDispatchClient", "Skipping stats update: job $jobId assigned to $assignedWorker but result reported by $workerId", category = "NETWORK")
            } else {
                val worker = dao.workerDao().getWorkerById(workerId)
                if (worker != null) {
                    val newSuccess = worker.successCount + if (status == "SUCCESS" || status == "COMPLETED") 1 else 0
                    val newFailure = worker.failureCount + if (status == "FAILED") 1 else 0
                    dao.workerDao().updateWorkerStats(
                        workerId,
                        worker.totalProcessed + 1,
                        newSuccess,
                        newFailure
                    )
                }
            }

            // 6. Mark commission as processed
            val resultMsg =
                if (receipt != null) dao.parsedMessageDao().getByReceipt(receipt) else null
            if (resultMsg != null) {
                // The commission is marked processed only when the reported amount is above 0; the
                // overlay shows only for SUCCESS or COMPLETED.
                if (commission > 0) {
                    TransactionRepository(context).setCommissionProcessed(resultMsg.id, true)
                }

                if (status == "SUCCESS" || status == "COMPLETED") {
                    SuccessOverlay.show(context, resultMsg.customerName, resultMsg.msisdn)
                }
            }

            // Ghost-Ack: send a corrected ACK so the worker knows the resolved final status.
            val finalMsg = if (receipt != null) dao.parsedMessageDao().getByReceipt(receipt) else null
            // A second ack goes out when the stored status differs from the reported one. If a
            // worker reports COMPLETED and SUCCESS is stored, it receives final_status SUCCESS
            // with corrected true. Without a receipt nothing is sent.
            val finalStatus = finalMsg?.status
            // Only send corrected ACK if the stored status differs from what the worker reported
            if (finalStatus != null && finalStatus != status) {
                val correctedAck = JSONObject().apply {
                    put("type", "ack")
                    put("job_id", jobId)
                    put("final_status", finalStatus)
                    put("receipt", receipt)
                    put("success", true)
                    put("corrected", true)
                }
                sendToWorker(workerId, correctedAck)
            }

            // Cleanup: evict entries older than 1s
            val nowCleanup = System.currentTimeMillis()
            recentlyCompleted.entries.removeIf { (_, completedAt) -> completedAt < nowCleanup - 1000 }

        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Background result processing failed for job $jobId: ${e.message}", e, category = "NETWORK")
        }
    }

    /**
     * The queue manager gets the rejection reason and decides what happens to the job.
     */
    private suspend fun rejectedJobReset(reason: String, jobId: String, workerId: String) {
        jobQueueManager.handleRejectedJob(jobId, reason, workerId)
    }

    private suspend fun jobStatusSync(
        jobId: String,
        status: String,
        result: org.json.JSONObject?,
        workerId: String
    ) {
        jobQueueManager.applyStatus(jobId, status, result, workerId)
    }

    private suspend fun cancelRelayJob(jobId: String?, receipt: String?, reason: String) {
        jobQueueManager.cancelJob(jobId, receipt, reason)
    }

    /**
     * Option defaults are a 30-minute expiry, with direct orders and the menu keyword enabled. The
     * chat_response is sent first. When the generator produced an SMS reply, a job to send it is
     * queued for the same worker, with the sender used as the receipt number. Any failure is
     * answered with success false and the exception text.
     */
    private suspend fun handleChatIncoming(
        json: JSONObject, sender: String, body: String, responseTarget: String,
    ) {
        try {
            val rawOfferIds = json.optJSONArray("chat_visible_offer_ids")
            val visibleOfferIds = if (rawOfferIds != null) {
                (0 until rawOfferIds.length()).map { rawOfferIds.getLong(it) }
            } else emptyList<Long>()

            val paymentOption = json.optString("payment_option", "")
            val expiryMinutes = json.optInt("order_expiry_minutes", 30)
            val directOrderEnabled = json.optBoolean("direct_order_enabled", true)
            val menuKeywordEnabled = json.optBoolean("menu_keyword_enabled", true)
            val supportContact = json.optString("support_contact", "")

            val generator = ChatReplyGenerator(context)

            val result = generator.processMessage(
                sender = sender,
                message = body,
                responseTarget = responseTarget,
                allowedOfferIds = visibleOfferIds,
                paymentOption = paymentOption,
                expiryMinutes = expiryMinutes,
                directOrderEnabled = directOrderEnabled,
                menuKeywordEnabled = menuKeywordEnabled,
                supportContact = supportContact,
            )

            val response = JSONObject()
            response.put("type", "chat_response")
            response.put("success", true)
            response.put("handled", result.wasHandled)
            result.smsReply?.let { response.put("reply", it) }
            result.sessionId?.let { response.put("session_id", it) }
            result.orderId?.let { response.put("order_id", it) }

            sendToWorker(responseTarget, response)

            if (result.smsReply != null) {
                val jobId = jobQueueManager.createJob(
                    senderNumber = sender,
                    message = result.smsReply,
                    receiptNumber = sender,
                    source = "Shop Chat Reply",
                    targetWorker = responseTarget,
                )
                AppLogger.info("CloudDispatchClient", "SMS reply job created: $jobId for $sender (target: $responseTarget)", "NETWORK")
            }

        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Chat incoming error: ${e.message}", e, "NETWORK")
            val errorResponse = JSONObject()
            errorResponse.put("type", "chat_response")
            errorResponse.put("success", false)
            errorResponse.put("error", e.message)
            sendToWorker(responseTarget, errorResponse)
        }
    }

    /**
     * A non-numeric id throws while the list is built, before any database call, so nothing in
     * that batch is cancelled.
     */
    private suspend fun cancelChatOrders(orderIds: JSONArray, responseTarget: String) {
        try {
            val ids = (0 until orderIds.length()).map { orderIds.getLong(it) }
            val db = DatabaseProvider.get(context)
            val cancelled = db.chatOrderDao().cancelOrders(ids)
            AppLogger.info("CloudDispatchClient", "Cancelled $cancelled chat orders from cloud worker $responseTarget", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Chat orders cancel error: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * Orders are cancelled before they are deleted. The logged count is the number of ids
     * requested, not rows changed.
     */
    private suspend fun deleteChatOrders(ids: JSONArray, cloudWorkerId: String) {
        try {
            val idList = (0 until ids.length()).map { ids.getLong(it) }
            val db = DatabaseProvider.get(context)
            db.chatOrderDao().cancelOrders(idList)
            db.chatOrderDao().deleteByIds(idList)
            AppLogger.info("CloudDispatchClient", "Deleted ${idList.size} chat orders from cloud worker $cloudWorkerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Chat orders delete error: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * safe_to_execute is false when the receipt's job is COMPLETED or SUCCESS, or its transaction
     * is SUCCESS; a missing row reports NONE. A job that is FAILED with a transaction that is
     * SUCCESS gives false.
     */
    private suspend fun checkReceipt(receipt: String, cloudWorkerId: String) {
        try {
            val db = DatabaseProvider.get(context)
            val existingJob = db.jobQueueDao().getJobByReceipt(receipt)
            val existingTx = db.parsedMessageDao().getByReceipt(receipt)

            val safeToExecute = when {
                existingJob != null && (existingJob.status == "COMPLETED" || existingJob.status == "SUCCESS") -> false
                existingTx != null && existingTx.status == "SUCCESS" -> false
                else -> true
            }

            if (!safeToExecute) {
                AppLogger.warning("CloudDispatchClient", "CHECK-RECEIPT: $receipt already completed (job=${existingJob?.status}, tx=${existingTx?.status})", null, "NETWORK")
            }

            sendToWorker(cloudWorkerId, JSONObject().apply {
                put("type", "check_receipt_result")
                put("safe_to_execute", safeToExecute)
                put("job_status", existingJob?.status ?: "NONE")
                put("tx_status", existingTx?.status ?: "NONE")
            })
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Check receipt error: ${e.message}", e, "NETWORK")
            // A failed lookup still answers the worker, reporting the receipt as not safe
            sendToWorker(cloudWorkerId, JSONObject().apply {
                put("type", "check_receipt_result")
                put("safe_to_execute", false)
            })
        }
    }

    /**
     * A null, empty or unknown receipt changes nothing.
     */
    private suspend fun processCommissionReport(receipt: String?) {
        try {
            if (receipt.isNullOrEmpty()) return
            val db = DatabaseProvider.get(context)
            val parsedMsg = db.parsedMessageDao().getByReceipt(receipt) ?: return
            TransactionRepository(context).setCommissionProcessed(parsedMsg.id, true)
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error processing commission report: ${e.message}", e, "NETWORK")
        }
    }

    // =========================================================================
    //  OFFER SYNC — sends the worker a fresh snapshot of active offers and settings
    // =========================================================================
    private suspend fun syncOffers(workerId: String) {
        // Sends only active offers, with per-offer settings read from AppSettings. The time window
        // is sent only when both bounds exist. The alternative template goes with its active mode
        // only when one exists. List settings go as comma-joined ids, and offers_empty marks an
        // empty list explicitly.
        try {
            val ctx = context
            val db = DatabaseProvider.get(ctx)
            val settings = AppSettings
            val offers = db.offerDao().getActive()
            val arr = JSONArray()
            for (offer in offers) {
                val topupTargets = settings.getTopupTargets(ctx, offer.id)
                val fallbackTargets = settings.getFallbackTargets(ctx, offer.id)
                val altTpl = settings.getAlternativeUssd(ctx, offer.id)
                val activeMode = settings.getActiveUssdOffer(ctx, offer.id)
                val keyword = settings.getKeyword(ctx, offer.id)
                arr.put(JSONObject().apply {
                    put("id", offer.id)
                    put("name", offer.name)
                    put("category", offer.category.name)
                    put("price_cents", offer.priceCents)
                    put("saf_price_cents", offer.safPriceCents)
                    put("ussd_template", offer.ussdTemplate)
                    put("delivery_method", offer.deliveryMethod.name)
                    put("priority", offer.priority)
                    put("is_active", offer.isActive)
                    put("is_chat_visible", offer.isChatVisible)
                    put("is_online_visible", offer.isOnlineVisible)
                    put("commission_cents", offer.commissionCents)
                    if (offer.windowStartMinutes != null && offer.windowEndMinutes != null) {
                        put("window_start_minutes", offer.windowStartMinutes)
                        put("window_end_minutes", offer.windowEndMinutes)
                    }
                    if (topupTargets.isNotEmpty()) put("topup_target_ids", topupTargets.joinToString(","))
                    if (fallbackTargets.isNotEmpty()) put("fallback_target_ids", fallbackTargets.joinToString(","))
                    if (altTpl != null) {
                        put("alt_ussd_template", altTpl)
                        put("active_template_mode", activeMode)
                    }
                    if (keyword != null && keyword.isNotBlank()) put("menu_keyword", keyword)
                })
            }
            val settingsObj = JSONObject().apply {
                put("auto_topup_enabled", settings.isAutoTopupEnabled(ctx))
                put("topup_expiry_hours", settings.getTopupExpiryHours(ctx))
                put("auto_fallback_enabled", settings.isAutoFallbackEnabled(ctx))
                put("auto_reschedule_enabled", settings.isAutoRescheduleEnabled(ctx))
                put("auto_reschedule_time", settings.getRescheduleTime(ctx))
                put("auto_reschedule_max_days", settings.getRescheduleMaxDays(ctx))
                val rIds = settings.getRescheduleOfferIds(ctx)
                if (rIds.isNotEmpty()) put("auto_reschedule_offer_ids", rIds.joinToString(","))
                put("unmatched_topup_enabled", settings.isUnmatchedTopupEnabled(ctx))
                put("unmatched_max_payment_kes", settings.getUnmatchedMaxPaymentAmount(ctx))
                put("unmatched_max_topup_gap_kes", settings.getUnmatchedMaxTopupGap(ctx))
                put("unmatched_max_options", settings.getUnmatchedMaxOptions(ctx))
            }
            val msg = JSONObject().apply {
                put("type", "offers_data")
                put("success", true)
                put("offers", arr)
                put("offers_empty", arr.length() == 0)
                put("settings", settingsObj)
            }
            sendToWorker(workerId, msg)
            AppLogger.info("CloudDispatchClient", "Sent ${offers.size} offers to cloud worker $workerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error handling offer sync request: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * 12000 customers produce three messages of 5000, 5000 and 2000 rows, each with count 12000
     * and total_batches 3. With no customers the loop sends nothing, and the block below sends one
     * empty batch numbered 1 of 1.
     */
    private suspend fun syncCustomers(since: Long, cloudWorkerId: String) {
        try {
            val db = DatabaseProvider.get(context)
            val customers = db.customerDao().getUpdatedSince(since)
            val batchSize = 5000
            val batches = customers.chunked(batchSize)
            var batchNum = 0
            // At least one batch is reported, even when there are no customers
            val totalBatches = batches.size.coerceAtLeast(1)

            for (batch in batches) {
                batchNum++
                val customersArray = JSONArray()
                for (cust in batch) {
                    customersArray.put(JSONObject().apply {
                        put("phone", cust.phone)
                        put("name", cust.name ?: JSONObject.NULL)
                        put("local_phone", cust.localPhone ?: JSONObject.NULL)
                        put("total_spent_cents", cust.totalSpentCents)
                        put("transaction_count", cust.transactionCount)
                        put("last_seen", cust.lastSeen)
                        put("source", cust.source)
                    })
                }
                val resp = JSONObject().apply {
                    put("type", "customers_data")
                    put("success", true)
                    put("customers", customersArray)
                    put("count", customers.size)
                    put("batch", batchNum)
                    put("total_batches", totalBatches)
                }
                sendToWorker(cloudWorkerId, resp)
            }

            if (customers.isEmpty()) {
                val emptyResp = JSONObject().apply {
                    put("type", "customers_data")
                    put("success", true)
                    put("customers", JSONArray())
                    put("count", 0)
                    put("batch", 1)
                    put("total_batches", 1)
                }
                sendToWorker(cloudWorkerId, emptyResp)
            }
            AppLogger.info("CloudDispatchClient", "Sent ${customers.size} customers ($totalBatches batches) to cloud worker $cloudWorkerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error handling customer sync request: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * Paged customer sync: keyset paging when a cursor is given, otherwise
     * offset paging, then sends the page to the worker.
     */
    private suspend fun syncCustomersPaged(cursor: String?, since: Long, limit: Int, workerId: String, reqId: Int) {
        // A non-null cursor, even "", selects keyset paging; otherwise the first page after since
        // is read. The reply echoes since and req_id. For a non-empty page it also carries the
        // last row's last_seen and phone as the next cursor; an empty page has no cursor keys.
        try {
            val db = DatabaseProvider.get(context)
            val customers = if (cursor != null) {
                db.customerDao().getUpdatedSinceKeyset(since, cursor, limit)
            } else {
                db.customerDao().getUpdatedSincePaged(since, limit)
            }

            val arr = JSONArray()
            customers.forEach { c ->
                arr.put(JSONObject().apply {
                    put("phone", c.phone)
                    put("name", c.name ?: JSONObject.NULL)
                    put("local_phone", c.localPhone ?: JSONObject.NULL)
                    put("total_spent_cents", c.totalSpentCents)
                    put("transaction_count", c.transactionCount)
                    put("last_seen", c.lastSeen)
                    put("source", c.source)
                })
            }

            val msg = JSONObject().apply {
                put("type", "customers_data")
                put("success", true)
                put("customers", arr)
                put("count", customers.size)
                put("since_echo", since)       // always echo so worker can advance cursor
                put("req_id", reqId)
                // Cursor of the last row for keyset pagination
                if (customers.isNotEmpty()) {
                    val last = customers.last()
                    put("last_seen_echo", last.lastSeen)
                    put("last_phone_echo", last.phone)
                }
            }
            sendToWorker(workerId, msg)
            AppLogger.info("CloudDispatchClient", "Sent ${customers.size} customers (paged) to cloud worker $workerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error handling paged customer sync: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * With stats present, the status is PAUSED or ONLINE according to is_paused. Failures are only
     * logged.
     */
    private suspend fun applyHeartbeatUpdate(stats: org.json.JSONObject?, workerId: String) {
        try {
            val status = if (stats?.optBoolean("is_paused", false) == true) "PAUSED" else "ONLINE"
            if (stats != null) {
                workerRegistry.updateHeartbeat(workerId, stats, status)
            } else {
                // No stats in the heartbeat: only mark the worker as online
                workerRegistry.upsertWorkerStatus(workerId, "ONLINE")
            }
        } catch (e: Exception) {
            AppLogger.warn(
                "CloudDispatchClient",
                "Heartbeat DB update failed for $workerId: ${e.message}",
                null,
                "NETWORK"
            )
        }
    }

    /** Worker disconnected — reset its orphaned jobs */
    private suspend fun markWorkerOffline(workerId: String) {
        // The count returned by pingWorker is logged as reset jobs only when it is positive.
        try {
            val removed = workerRegistry.pingWorker(workerId, jobQueueManager)
            if (removed > 0) {
                AppLogger.info("CloudDispatchClient", "Reset $removed jobs for disconnected cloud worker $workerId", "NETWORK")
            }
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error handling cloud worker disconnect: ${e.message}", null, "NETWORK")
        }
    }

    // ==================== Push guards ====================

    private fun findCrossWorkerHolder(jobId: String, excludeWorkerId: String): String? {
        // Looks for another worker whose guard names the same job. A guard younger than 60000 ms
        // makes that worker the holder and ends the search. When only older guards match, the last
        // one seen is cleared and null is returned, so the caller may push. Both callers hold
        // dispatchMutex.
        if (jobId.isEmpty()) return null
        val now = System.currentTimeMillis()
        var holder: String? = null
        var stale: String? = null
        for ((wid, jid) in pushGuards) {
            if (wid == excludeWorkerId || jid != jobId) continue
            val age = now - (pushGuardTimes[wid] ?: 0L)
            // With guards W1→J at 20 s and W2→J at 80 s, W1 is returned. With only W2, W2's guard
            // is cleared and null is returned.
            if (age < 60_000L) { holder = wid; break } else { stale = wid }
        }
        if (holder == null && stale != null) {
            AppLogger.warning("CloudDispatchClient", "Clearing stale cross-worker guard: $stale held $jobId for >60s without result", category = "NETWORK")
            clearPushGuard(stale)
        }
        return holder
    }

    /**
     * Removes all four per-worker guard entries together and saves. Dropping busyRejectedAt as
     * well means a cleared guard cannot trigger a later resend.
     */
    private fun clearPushGuard(workerId: String) {
        pushGuards.remove(workerId)
        pushGuardTimes.remove(workerId)
        heldJobs.remove(workerId)
        busyRejectedAt.remove(workerId)
        savePushGuards()
    }

    @Synchronized
    private fun savePushGuards() {
        try {
            val prefs = context.getSharedPreferences("cloud_push_guard", Context.MODE_PRIVATE)
            val snapshot = org.json.JSONObject()
            pushGuards.forEach { (wid, jobId) ->
                snapshot.put(wid, org.json.JSONObject().apply {
                    put("jobId", jobId)
                    // A guard without a stored time is saved with the current time.
                    put("ts", pushGuardTimes[wid] ?: System.currentTimeMillis())
                })
            }
            prefs.edit().putString(pushGuardKey(), snapshot.toString()).apply()
        } catch (_: Exception) {}
    }

    /**
     * Skips entries with an empty jobId or a ts of 0 or less, and drops entries older than 300000
     * ms: a guard saved 4 minutes ago is restored, one saved 6 minutes ago is not. Guards already
     * in memory for other workers are kept.
     */
    @Synchronized
    private fun restorePushGuards() {
        try {
            val prefs = context.getSharedPreferences("cloud_push_guard", Context.MODE_PRIVATE)
            val raw = prefs.getString(pushGuardKey(), null) ?: return
            val snapshot = org.json.JSONObject(raw)
            val now = System.currentTimeMillis()
            var loaded = 0
            var expired = 0
            val keys = snapshot.keys()
            while (keys.hasNext()) {
                val wid = keys.next()
                val entry = snapshot.optJSONObject(wid) ?: continue
                val jobId = entry.optString("jobId", "")
                val ts = entry.optLong("ts", 0L)
                if (jobId.isEmpty() || ts <= 0L) continue
                if (now - ts > 5 * 60_000L) { expired++; continue }
                pushGuards[wid] = jobId
                pushGuardTimes[wid] = ts
                loaded++
            }
            if (loaded > 0 || expired > 0) {
                AppLogger.info("CloudDispatchClient", "Restored push-guard snapshot: loaded=$loaded, expired=$expired (fleet=$fleetId)", category = "NETWORK")
            }
            // The snapshot is rewritten only when something expired, so dropped entries leave
            // preferences too.
            if (expired > 0) savePushGuards()
        } catch (e: Exception) {
            AppLogger.warning("CloudDispatchClient", "Failed to restore push-guard snapshot: ${e.message}", category = "NETWORK")
        }
    }

    /**
     * Null receipt, status or offer name is sent as "".
     */
    private fun txStatusUpdatesToJson(updates: List<TopUpStatusUpdate>): org.json.JSONArray {
        val arr = org.json.JSONArray()
        updates.forEach { tx ->
            arr.put(org.json.JSONObject().apply {
                put("receipt", tx.receipt ?: "")
                put("status", tx.status ?: "")
                put("offer_name", tx.offerName ?: "")
            })
        }
        return arr
    }

    /**
     * Null times and transaction ids are sent as 0, and null strings as "".
     */
    private fun chatOrderToJson(order: ChatOrderEntity): org.json.JSONObject {
        return org.json.JSONObject().apply {
            put("id", order.id)
            put("status", order.status)
            put("fulfilled_at", order.fulfilledAt ?: 0L)
            put("paid_at", order.paidAt ?: 0L)
            put("error_message", order.errorMessage ?: "")
            put("job_id", order.jobId ?: "")
            put("mpesa_receipt", order.mpesaReceipt ?: "")
            put("session_id", order.sessionId)
            put("customer_msisdn", order.customerMsisdn)
            put("recipient_msisdn", order.recipientMsisdn)
            put("offer_id", order.offerId)
            put("offer_name", order.offerName)
            put("amount_cents", order.amountCents)
            put("created_at", order.createdAt)
            put("expires_at", order.expiresAt)
            put("source", order.source)
            put("online_order_id", order.onlineOrderId ?: "")
            put("transaction_id", order.transactionId ?: 0L)
        }
    }

    /**
     * Skips a blank worker, receipt or status, and any update that
     * TransactionMirror.isStatusOnlyUpdate flags; otherwise it sends a one-element
     * tx_status_update. A failed send is only logged.
     */
    private fun pushTxStatusMirror(workerId: String, receipt: String, status: String, offerName: String?) {
        if (workerId.isBlank() || receipt.isBlank() || status.isBlank()) return
        val update = org.json.JSONObject().apply {
            put("receipt", receipt)
            put("status", status)
            put("offer_name", offerName ?: "")
        }
        if (TransactionMirror.isStatusOnlyUpdate(update)) {
            AppLogger.debug("CloudDispatchClient", "Cross-worker mirror push: suppressed non-terminal status=$status receipt=$receipt → $workerId", "NETWORK")
            return
        }
        val updates = org.json.JSONArray().put(update)
        val msg = org.json.JSONObject().apply {
            put("type", "tx_status_update")
            put("updates", updates)
        }
        val sent = sendToWorker(workerId, msg)
        if (sent) {
            AppLogger.info("CloudDispatchClient", "Cross-worker mirror push: receipt=$receipt status=$status → $workerId (sent=true)", "NETWORK")
        } else {
            AppLogger.warning("CloudDispatchClient", "MIRROR_UNDELIVERED receipt=$receipt status=$status target=$workerId reason=worker-not-connected — target may hold this tx as non-terminal", category = "NETWORK")
        }
    }

    /**
     * The callback is stored before sending so a fast reply finds it. A failed send removes it and
     * calls back with false at once. A second update for the same worker and key replaces the
     * earlier callback, which then never runs.
     */
    fun updateSetting(
        workerId: String,
        key: String,
        value: String,
        callback: (Boolean, String?) -> Unit
    ) {
        val callbackId = "$workerId:$key"
        settingCallbacks[callbackId] = callback
        val msg = org.json.JSONObject().apply {
            put("type", "update_setting")
            put("key", key)
            put("value", value)
        }
        if (!sendToWorker(workerId, msg)) {
            settingCallbacks.remove(callbackId)
            callback(false, "Worker not connected")
        }
    }

    /**
     * Sends force_disconnect only when the worker is registered, then runs the local disconnect
     * clean-up in every case, including the background job reset.
     */
    fun forceDisconnectWorker(workerId: String) {
        
        
        if (!workers.containsKey(workerId)) {
            AppLogger.info("CloudDispatchClient", "forceDisconnectWorker($workerId): worker not in active map — cleaning up DB only", category = "NETWORK")
        } else {
            val msg = org.json.JSONObject().apply {
                put("type", "force_disconnect")
                put("reason", "manual")
            }
            sendToWorker(workerId, msg)
            AppLogger.info("CloudDispatchClient", "Sent force_disconnect to cloud worker $workerId", "NETWORK")
        }
        handleWorkerDisconnected(workerId)
    }

    /**
     * Only one callback per worker is kept. A failed send removes it and calls it with null at
     * once.
     */
    fun requestSettings(workerId: String, callback: (org.json.JSONObject?) -> Unit) {
        settingsCallbacks[workerId] = callback
        val msg = org.json.JSONObject().apply { put("type", "request_settings") }
        if (!sendToWorker(workerId, msg)) {
            settingsCallbacks.remove(workerId)
            callback(null)
        }
    }

    fun isRunning(): Boolean = running

    /**
     * Each worker gets its own copy because sendToWorker writes target_worker_id into the object
     * it is given. Returns the number of successful sends, or 0 for an empty array.
     */
    fun broadcastTxStatus(updates: org.json.JSONArray): Int {
        if (updates.length() == 0) return 0
        val msg = org.json.JSONObject().apply {
            put("type", "tx_status_update")
            put("updates", updates)
        }
        var sent = 0
        for (workerId in workers.keys) {
            if (sendToWorker(workerId, org.json.JSONObject(msg.toString()))) sent++
        }
        if (sent > 0) {
            AppLogger.info("CloudDispatchClient", "Broadcast tx_status_update (${updates.length()} update(s)) to $sent worker(s)", category = "NETWORK")
        }
        return sent
    }

    /**
     * null and every other status count as not depleted.
     */
    private fun isStatusDepleted(status: SubscriptionStatus?): Boolean =
        status == SubscriptionStatus.EXPIRED || status == SubscriptionStatus.NO_TASKS || status == SubscriptionStatus.NONE

    /**
     * A global pause logs at most once per 30 seconds across all workers; a worker's own pause
     * logs at most once per 30 seconds for that worker.
     */
    private fun logPausedWorker(workerId: String, globalPaused: Boolean) {
        val now = System.currentTimeMillis()
        if (globalPaused) {
            if (now - lastPausedLogAt >= logIntervalMs) {
                lastPausedLogAt = now
                AppLogger.warning("CloudDispatchClient", "⏸️ CLOUD: Processing paused — not dispatching to $workerId", category = "NETWORK")
            }
        } else {
            val last = pausedSince[workerId] ?: 0L
            if (now - last >= logIntervalMs) {
                pausedSince[workerId] = now
                AppLogger.warning("CloudDispatchClient", "⏸️ CLOUD: Worker $workerId is paused — excluded from candidate selection", category = "NETWORK")
            }
        }
    }
}

/** A result written through to the job and the payment (not handed to the auto-pilot) updates the payment here. */
private fun UpdateResult.isHandledInline(): Boolean = this == UpdateResult.WRITE_THROUGH
