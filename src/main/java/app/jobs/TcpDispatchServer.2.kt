/*
 * Runs a line-delimited JSON server over TCP that registers each worker from its first message,
 * then pushes jobs from the JobQueueManager to workers that report READY. start opens the socket
 * and launches four loops in one supervisor scope: one accepts connections, one dispatches every
 * 500 ms, one pings every 15 s, and one refreshes cached timestamps, pause flag and subscription
 * state every 30 s. Each connection gets its own read loop, which routes result, status, ready,
 * heartbeat and pong messages. A result is written to the database and acknowledged, and the ack
 * may carry the worker's next job. Per-worker in-flight maps, changed under one mutex, are checked
 * before every push, so a worker with an outstanding job gets no second one and a job guarded by
 * one worker is not pushed to another; time limits clear guards that are never resolved.
 */
package app.jobs

import android.content.Context
import android.content.Intent
import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.dao.TopUpStatusUpdate
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.server.TransactionMirror
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import subscription.SubscriptionStatus

/**
 * TCP dispatch server: persistent worker connections, real-time job push
 * and ping/pong health checks.
 */
class TcpDispatchServer(
    private val context: Context,
    private val jobQueueManager: JobQueueManager,
    private val workerRegistry: WorkerRepository,
    private val port: Int = 8081
) {

    data class WorkerConnection(
        val workerId: String,
        val deviceName: String,
        val socket: Socket,
        val writer: BufferedWriter,
        val reader: BufferedReader,
        @Volatile var isIdle: Boolean = false,
        @Volatile var isPaused: Boolean = false,
        @Volatile var hasNoOffers: Boolean = false,
        @Volatile var lastPingAt: Long = System.currentTimeMillis(),
        @Volatile var lastPongAt: Long = System.currentTimeMillis(),
        var readerJob: Job? = null
    )

    // Broadcast status to UI
    private fun broadcastStatusUpdate() {
        /**
         * Sends a broadcast with the current connection count; setPackage limits delivery to this
         * app's own package. is_running is always true, even when the call comes from
         * disconnectWorker. Any failure is swallowed, so a UI notice cannot break connection
         * handling.
         */
        try {
            val intent = Intent("com.quabevel.bingwanext.server.STATUS_UPDATE").apply {
                putExtra("is_running", true)
                putExtra("worker_count", workers.size)
            }
            context.sendBroadcast(intent.setPackage(context.packageName))
        } catch (_: Exception) {}
    }

    // Periodic refresh of the in-memory caches
    private suspend fun runCacheRefresh() {
        // Loops until running is cleared. A failed refresh is logged and leaves the fields holding
        // their previous values until the next pass.
        while (running) {
            try {
                refreshCaches()
            } catch (e: Exception) {
                AppLogger.warning("TcpDispatchServer", "Cache refresh error: ${e.message}", null, "NETWORK")
            }
            delay(retryDelayMs) // Refresh caches every 30s
        }
    }

    private suspend fun refreshCaches() {
        // Copies the change timestamps, the pause flag and the subscription state into fields, so
        // heartbeats, dispatch and piggyback can read them without a database call per message.
        // The assignments run in order: if one getter throws, the fields set before it keep their
        // new values and the later ones keep their old values.
        withContext(Dispatchers.IO) {
            offersUpdatedAt = jobQueueManager.offersUpdatedAt()
            customersUpdatedAt = jobQueueManager.customersUpdatedAt()
            settingsUpdatedAt = jobQueueManager.settingsUpdatedAt()
            paused = jobQueueManager.isProcessingPaused()
            subscriptionStatus = jobQueueManager.subscriptionStatus()
        }
    }

    /**
     * Holds every loop, read loop and background database write. SupervisorJob keeps one failed
     * child from cancelling its siblings, and stop cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverSocket: ServerSocket? = null
    /**
     * Keyed by worker_id. A reconnect with the same id replaces the entry, so at most one
     * connection per id is tracked.
     */
    private val workers = ConcurrentHashMap<String, WorkerConnection>()
    /**
     * Serialises claims on a worker's isIdle flag and changes to the in-flight maps across the
     * dispatch loop, READY handling, the result piggyback and status rejections.
     */
    private val mutex = Mutex()
    /**
     * Job ids with a received RESULT, mapped to the arrival time. Dispatch and piggyback put any
     * id found here back to pending instead of pushing it.
     */
    private val completedJobs = ConcurrentHashMap<String, Long>()
    /**
     * Maps each worker id to the job id last pushed to it that is still unresolved. This guard
     * blocks a second push to the same worker and, through findCrossWorkerGuard, a push of the
     * same job to another worker.
     */
    private val inFlightByWorker = ConcurrentHashMap<String, String>()
    /**
     * Time each worker's guard was set or refreshed. All guard ages are measured from here, and a
     * missing entry counts as 0, which makes the guard look very old.
     */
    private val inFlightSince = ConcurrentHashMap<String, Long>()
    /**
     * Full job payload last pushed to each worker, kept so that a busy-rejected job can be re-sent
     * unchanged on the next READY.
     */
    private val heldJobs = ConcurrentHashMap<String, JSONObject>()
    /**
     * Present only while a worker_busy rejection is outstanding. Its presence switches READY
     * handling into the hold, re-deliver or release branch.
     */
    private val busyRejectedAt = ConcurrentHashMap<String, Long>() // Timestamp of last "worker_busy" rejection
    private val lastHeartbeatAt = ConcurrentHashMap<String, Long>() // Last persisted heartbeat per worker
    private val pausedWorkersAt = ConcurrentHashMap<String, Long>() // Per-worker pause logging throttle
    @Volatile private var lastDepletedLogAt = 0L // Throttle "subscription depleted" logs
    @Volatile private var lastPausedLogAt = 0L   // Throttle "paused" logs
    /**
     * Age after which READY handling and dispatch treat a worker's unresolved guard as abandoned.
     * Example: a job pushed at t=0 whose worker sends READY at t=95 s is cleared, because 95 000 >
     * 90 000.
     */
    private val staleGuardMs = 90_000L
    /**
     * A READY that arrives sooner than this after a busy rejection is ignored, so an immediate
     * READY does not re-send the job that was just refused.
     */
    private val minBackoffMs = 250L
    /**
     * Longest a busy-rejected job may stay held for one worker before READY releases it back to
     * pending.
     */
    private val maxHoldMs = 20_000L
    /**
     * Age after which another worker's guard on the same job stops blocking dispatch in
     * findCrossWorkerGuard.
     */
    private val guardTimeoutMs = 60_000L
    private val retryDelayMs = 30_000L
    private val heartbeatThrottleMs = 4_000L
    private val pauseNoticeIntervalMs = 30_000L // How often to re-log pause status
    companion object
    /**
     * Set by refreshCaches and echoed in every pong, together with customersUpdatedAt.
     */
    @Volatile private var offersUpdatedAt: Long = 0L
    @Volatile private var customersUpdatedAt: Long = 0L
    private var settingsUpdatedAt: Long = 0L
    @Volatile private var subscriptionStatus: SubscriptionStatus? = null
    /**
     * Global processing pause, refreshed every 30 s. It blocks both direct dispatch and piggyback.
     */
    @Volatile private var paused = false
    /**
     * Cleared by stop and by a failed bind. Every loop checks it at the top of each pass.
     */
    @Volatile private var running = false

    // === LIFECYCLE ===

    fun start() {
        // A second call while running returns at once. The socket is opened inside the coroutine,
        // so start returns before the bind happens. A bind failure only logs and resets running,
        // and then no loop is launched.
        if (running) return
        running = true
        scope.launch {
            try {
                serverSocket = ServerSocket(port)
            } catch (e: Exception) {
                AppLogger.error("TcpDispatchServer", "Failed to open server socket on port $port: ${e.message}", e, "NETWORK")
                running = false
                return@launch
            }
            // The four loops are children of this coroutine in the shared scope. They run until
            // running is false or stop cancels the scope.
            launch { acceptLoop() }
            launch { runDispatchLoop() }
            launch { runPingLoop() }
            launch { runCacheRefresh() }
        }
    }

    fun stop() {
        // running is cleared first, so read loops that end because their sockets close skip the
        // disconnect warning. The map is then cleared directly. A read loop that finishes after
        // this finds no matching entry in disconnectWorker, so it only closes its socket, with no
        // registry ping and no status broadcast.
        running = false
        for (worker in workers.values) {
            worker.readerJob?.cancel()
            try { worker.socket.close() } catch (_: Exception) {}
        }
        workers.clear()
        try { serverSocket?.close() } catch (_: Exception) {}
        scope.cancel()
        AppLogger.info("TcpDispatchServer", "TCP Dispatch Server stopped", "NETWORK")
    }

    // Cross-worker race prevention: a job assigned to worker A is never
    // dispatched to worker B while A is holding it.
    // Returns the workerId that currently holds the job, or null if the job is free.
    // Stale guards (older than guardTimeoutMs) are cleared when no fresh holder exists.
    private fun findCrossWorkerGuard(jobId: String, excludeWorkerId: String): String? {
        // An empty id never blocks dispatch. Callers hold the mutex, because this method can
        // remove guard entries.
        if (jobId.isEmpty()) return null
        val now = System.currentTimeMillis()
        var holder: String? = null
        var staleHolder: String? = null
        // Scans every other worker's guard, and the first fresh holder wins. Example: if B guarded
        // J 30 s ago, B is returned. If B's guard is 70 s old and no other worker holds J, B's
        // whole guard is cleared and null is returned, so J can be dispatched. If several holders
        // are stale, only the last one found is cleared.
        for ((wid, j) in inFlightByWorker) {
            if (wid == excludeWorkerId || j != jobId) continue
            val assignedAt = inFlightSince[wid] ?: 0L
            if (now - assignedAt < guardTimeoutMs) {
                holder = wid
                break
            }
            staleHolder = wid
        }
        if (holder == null && staleHolder != null) {
            AppLogger.warning(
                "TcpDispatchServer",
                "Clearing stale cross-worker guard: $staleHolder held $jobId for >${guardTimeoutMs / 1000}s without result",
                null, "NETWORK"
            )
            clearJobGuard(staleHolder)
        }
        return holder
    }

    // Helper: clear all in-flight tracking for a worker
    private fun clearJobGuard(workerId: String) {
        // Removes all four per-worker entries together, so the busy-hold state never outlives the
        // guard. It does not touch isIdle and does not reset the job in the queue; each caller
        // decides both.
        inFlightByWorker.remove(workerId)
        inFlightSince.remove(workerId)
        busyRejectedAt.remove(workerId)
        heldJobs.remove(workerId)
    }

    // === CONNECTIONS ===

    private suspend fun acceptLoop() {
        // accept blocks on an IO thread, and a null result (no server socket) ends the loop. Each
        // connection is handled in its own coroutine, so a slow register message does not stall
        // accepting. After stop closes the socket, accept throws and the running check ends the
        // loop quietly; otherwise the loop waits one second before accepting again.
        while (running) {
            try {
                val socket = withContext(Dispatchers.IO) { serverSocket?.accept() } ?: break
                AppLogger.info("TcpDispatchServer", "New TCP connection from ${socket.inetAddress.hostAddress}", "NETWORK")
                scope.launch { handleNewConnection(socket) }
            } catch (e: Exception) {
                if (running) {
                    AppLogger.error("TcpDispatchServer", "Accept error: ${e.message}", null, "NETWORK")
                    delay(1000)
                }
            }
        }
    }

    private suspend fun handleNewConnection(socket: Socket) {
        try {
            // The 10 s read timeout on the socket is what bounds the blocking readLine for the
            // register line. When it fires, the exception reaches the catch below, which closes
            // the socket.
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.soTimeout = 10000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8))

            // The first line must be the register message
            val line = withTimeoutOrNull(10000L) { reader.readLine() }
            // A null line means the peer closed the stream before sending anything. It is logged
            // as a timeout and the socket is closed.
            if (line == null) {
                AppLogger.warning("TcpDispatchServer", "Connection timed out waiting for register message", null, "NETWORK")
                socket.close()
                return
            }
            // Cleared after the first line so that the long-lived read loop can wait without
            // limit; the ping loop judges liveness instead.
            socket.soTimeout = 0
            // A first line that is not JSON, or a register message without worker_id, throws and
            // ends in the catch, which closes the socket.
            val json = JSONObject(line)
            if (json.optString("type") != "register") {
                AppLogger.warning("TcpDispatchServer", "Expected register message, got: ${json.optString("type")}", null, "NETWORK")
                socket.close()
                return
            }
            val workerId = json.getString("worker_id")
            // device_name falls back to the worker id when absent.
            val deviceName = json.optString("device_name", workerId)

            // When the same id reconnects, the old read loop is cancelled and its socket closed
            // before the new entry replaces it. When the old loop's finally runs,
            // workers.remove(id, old) fails because the entry now points to the new connection, so
            // the newcomer's guards are left alone.
            val existing = workers[workerId]
            if (existing != null) {
                AppLogger.info("TcpDispatchServer", "Worker $workerId reconnecting — closing old connection", "NETWORK")
                existing.readerJob?.cancel()
                try { existing.socket.close() } catch (_: Exception) {}
            }

            val worker = WorkerConnection(workerId, deviceName, socket, writer, reader)
            workers[workerId] = worker
            // hostAddress can be null, so an empty string is stored instead.
            workerRegistry.registerWorker(workerId, deviceName, socket.inetAddress.hostAddress ?: "", emptyList())

            val registered = JSONObject().apply {
                put("type", "registered")
                put("message", "Connected via TCP push")
            }
            // The registered reply goes out before the read loop starts. The worker stays non-idle
            // until it sends READY.
            sendToWorker(worker, registered)
            AppLogger.info("TcpDispatchServer", "Worker $workerId registered via TCP (${workers.size} total)", "NETWORK")
            broadcastStatusUpdate()

            // The reader job is stored on the connection so that reconnects, stop and the ping
            // loop can cancel it. Catch-up chat orders are sent in a separate coroutine and do not
            // delay reading.
            worker.readerJob = scope.launch { readLoop(worker) }
            scope.launch { pushCatchUpChatOrders(workerId) }
        } catch (e: Exception) {
            AppLogger.error("TcpDispatchServer", "Error handling new connection: ${e.message}", e, "NETWORK")
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Reads one JSON message per line and handles each before reading the next, so a slow handler,
     * such as a result's database write, delays this worker's following message. End of stream or
     * a read error ends the loop, and finally always runs disconnectWorker.
     */
    private suspend fun readLoop(worker: WorkerConnection) {
        try {
            while (running && !worker.socket.isClosed) {
                val line = withContext(Dispatchers.IO) { worker.reader.readLine() } ?: break
                handleMessage(worker, line)
            }
        } catch (e: Exception) {
            if (running) {
                AppLogger.warning("TcpDispatchServer", "Worker ${worker.workerId} disconnected: ${e.message}", null, "NETWORK")
            }
        } finally {
            disconnectWorker(worker)
        }
    }

    // === PRIVATE WORKER HANDLING ===

    private suspend fun disconnectWorker(worker: WorkerConnection) {
        // Removes the entry only if it still maps to this exact connection. A connection already
        // replaced by a reconnect, or removed by stop, is just closed, so a late cleanup from an
        // old socket cannot wipe the new connection's guards or counts.
        if (!workers.remove(worker.workerId, worker)) {
            try { worker.socket.close() } catch (_: Exception) {}
            return
        }
        lastHeartbeatAt.remove(worker.workerId)
        // The guard is dropped without resetting its job to pending; the job's queue state is left
        // as it was.
        clearJobGuard(worker.workerId)
        try { worker.socket.close() } catch (_: Exception) {}

        AppLogger.info("TcpDispatchServer", "Worker ${worker.workerId} disconnected (${workers.size} remaining)", "NETWORK")
        app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.WORKER_DISCONNECT, worker.workerId, null, "${workers.size} remaining")

        // Update the registry in the background, then broadcast the new count to the UI
        scope.launch(Dispatchers.IO) { workerRegistry.pingWorker(worker.workerId, jobQueueManager) }
        broadcastStatusUpdate()
    }

    /**
     * Any parse or handler exception is logged and swallowed, so one bad message does not close
     * the connection.
     */
    private suspend fun handleMessage(worker: WorkerConnection, line: String) {
        try {
            val json = JSONObject(line)
            when (val type = json.optString("type", "")) {
                "result" -> handleJobResult(worker, json)
                "status" -> handleJobStatus(worker, json)
                "pong" -> worker.lastPongAt = System.currentTimeMillis()
                "ready" -> {
                    // READY counts as proof of life, like a pong. The next step depends on the
                    // worker's guard. With no guard, the worker is marked idle and dispatched. A
                    // busy-held job is waited on, re-delivered or released, depending on the time
                    // since the busy rejection. A guard older than 90 s is cleared and the worker
                    // dispatched. Any other guard makes READY be ignored until the RESULT arrives.
                    worker.lastPongAt = System.currentTimeMillis()
                    val now = System.currentTimeMillis()
                    val inFlightJob = inFlightByWorker[worker.workerId]
                    val since = inFlightSince[worker.workerId] ?: 0L
                    val age = if (inFlightJob != null) now - since else 0L
                    val isStale = inFlightJob != null && age > staleGuardMs
                    val busyAt = busyRejectedAt[worker.workerId]
                    // The detail string only labels the event log entry; the branches below repeat
                    // the same tests to decide what to do.
                    val detail = when {
                        inFlightJob != null && busyAt != null -> "busy-held-$inFlightJob"
                        isStale -> "stale-guard-cleared-$inFlightJob-age${age / 1000}s"
                        inFlightJob != null -> "ignored-pending-$inFlightJob"
                        else -> ""
                    }
                    app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.WORKER_READY, worker.workerId, null, detail)

                    if (inFlightJob != null) {
                        // Example timings, counted from the busy rejection. READY after 100 ms is
                        // under 250 ms, so it is ignored. READY after 5 s re-sends the held
                        // payload. READY after 25 s is over 20 000 ms, so the guard is cleared,
                        // the job is reset to pending, and this worker falls through to normal
                        // dispatch.
                        if (busyAt != null) {
                            val heldFor = now - busyAt
                            if (heldFor > maxHoldMs) {
                                AppLogger.warning(
                                    "TcpDispatchServer",
                                    "Held job $inFlightJob for ${worker.workerId} exceeded ${maxHoldMs / 1000}s — releasing to queue",
                                    null, "NETWORK"
                                )
                                mutex.withLock { clearJobGuard(worker.workerId) }
                                scope.launch(Dispatchers.IO) { jobQueueManager.resetToPending(inFlightJob) }
                            } else if (heldFor < minBackoffMs) {
                                AppLogger.debug(
                                    "TcpDispatchServer",
                                    "Busy-held $inFlightJob for ${worker.workerId}: within back-off (${heldFor}ms), waiting for next READY",
                                    "NETWORK"
                                )
                                return
                            } else {
                                val held = heldJobs[worker.workerId]
                                if (held != null) {
                                    // Re-deliver the held job now that the worker is free
                                    mutex.withLock {
                                        // The timestamp is refreshed so that the stale and
                                        // cross-worker timeouts count from the re-send. Removing
                                        // the busy mark means a second worker_busy rejection
                                        // starts a new hold. isIdle stays false from the
                                        // rejection, so the dispatch loop pushes nothing else in
                                        // the meantime.
                                        inFlightSince[worker.workerId] = System.currentTimeMillis()
                                        busyRejectedAt.remove(worker.workerId)
                                    }
                                    val msg = JSONObject().apply {
                                        put("type", "job")
                                        put("data", held)
                                    }
                                    // A failed send is only logged. The guard and payload stay in
                                    // place, and because the busy mark is gone, later READY
                                    // messages are ignored until the guard passes 90 s.
                                    val sent = sendToWorker(worker, msg)
                                    AppLogger.info(
                                        "TcpDispatchServer",
                                        "Re-delivered held job $inFlightJob to now-free ${worker.workerId} (sent=$sent)",
                                        "NETWORK"
                                    )
                                    app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.PUSH, worker.workerId, inFlightJob, "busy-hold-redeliver")
                                    return
                                }
                                // Busy mark but no stored payload to re-send: the guard is
                                // dropped, the job goes back to the queue, and the worker is then
                                // treated as ready.
                                mutex.withLock { clearJobGuard(worker.workerId) }
                                scope.launch(Dispatchers.IO) { jobQueueManager.resetToPending(inFlightJob) }
                            }
                        } else if (isStale) {
                            AppLogger.warning(
                                "TcpDispatchServer",
                                "Stale push-guard auto-cleared: ${worker.workerId} held $inFlightJob for ${age / 1000}s without RESULT — recovering worker",
                                null, "NETWORK"
                            )
                            app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.STALE_GUARD_CLEARED, worker.workerId, inFlightJob, "age=${age / 1000}s")
                            // Only the guard is cleared; the job is not reset here. The worker is
                            // then marked idle and dispatched below.
                            mutex.withLock { clearJobGuard(worker.workerId) }
                        } else {
                            AppLogger.debug(
                                "TcpDispatchServer",
                                "Ignoring READY from ${worker.workerId} — job $inFlightJob still pending (age=${age / 1000}s)",
                                "NETWORK"
                            )
                            return
                        }
                    }

                    // hasNoOffers is cleared on every accepted READY, so a worker flagged by a
                    // worker_no_offers rejection becomes eligible again. A later heartbeat or
                    // rejection can set the flag back.
                    worker.isIdle = true
                    worker.hasNoOffers = false
                    AppLogger.debug("TcpDispatchServer", "Worker ${worker.workerId} is READY for jobs", "NETWORK")
                    // Dispatching at once saves waiting for the next 500 ms pass of the dispatch
                    // loop. If the claim fails, the loop tries again later.
                    dispatchToWorker(worker)
                }
                "heartbeat" -> handleHeartbeat(worker, json)
                else -> AppLogger.warning("TcpDispatchServer", "Unknown message type from ${worker.workerId}: $type", null, "NETWORK")
            }
        } catch (e: Exception) {
            AppLogger.error("TcpDispatchServer", "Error parsing message from ${worker.workerId}: ${e.message}", null, "NETWORK")
        }
    }

    /**
     * isPaused is overwritten on every heartbeat and becomes false when stats or the key are
     * missing. hasNoOffers changes only when has_active_offers is present.
     */
    private suspend fun handleHeartbeat(worker: WorkerConnection, json: JSONObject) {
        worker.lastPongAt = System.currentTimeMillis()
        val stats = json.optJSONObject("stats")
        worker.isPaused = stats?.optBoolean("is_paused", false) ?: false
        if (stats?.has("has_active_offers") == true) {
            worker.hasNoOffers = !stats.optBoolean("has_active_offers", true)
        }

        // Persisting heartbeat stats is throttled to every 4s per worker
        val now = System.currentTimeMillis()
        // Example: heartbeats at 0, 2 and 4.5 s are persisted at 0 and 4.5 s only. The timestamp
        // is stored before the write is launched, so a write that fails still counts against the
        // throttle.
        val lastHeavy = lastHeartbeatAt[worker.workerId] ?: 0L
        if (now - lastHeavy >= heartbeatThrottleMs) {
            lastHeartbeatAt[worker.workerId] = now
            scope.launch(Dispatchers.IO) {
                // Null stats only mark the worker ONLINE
                if (stats != null) workerRegistry.updateHeartbeat(worker.workerId, stats, if (worker.isPaused) "PAUSED" else "ONLINE")
                else workerRegistry.upsertWorkerStatus(worker.workerId, "ONLINE")
            }
        }

        // A pong is sent back for every heartbeat. It carries the cached timestamps from the last
        // refresh, not fresh database reads.
        val pong = JSONObject().apply { put("type", "pong") }
        pong.put("offers_updated_at", offersUpdatedAt)
        pong.put("customers_updated_at", customersUpdatedAt)
        sendToWorker(worker, pong)
    }

    /**
     * The order of steps matters: record the completion time, write the result, try recovery
     * through the receipt, resolve the final status, build the ack under the mutex with an
     * optional next job, send it, and only then launch markCompleted in the background. job_id and
     * status are required; if either is missing, the method throws before anything is recorded.
     */
    private suspend fun handleJobResult(worker: WorkerConnection, json: JSONObject) {
        val jobId = json.getString("job_id")
        val status = json.getString("status")
        // Missing optional text keys give null, not an empty string.
        val errorType: String? = json.optString("error_type", null)
        val errorMessage: String? = json.optString("error_message", null)
        val commission = json.optDouble("commission", 0.0)
        val receipt: String? = json.optString("receipt", null)
        val keywordDiscoveredTemplate: String? = json.optString("keyword_discovered_template", null)
        // A keyword_offer_id that is present but not numeric becomes 0 rather than null.
        val keywordDiscoveredOfferId = if (json.has("keyword_offer_id")) json.optLong("keyword_offer_id", 0L) else null
        // Offer the worker matched from the SMS, if any
        val matchedOfferIdFromSms = if (json.has("matched_offer_id")) json.optLong("matched_offer_id", 0L) else null
        // Zero or negative ids from the SMS match are treated as no match.
        val resolvedMatchedOfferId = if (matchedOfferIdFromSms != null && matchedOfferIdFromSms > 0) {
            matchedOfferIdFromSms
        } else null
        AppLogger.info("TcpDispatchServer", "Job result from ${worker.workerId}: $jobId → $status", "NETWORK")
        // Used only for the event log, with '-' when there is no error type.
        val reason = if (!errorType.isNullOrEmpty()) errorType else "-"
        app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.RESULT, worker.workerId, jobId, "$status/$reason")

        // Capture timestamp before any async work
        completedJobs[jobId] = System.currentTimeMillis()

        // Write to the server DB first — the worker is waiting for the ACK.
        val errorJson = if (status == "FAILED" && errorType != null) {
            // An error object is built only for FAILED results that carry an error_type; any other
            // result passes a null error.
            JSONObject().apply {
                put("error_type", errorType)
                put("message", errorMessage ?: "Worker job failed")
            }
        } else null

        // The UpdateResult returned here decides whether the receipt recovery below is tried, and
        // it is passed on to markCompleted.
        var dbStatus = withContext(Dispatchers.IO) {
            jobQueueManager.updateJobStatus(
                jobId = jobId,
                status = status,
                error = errorJson,
                workerId = worker.workerId,
                mpesaReceipt = receipt
            )
        }

        // Auto-pilot recovery: if the server DB doesn't have this job, try to
        // recover it through the receipt.
        if (dbStatus == UpdateResult.WRITE_THROUGH
            && status == "FAILED" && errorType == "ALREADY_RECOMMENDED"
            && !receipt.isNullOrEmpty()) {
            // Recovery runs only when the write returned WRITE_THROUGH for a FAILED
            // ALREADY_RECOMMENDED result with a receipt and no job row exists. If attemptAutoPilot
            // returns true, dbStatus becomes HANDLED_BY_AUTOPILOT.
            val jobExists = isJobInServerDb(jobId)
            if (!jobExists) {
                AppLogger.info(
                    "TcpDispatchServer",
                    "Job $jobId not in server DB — attempting auto-pilot via receipt $receipt",
                    "NETWORK"
                )
                val recovered = withContext(Dispatchers.IO) {
                    jobQueueManager.attemptAutoPilot(context, receipt)
                }
                if (recovered) {
                    dbStatus = UpdateResult.HANDLED_BY_AUTOPILOT
                }
            }
        }
        withContext(Dispatchers.IO) {
            // Called for every result, after the status update and any recovery.
            jobQueueManager.recordResultStatus(jobId, status, errorMessage, receipt)
        }
        // With a receipt, the status stored for that receipt is sent back as final_status, falling
        // back to the worker's status when resolveJobStatus returns null. Without a receipt, the
        // worker's own status is echoed back.
        val dbFinalStatus = if (receipt == null) status else withContext(Dispatchers.IO) {
            jobQueueManager.resolveJobStatus(receipt)
        } ?: status

        // ACK + piggyback run under the mutex so the piggyback path and the
        // dispatch loop cannot both assign the next job to this worker.
        val ack = JSONObject().apply {
            put("type", "ack")
            put("job_id", jobId)
            put("final_status", dbFinalStatus)
            put("success", true)
        }

        // Piggyback: include next job in ACK (one packet in, one packet out)
        var piggybackJobId: String? = null
        var yieldedTo: String? = null
        mutex.withLock {
            // If the worker's guard names a different job, another push already owns the worker,
            // so this result must neither free the slot nor add a job. A guard equal to jobId, or
            // no guard at all, means this result closes the worker's current work.
            val existingGuard = inFlightByWorker[worker.workerId]
            if (existingGuard != null && existingGuard != jobId) {
                // Another push already owns this worker — skip piggyback.
                yieldedTo = existingGuard
                AppLogger.warning("TcpDispatchServer",
                    "Piggyback yielded: ${worker.workerId} is owned by in-flight push $existingGuard (result was for $jobId)",
                    null, "NETWORK")
                app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, jobId, "piggyback-yielded-to-$existingGuard")
            } else {
                // Free the worker slot so findPiggybackJob can find the next job
                worker.isIdle = true
                // findPiggybackJob runs with the mutex still held, including its queue query, so
                // the dispatch loop and READY handling cannot claim this worker in between.
                val nextJob = findPiggybackJob(worker, jobId)
                if (nextJob != null) {
                    ack.put("next_job", nextJob)
                    piggybackJobId = nextJob.optJSONObject("job")?.optString("job_id") ?: "?"
                    // The new guard and payload replace those of the finished job.
                    recordInFlightJob(worker.workerId, piggybackJobId!!, nextJob)
                    worker.isIdle = false  // Piggyback carries the next job
                } else {
                    // No next job: all guard state for the finished job is removed, and the worker
                    // stays idle for the dispatch loop.
                    clearJobGuard(worker.workerId)
                }
            }
        }

        if (piggybackJobId != null) {
            AppLogger.info("TcpDispatchServer", "TCP ACK+DISPATCH: ack $jobId + piggybacked $piggybackJobId to ${worker.workerId}", "NETWORK")
            app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.PIGGYBACK_HIT, worker.workerId, piggybackJobId, "for-prev-$jobId")
        } else {
            // No more pending jobs for this worker right now
            app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.PIGGYBACK_MISS, worker.workerId, jobId, "no-pending-job")
        }

        // The ack is sent after the mutex is released. sendToWorker locks the writer, so the ack
        // cannot interleave with a ping or push running at the same time.
        if (sendToWorker(worker, ack)) {
            app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.ACK_SENT, worker.workerId, jobId)
            if (piggybackJobId != null) app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.PUSH, worker.workerId, piggybackJobId, "piggyback")
        } else {
            // Mark idle unless another push owns the worker
            if (yieldedTo == null) {
                // If the send fails while a job was piggybacked, the worker is marked idle but the
                // piggyback's guard remains, so dispatch keeps refusing this worker until that
                // guard passes 90 s.
                mutex.withLock { worker.isIdle = true }
            }
            AppLogger.warning("TcpDispatchServer", "TCP ACK send failed for ${worker.workerId}, marking idle", null, "NETWORK")
            app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.ACK_FAILED, worker.workerId, jobId)
        }
        AppLogger.info("TcpDispatchServer", "Worker ${worker.workerId} finished job $jobId — DB updated + ack sent", "NETWORK")

        // Remaining result processing runs in the background — the worker already got the ACK
        scope.launch(Dispatchers.IO) {
            // Runs after the ack, so a slow markCompleted does not delay the worker. It receives
            // both the worker's status and the resolved final status, plus the UpdateResult from
            // above.
            jobQueueManager.markCompleted(
                jobId = jobId,
                commission = commission,
                matchedOfferId = resolvedMatchedOfferId,
                keywordDiscoveredOfferId = keywordDiscoveredOfferId,
                keywordDiscoveredTemplate = keywordDiscoveredTemplate,
                receipt = receipt,
                updateResult = dbStatus,
                originalStatus = status,
                finalStatus = dbFinalStatus,
                errorType = errorType,
                errorMessage = errorMessage,
                workerId = worker.workerId
            )
        }
    }

    /**
     * Statuses other than REJECTED are applied in the background. A worker_busy rejection of the
     * job this worker is guarding keeps the guard and records the time, which starts the hold that
     * READY handling resolves. Any other rejection clears the guard only if it names the rejected
     * job, records paused or no-offers flags, and resets the job to pending. Every status message
     * is acked with success true.
     */
    private suspend fun handleJobStatus(worker: WorkerConnection, json: JSONObject) {
        val jobId = json.getString("job_id")
        val status = json.getString("status")
        val result = json.optJSONObject("result")
        AppLogger.info("TcpDispatchServer", "Status update from ${worker.workerId}: $jobId → $status", "NETWORK")
        // If not REJECTED, apply status update to DB
        if (status != "REJECTED") {
            scope.launch(Dispatchers.IO) {
                jobQueueManager.applyStatus(jobId, status, result, worker.workerId)
            }
        } else {
            val rejectReason = result?.optString("reason") ?: ""
            // A worker_busy rejection for a job other than this worker's guarded job goes to the
            // general rejection branch instead.
            if (rejectReason == "worker_busy" && inFlightByWorker[worker.workerId] == jobId) {
                // The worker was busy: keep the guard and hold the job for
                // re-delivery on the next READY instead of resetting it to PENDING.
                mutex.withLock {
                    busyRejectedAt[worker.workerId] = System.currentTimeMillis()
                    // isIdle false keeps the dispatch loop from pushing a different job while the
                    // held one waits.
                    worker.isIdle = false
                }
                AppLogger.info("TcpDispatchServer", "Worker ${worker.workerId} busy-rejected $jobId — holding for re-attempt on next READY", "NETWORK")
                app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.REJECTED_BY_WORKER, worker.workerId, jobId, "busy-hold")
            } else {
                // Misrouted or genuine rejection — not the busy case.
                mutex.withLock {
                    // A rejection for a job this worker is not guarding leaves its current guard
                    // intact, yet the rejected job is still reset to pending below.
                    if (inFlightByWorker[worker.workerId] == jobId) { clearJobGuard(worker.workerId) }
                    // The worker is non-idle after any rejection. It becomes eligible again
                    // through its next READY or result.
                    worker.isIdle = false
                    // Update paused/noOffers flags from rejection reason
                    if (rejectReason == "worker_paused") worker.isPaused = true
                    if (rejectReason == "worker_no_offers") worker.hasNoOffers = true
                }
                AppLogger.warning("TcpDispatchServer", "Worker ${worker.workerId} rejected job $jobId ($rejectReason) — resetting to PENDING", null, "NETWORK")
                app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.REJECTED_BY_WORKER, worker.workerId, jobId, rejectReason.ifEmpty { "release" })
                scope.launch(Dispatchers.IO) { jobQueueManager.resetToPending(jobId) }
            }
        }
        // Ack the status message so the worker knows we received it
        val statusAck = JSONObject().apply {
            put("type", "ack")
            put("job_id", jobId)
            put("success", true)
        }
        sendToWorker(worker, statusAck)
    }

    // === DISPATCH (coordinator → worker) ===

    // Throttle pause log messages to once per 30 seconds to avoid
    // flooding the log on every dispatch cycle.
    private fun logPauseState(workerId: String, globalPaused: Boolean) {
        // The global notice shares one timestamp, while per-worker notices have one timestamp per
        // id. With three paused workers, up to three per-worker notices can appear every 30 s, but
        // only one global one.
        val now = System.currentTimeMillis()
        if (globalPaused) {
            if (now - lastPausedLogAt >= pauseNoticeIntervalMs) {
                lastPausedLogAt = now
                AppLogger.warning("TcpDispatchServer", "⏸️ TCP: Processing paused — not dispatching to $workerId", null, "NETWORK")
            }
        } else {
            val lastPerWorker = pausedWorkersAt[workerId] ?: 0L
            if (now - lastPerWorker >= pauseNoticeIntervalMs) {
                pausedWorkersAt[workerId] = now
                AppLogger.warning("TcpDispatchServer", "⏸️ TCP: Worker $workerId is paused — excluded from candidate selection", null, "NETWORK")
            }
        }
    }

    /**
     * Every 500 ms, the loop reports each worker's no-offers flag to JobQueueManager, then tries
     * each idle, unpaused worker that has offers. The filtered list is a snapshot: the isIdle
     * check inside the loop skips a worker claimed since then by READY or a piggyback, and
     * dispatchToWorker checks again under the mutex. Workers are tried one after another, so a
     * slow queue query delays the rest of the pass.
     */
    private suspend fun runDispatchLoop() {
        while (running) {
            delay(500)
            try {
                jobQueueManager.syncWorkerOfferStates("TCP", workers.values.associate { it.workerId to it.hasNoOffers })
                val candidates = workers.values.filter {
                    it.isIdle && !it.isPaused && !it.hasNoOffers
                }
                // Direct dispatch to each idle worker independently
                for (worker in candidates) {
                    if (!worker.isIdle) continue // Already dispatched or busy
                    dispatchToWorker(worker)
                }
            } catch (e: Exception) {
                AppLogger.warning("TcpDispatchServer", "Dispatch loop error: ${e.message}", null, "NETWORK")
            }
        }
    }

    /**
     * Works in three phases. First it claims the worker under the mutex by setting isIdle to
     * false. Then it queries the next job without holding the lock. Finally, under the mutex
     * again, it either records the guard or backs off. Returns true only when the job message was
     * written.
     */
    private suspend fun dispatchToWorker(worker: WorkerConnection): Boolean {
        // Claim the idle worker under the mutex before querying for a job
        val claimedWorker = mutex.withLock {
            if (!worker.isIdle) return@withLock false
            // When JobDecisions.eitherTrue returns true for the global and worker pause flags, the
            // claim fails before any queue query. isIdle stays true, so the loop tries again on a
            // later pass.
            if (JobDecisions.eitherTrue(paused, worker.isPaused)) {
                logPauseState(worker.workerId, paused)
                return@withLock false
            }
            if (JobDecisions.passThrough(worker.hasNoOffers)) return@withLock false
            // A null status, as before the first refresh, does not block dispatch; only EXPIRED,
            // NO_TASKS and NONE do.
            val status = subscriptionStatus
            if (status == SubscriptionStatus.EXPIRED ||
                status == SubscriptionStatus.NO_TASKS ||
                status == SubscriptionStatus.NONE) {
                val now = System.currentTimeMillis()
                if (now - lastDepletedLogAt >= pauseNoticeIntervalMs) {
                    lastDepletedLogAt = now
                    AppLogger.warning(
                        "TcpDispatchServer",
                        "⏸️ TCP: Subscription depleted ($status) — jobs queued but not dispatching to ${worker.workerId}",
                        null, "NETWORK"
                    )
                }
                return@withLock false
            }
            // A guard younger than staleGuardMs blocks the claim. An older one is cleared, so a
            // worker whose RESULT was lost can get work again. Example: a guard aged 45 s means no
            // claim; one aged 120 s is cleared and the claim proceeds.
            val inFlightJob = inFlightByWorker[worker.workerId]
            if (inFlightJob != null) {
                val now = System.currentTimeMillis()
                val age = now - (inFlightSince[worker.workerId] ?: 0L)
                if (age <= staleGuardMs) return@withLock false
                AppLogger.warning(
                    "TcpDispatchServer",
                    "Stale push-guard cleared in dispatch: ${worker.workerId} held $inFlightJob for ${age / 1000}s without RESULT",
                    null, "NETWORK"
                )
                app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.STALE_GUARD_CLEARED, worker.workerId, inFlightJob, "dispatch-path age=${age / 1000}s")
                clearJobGuard(worker.workerId)
            }
            // Setting isIdle to false inside the lock is the claim: a READY or loop pass running
            // at the same time sees it and backs off.
            worker.isIdle = false
            true
        }
        if (!claimedWorker) return false

        // The query runs outside the mutex, so other workers can be claimed and served meanwhile.
        val job = withContext(Dispatchers.IO) { jobQueueManager.nextJobFor(worker.workerId) }
        if (job == null) {
            // No job to push — release the worker
            mutex.withLock { worker.isIdle = true }
            return false
        }
        // If a nested job object exists, its job_id is used even when empty; the top-level key is
        // read only when no nested object exists. An empty id skips the completed and cross-worker
        // checks.
        val jobId = job.optJSONObject("job")?.optString("job_id")
            ?: job.optString("job_id")

        // Skip if this job was recently completed (state not yet propagated)
        if (jobId.isNotEmpty() && completedJobs.containsKey(jobId)) {
            AppLogger.debug("TcpDispatchServer", "Skipping recently-completed job $jobId for ${worker.workerId}, resetting assignment", "NETWORK")
            // The queue handed out a job that already has a RESULT here, so it is put back to
            // pending and the worker is released.
            withContext(Dispatchers.IO) { jobQueueManager.resetToPending(jobId) }
            mutex.withLock { worker.isIdle = true }
            return false
        }

        // Check-and-mark in a single mutex acquisition. If another path
        // dispatched a job to this worker during the DB query, abort.
        var claimedJob = false
        var resetJob = false
        mutex.withLock {
            val currentInFlight = inFlightByWorker[worker.workerId]
            if (currentInFlight != null) {
                val now = System.currentTimeMillis()
                val age = now - (inFlightSince[worker.workerId] ?: 0L)
                // Another path guarded this worker during the query, so this job is not pushed.
                // JobDecisions.shouldReplaceJob, given both ids, the guard age and staleGuardMs,
                // decides whether the job is reset to pending. isIdle stays false.
                resetJob = JobDecisions.shouldReplaceJob(currentInFlight, jobId, age, staleGuardMs)
                AppLogger.debug(
                    "TcpDispatchServer",
                    "Aborting direct-push to ${worker.workerId}: owned by push $currentInFlight (reset=$resetJob age=${age}ms)",
                    "NETWORK"
                )
                app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, jobId, "concurrent-outstanding-$currentInFlight reset=$resetJob age=${age / 1000}s")
            } else {
                // Cross-worker race prevention: ensure the job isn't held by another worker.
                val crossWorkerHolder = if (jobId.isNotEmpty()) findCrossWorkerGuard(jobId, worker.workerId) else null
                if (crossWorkerHolder != null) {
                    AppLogger.warning("TcpDispatchServer", "Cross-worker dispatch blocked: $jobId held by $crossWorkerHolder, not pushing to ${worker.workerId}", null, "NETWORK")
                    app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, jobId, "cross-worker direct-push held-by-$crossWorkerHolder")
                    worker.isIdle = true
                    resetJob = true
                } else {
                    // The guard and payload are recorded while the lock is still held, so
                    // piggyback and READY see this worker as owning the job before the message is
                    // even sent.
                    recordInFlightJob(worker.workerId, jobId, job)
                    claimedJob = true
                }
            }
        }
        if (!claimedJob) {
            if (resetJob) {
                withContext(Dispatchers.IO) { jobQueueManager.resetToPending(jobId) }
            }
            return false
        }

        // pendingUpdatesFor returns a pair. Its first element is read as chat orders and its
        // second as transaction status updates, and both ride along on this job message.
        val pendingUpdates = withContext(Dispatchers.IO) { jobQueueManager.pendingUpdatesFor(worker.workerId) }
        val msg = JSONObject().apply {
            put("type", "job")
            put("data", job)
        }
        val chatOrders = pendingUpdates.first as List<*>
        // Fields and defaults match pushCatchUpChatOrders and pushChatOrderUpdate: null text
        // fields become empty strings and null numbers become 0.
        if (chatOrders.isNotEmpty()) {
            val updates = JSONArray()
            for (item in chatOrders) {
                val order = item as ChatOrderEntity
                val orderJson = JSONObject()
                orderJson.put("id", order.id)
                orderJson.put("status", order.status)
                orderJson.put("fulfilled_at", order.fulfilledAt ?: 0L)
                orderJson.put("paid_at", order.paidAt ?: 0L)
                orderJson.put("error_message", order.errorMessage ?: "")
                orderJson.put("job_id", order.jobId ?: "")
                orderJson.put("mpesa_receipt", order.mpesaReceipt ?: "")
                orderJson.put("session_id", order.sessionId)
                orderJson.put("customer_msisdn", order.customerMsisdn)
                orderJson.put("recipient_msisdn", order.recipientMsisdn)
                orderJson.put("offer_id", order.offerId)
                orderJson.put("offer_name", order.offerName)
                orderJson.put("amount_cents", order.amountCents)
                orderJson.put("created_at", order.createdAt)
                orderJson.put("expires_at", order.expiresAt)
                orderJson.put("source", order.source)
                orderJson.put("online_order_id", order.onlineOrderId ?: "")
                orderJson.put("transaction_id", order.transactionId ?: 0L)
                updates.put(orderJson)
            }
            msg.put("chat_order_updates", updates)
        }
        val txUpdates = pendingUpdates.second as List<*>
        if (txUpdates.isNotEmpty()) {
            val updates = JSONArray()
            for (item in txUpdates) {
                val update = item as TopUpStatusUpdate
                val updateJson = JSONObject()
                // A null receipt, status or offer name is sent as an empty string.
                updateJson.put("receipt", update.receipt ?: "")
                updateJson.put("status", update.status ?: "")
                updateJson.put("offer_name", update.offerName ?: "")
                updates.put(updateJson)
            }
            msg.put("tx_status_updates", updates)
        }
        // If the write fails, the guard and isIdle=false stay. This worker gets no job until a
        // READY after the guard passes 90 s, and other workers cannot get this job until the guard
        // passes 60 s in findCrossWorkerGuard.
        val sent = sendToWorker(worker, msg)
        if (sent) {
            AppLogger.info("TcpDispatchServer", "PUSHED job $jobId to worker ${worker.workerId}", "NETWORK")
            app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.PUSH, worker.workerId, jobId, "direct-push")
        } else {
            // Keep the in-flight guard instead of resetting the job, so the same
            // job is not handed to a second worker.
            AppLogger.warning("TcpDispatchServer", "Direct-push send to ${worker.workerId} returned false for $jobId — holding as in-flight, no reset", null, "NETWORK")
        }
        return sent
    }

    /**
     * Find a piggyback job for a worker that just sent RESULT.
     * Called from handleJobResult while the mutex is held.
     */
    private suspend fun findPiggybackJob(worker: WorkerConnection, jobId: String): JSONObject? {
        // Applies the same gates as dispatchToWorker except the claim. The caller has already set
        // isIdle, and a guard is allowed only when it is the job that just finished. A null
        // subscription status passes the gate.
        if (!worker.isIdle) {
            return null
        }
        val currentInFlight = inFlightByWorker[worker.workerId]
        if (currentInFlight != null && currentInFlight != jobId) return null
        if (JobDecisions.eitherTrue(paused, worker.isPaused)) return null
        if (JobDecisions.passThrough(worker.hasNoOffers)) return null
        // Local subscription gate (no network)
        subscriptionStatus?.let { status ->
            if (status == SubscriptionStatus.EXPIRED ||
                status == SubscriptionStatus.NO_TASKS ||
                status == SubscriptionStatus.NONE) {
                return null
            }
        }

        // Unlike direct dispatch, a job that was recently completed or is held by another worker
        // is reset to pending here, while the caller's lock is still held.
        val job = withContext(Dispatchers.IO) { jobQueueManager.nextJobFor(worker.workerId) } ?: return null
        val nextJobId = job.optJSONObject("job")?.optString("job_id")
            ?: job.optString("job_id")

        // Skip if already completed (sending again wastes a worker cycle)
        if (nextJobId.isNotEmpty() && completedJobs.containsKey(nextJobId)) {
            withContext(Dispatchers.IO) { jobQueueManager.resetToPending(nextJobId) }
            return null
        }
        if (nextJobId.isNotEmpty() && inFlightByWorker[worker.workerId] == nextJobId) return null

        // Cross-worker piggyback check. Ensure job isn't held by another worker.
        if (nextJobId.isNotEmpty()) {
            // A fresh holder elsewhere blocks the piggyback and puts the job back to pending. A
            // stale holder is cleared inside findCrossWorkerGuard, and the job is then returned.
            val piggybackHolder = findCrossWorkerGuard(nextJobId, worker.workerId)
            if (piggybackHolder != null) {
                AppLogger.warning("TcpDispatchServer", "Cross-worker piggyback blocked: $nextJobId held by $piggybackHolder, not piggybacking to ${worker.workerId}", null, "NETWORK")
                app.diagnostics.EventLogger.log("TCP", app.diagnostics.EventLogger.EventType.DUP_PUSH_BLOCKED, worker.workerId, nextJobId, "cross-worker piggyback held-by-$piggybackHolder")
                withContext(Dispatchers.IO) { jobQueueManager.resetToPending(nextJobId) }
                return null
            }
        }

        return job
    }

    /**
     * Record that a job was dispatched to a worker, tracking the guard.
     */
    private fun recordInFlightJob(workerId: String, jobId: String, job: JSONObject?) {
        // Overwrites any earlier guard for this worker. A null job leaves an older heldJobs
        // payload in place.
        inFlightByWorker[workerId] = jobId
        inFlightSince[workerId] = System.currentTimeMillis()
        if (job != null) heldJobs[workerId] = job
    }

    /**
     * Push a tx_status_update immediately to a specific connected worker.
     * Non-terminal statuses are suppressed; workers that are not connected are skipped.
     */
    private fun pushTxStatusToWorker(workerId: String, receipt: String, status: String, offerName: String?) {
        // A blank worker id, receipt or status drops the push silently. Whether a status is
        // suppressed is decided by TransactionMirror.isStatusOnlyUpdate on the built object, not
        // by a list kept here.
        if (workerId.isBlank() || receipt.isBlank() || status.isBlank()) return
        val job = JSONObject().apply {
            put("receipt", receipt)
            put("status", status)
            put("offer_name", offerName ?: "")
        }
        if (TransactionMirror.isStatusOnlyUpdate(job)) {
            AppLogger.debug(
                "TcpDispatchServer",
                "Cross-worker mirror push: suppressed non-terminal status=$status receipt=$receipt → $workerId",
                "NETWORK"
            )
            return
        }
        // A worker that is not connected is logged at debug level and the update dropped; nothing
        // is queued here.
        val worker = workers[workerId]
        if (worker == null) {
            AppLogger.debug(
                "TcpDispatchServer",
                "Cross-worker mirror push: $workerId not connected, deferring to heartbeat",
                "NETWORK"
            )
            return
        }
        val updates = JSONArray().apply { put(job) }
        val msg = JSONObject().apply {
            put("type", "tx_status_update")
            put("updates", updates)
        }
        val sent = sendToWorker(worker, msg)
        AppLogger.info(
            "TcpDispatchServer",
            "Cross-worker mirror push: receipt=$receipt status=$status → $workerId (sent=$sent)",
            "NETWORK"
        )
    }

    // === PING/PONG LOOP ===

    private suspend fun runPingLoop() {
        // Example: with the last pong at 0 s, the check at 15 s sends a ping and the check at 30 s
        // (30 000 > 25 000 ms) disconnects, so a silent worker lasts between 25 and 40 s. Any
        // READY, heartbeat or pong refreshes lastPongAt.
        while (running) {
            delay(15000) // Check every 15s
            val now = System.currentTimeMillis()
            val dead = mutableListOf<WorkerConnection>()
            for (worker in workers.values) {
                // Worker last pong was more than 25s ago → dead
                if (now - worker.lastPongAt > 25000) {
                    AppLogger.warning("TcpDispatchServer", "Worker ${worker.workerId} ping timeout — disconnecting", null, "NETWORK")
                    dead.add(worker)
                } else {
                    // Send ping
                    try {
                        // A failed write makes sendToWorker return false rather than throw. The
                        // worker is then dropped once its pong age passes 25 s.
                        val msg = JSONObject().apply {
                            put("type", "ping")
                            put("timestamp", now)
                        }
                        sendToWorker(worker, msg)
                        worker.lastPingAt = now
                    } catch (e: Exception) {
                        dead.add(worker)
                    }
                }
            }
            // The read loop is cancelled before cleanup. The identity check in disconnectWorker
            // turns that loop's later finally into a plain socket close.
            for (w in dead) {
                w.readerJob?.cancel()
                disconnectWorker(w)
            }
        }
    }

    // === INTERNAL HELPERS ===

    private suspend fun isJobInServerDb(jobId: String): Boolean =
        withContext(Dispatchers.IO) { DatabaseProvider.get(context).jobQueueDao().getJobById(jobId) != null }

    /**
     * Locking the writer keeps each JSON message on its own line when the read loop, the loops and
     * the public push methods write at the same time. Any IO error is logged and returns false.
     * The connection is not closed here; that is left to the read loop or the ping timeout.
     */
    private fun sendToWorker(worker: WorkerConnection, json: JSONObject): Boolean {
        return try {
            synchronized(worker.writer) {
                worker.writer.write(json.toString())
                worker.writer.newLine()
                worker.writer.flush()
            }
            true
        } catch (e: Exception) {
            AppLogger.warning("TcpDispatchServer", "Failed to send to ${worker.workerId}: ${e.message}", null, "NETWORK")
            false
        }
    }

    // Pushes chat order updates from the last 24 hours to a newly registered worker
    private suspend fun pushCatchUpChatOrders(workerId: String) {
        // A worker that disconnected before this runs gets nothing. All orders go in one
        // chat_order_update message, and an empty result sends nothing.
        val worker = workers[workerId] ?: return
        val since = System.currentTimeMillis() - 86400000
        val orders = withContext(Dispatchers.IO) { jobQueueManager.chatOrdersUpdatedSince(workerId, since) }
        if (orders.isEmpty()) return
        val updates = JSONArray()
        for (order in orders) {
            val orderJson = JSONObject()
            orderJson.put("id", order.id)
            orderJson.put("status", order.status)
            orderJson.put("fulfilled_at", order.fulfilledAt ?: 0L)
            orderJson.put("paid_at", order.paidAt ?: 0L)
            orderJson.put("error_message", order.errorMessage ?: "")
            orderJson.put("job_id", order.jobId ?: "")
            orderJson.put("mpesa_receipt", order.mpesaReceipt ?: "")
            orderJson.put("session_id", order.sessionId)
            orderJson.put("customer_msisdn", order.customerMsisdn)
            orderJson.put("recipient_msisdn", order.recipientMsisdn)
            orderJson.put("offer_id", order.offerId)
            orderJson.put("offer_name", order.offerName)
            orderJson.put("amount_cents", order.amountCents)
            orderJson.put("created_at", order.createdAt)
            orderJson.put("expires_at", order.expiresAt)
            orderJson.put("source", order.source)
            orderJson.put("online_order_id", order.onlineOrderId ?: "")
            orderJson.put("transaction_id", order.transactionId ?: 0L)
            updates.put(orderJson)
        }
        val msg = JSONObject()
        msg.put("type", "chat_order_update")
        msg.put("updates", updates)
        val sent = sendToWorker(worker, msg)
        AppLogger.info(
            "TcpDispatchServer",
            "Catch-up: pushed ${updates.length()} chat_order_updates to $workerId (sent=$sent)",
            "NETWORK"
        )
    }

    // === CHAT-ORDER PUSH API ===

    /**
     * Push a single chat order update to a connected worker.
     * Returns true if delivered, false if worker not connected.
     */
    fun pushChatOrderUpdate(workerId: String, order: ChatOrderEntity): Boolean {
        // Sends a one-element updates array in the same chat_order_update shape as the catch-up
        // push. It also returns false when the worker is connected but the write fails.
        val worker = workers[workerId] ?: return false
        val json = JSONObject()
        json.put("id", order.id)
        json.put("status", order.status)
        json.put("fulfilled_at", order.fulfilledAt ?: 0L)
        json.put("paid_at", order.paidAt ?: 0L)
        json.put("error_message", order.errorMessage ?: "")
        json.put("job_id", order.jobId ?: "")
        json.put("mpesa_receipt", order.mpesaReceipt ?: "")
        json.put("session_id", order.sessionId)
        json.put("customer_msisdn", order.customerMsisdn)
        json.put("recipient_msisdn", order.recipientMsisdn)
        json.put("offer_id", order.offerId)
        json.put("offer_name", order.offerName)
        json.put("amount_cents", order.amountCents)
        json.put("created_at", order.createdAt)
        json.put("expires_at", order.expiresAt)
        json.put("source", order.source)
        json.put("online_order_id", order.onlineOrderId ?: "")
        json.put("transaction_id", order.transactionId ?: 0L)
        val msg = JSONObject().apply {
            put("type", "chat_order_update")
            put("updates", JSONArray().put(json))
        }
        val sent = sendToWorker(worker, msg)
        if (sent) AppLogger.debug("TcpDispatchServer", "Pushed chat_order_update id=${order.id} status=${order.status} to $workerId", "NETWORK")
        return sent
    }

    /**
     * Broadcast shop_settings_updated to all connected workers.
     *
     * @param version The new settings version number.
     */
    fun broadcastShopSettings(version: Long) {
        // The same object is serialised on each send. The total in the log is read after the loop,
        // so it can differ from the number of workers tried if connections changed meanwhile.
        val msg = JSONObject().apply {
            put("type", "shop_settings_updated")
            put("version", version)
        }
        var sent = 0
        for (worker in workers.values) {
            if (sendToWorker(worker, msg)) sent++
        }
        AppLogger.info(
            "TcpDispatchServer",
            "Broadcast shop_settings_updated v$version to $sent / ${workers.size} worker(s)",
            "NETWORK"
        )
    }

    /**
     * Broadcast a tx_status_update message to all connected workers.
     *
     * @return number of workers the message was successfully sent to
     */
    fun broadcastTxStatus(updates: JSONArray): Int {
        // An empty array sends nothing and returns 0. Each worker gets a copy parsed from the
        // string form. The updates are not filtered here, unlike in pushTxStatusToWorker, and ids
        // removed between listing the keys and the lookup are skipped.
        if (updates.length() == 0) return 0
        val msg = JSONObject().apply {
            put("type", "tx_status_update")
            put("updates", updates)
        }
        var sent = 0
        for (workerId in workers.keys) {
            val worker = workers[workerId] ?: continue
            // Copy msg so each worker gets its own JSON object
            val msgCopy = JSONObject(msg.toString())
            if (sendToWorker(worker, msgCopy)) sent++
        }
        if (sent > 0) {
            AppLogger.info(
                "TcpDispatchServer",
                "Broadcast tx_status_update (${updates.length()} update(s)) to $sent worker(s)",
                "NETWORK"
            )
        }
        return sent
    }

    /**
     * Tries to push a pending job to each idle worker that has offers.
     * Returns true as soon as one push succeeds.
     */
    suspend fun hasIdleWorker(): Boolean {
        // Each call may push a job. It calls dispatchToWorker on idle workers with offers, in map
        // order, and stops at the first successful send. Paused workers are not filtered here; the
        // pause gate in dispatchToWorker rejects them.
        for (worker in workers.values) {
            if (worker.isIdle && !worker.hasNoOffers) {
                if (dispatchToWorker(worker)) return true
            }
        }
        return false
    }

    /** Push a tx_status update to a single worker */
    fun pushTxStatus(workerId: String, receipt: String, status: String, offerName: String?) {
        // All checks and the send happen in pushTxStatusToWorker.
        pushTxStatusToWorker(workerId, receipt, status, offerName)
    }
}
