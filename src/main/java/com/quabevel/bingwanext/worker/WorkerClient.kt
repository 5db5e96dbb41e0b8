/*
 * Keeps one TCP connection to a job server, with each JSON message on its own line, and passes
 * server messages to a Listener while sending ready, heartbeat, status and result messages. start
 * launches connect. connect opens the socket, sends "register" and waits up to five seconds for a
 * "registered" reply. Only after that reply does it mark the client connected and launch the read
 * session, the heartbeat loop and the ready loop. While active is true, a failed connect or a lost
 * session closes the socket and schedules a reconnect with growing delay. sendResult pairs each
 * result it sends with the server's later "ack" through deferreds keyed by job id.
 */
package com.quabevel.bingwanext.worker

import android.content.Context
import app.network.NetworkHelper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class WorkerClient(
    private val context: Context,
    private val workerId: String,
    private val deviceName: String,
    private val listener: Listener
) {
    /**
     * handleMessage and runSession call these from coroutines in the IO-dispatcher scope, so
     * implementations run off the main thread.
     */
    interface Listener {
        /**
         * Called only when at least one of the two timestamps is positive.
         */
        fun onPong(offersUpdatedAt: Long, customersUpdatedAt: Long)
        fun onChatOrderUpdates(updates: JSONArray)
        /**
         * Called only for acks that no sendResult call is waiting on; otherwise the waiting call
         * receives the final status instead.
         */
        fun onAck(jobId: String, finalStatus: String, receipt: String)
        fun onReadyAllowedChanged(allowed: Boolean)
        fun onDisconnected()
        /**
         * Receives the whole envelope (the message's "data" object or an ack's "next_job"), not
         * just the inner "job" object.
         */
        fun onJob(job: JSONObject)
        fun onRegistered()
        fun onShopSettingsUpdated(version: Long)
        fun onTxStatusUpdates(updates: JSONArray)
    }

    /**
     * The SupervisorJob keeps one failed coroutine, such as the session, from cancelling the
     * heartbeat, ready or reconnect coroutines.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var socket: Socket? = null
    private var writer: BufferedWriter? = null
    private var reader: BufferedReader? = null

    private var sessionJob: Job? = null
    private var heartbeatJob: Job? = null
    private var readyJob: Job? = null
    private var reconnectJob: Job? = null

    /**
     * True from start until stop; the loops, the session and the reconnect path all stop working
     * once it is false.
     */
    @Volatile private var active: Boolean = false
    /**
     * Set only after the "registered" reply arrives; cleared by closeConnection and when the
     * session ends.
     */
    @Volatile private var connected: Boolean = false
    /**
     * Drives the reconnect delay and returns to zero after each successful registration.
     */
    @Volatile private var reconnectAttempts: Int = 0
    /**
     * Set by requestReady and cleared when a job arrives, on cancelReadyRequest, and on
     * disconnect; while it is set, readyLoop sends "ready" again every five seconds.
     */
    @Volatile private var readyRequested: Boolean = false

    /**
     * Throttle state: a ready sent at 1000 ms blocks calls until 1250 ms, so a call at 1200 ms is
     * dropped.
     */
    @Volatile private var lastReadySentAt: Long = 0
    private val readyIntervalMs: Long = 250

    /**
     * Checked before the throttle, so a blocked call does not update lastReadySentAt.
     */
    @Volatile private var readyAllowed: Boolean = true

    /**
     * Maps a job id to a deferred that the "ack" branch completes with final_status.
     */
    private val pendingResults = ConcurrentHashMap<String, CompletableDeferred<String>>()

    /**
     * Returns at once; the connection is made asynchronously, and repeat calls while active do
     * nothing.
     */
    fun start(serverIp: String, port: Int = DEFAULT_TCP_PORT) {
        if (active) return
        active = true
        scope.launch { connect(serverIp, port) }
    }

    /**
     * active is cleared first so that runSession's cleanup and scheduleReconnect do not start a
     * new connection. Cancelling the pending deferreds makes any waiting sendResult return null.
     */
    fun stop() {
        active = false
        readyRequested = false
        reconnectJob?.cancel()
        sessionJob?.cancel()
        heartbeatJob?.cancel()
        readyJob?.cancel()
        closeConnection()
        pendingResults.values.forEach { it.cancel() }
        pendingResults.clear()
        scope.cancel()
    }

    fun cancelReadyRequest() {
        readyRequested = false
    }

    /**
     * Sends right away, subject to the gate and the throttle; readyLoop repeats the request until
     * a job arrives.
     */
    fun requestReady() {
        readyRequested = true
        sendReady()
    }

    fun sendReady() {
        if (!readyAllowed) return
        val now = System.currentTimeMillis()
        if (now - lastReadySentAt < readyIntervalMs) return
        lastReadySentAt = now
        val payload = JSONObject()
        payload.put("type", "ready")
        sendJson(payload)
    }

    fun sendHeartbeat(stats: JSONObject? = null) {
        val payload = JSONObject()
        payload.put("type", "heartbeat")
        if (stats != null) {
            payload.put("stats", stats)
        }
        sendJson(payload)
    }

    /**
     * Fire-and-forget: nothing waits for a reply to a status message.
     */
    fun sendStatus(jobId: String, status: String, result: JSONObject?) {
        val payload = JSONObject()
        payload.put("type", "status")
        payload.put("job_id", jobId)
        payload.put("status", status)
        if (result != null) {
            payload.put("result", result)
        }
        sendJson(payload)
    }

    fun setReadyAllowed(allowed: Boolean) {
        readyAllowed = allowed
    }

    /**
     * Returns the server's final status from the matching ack, or null when the client is not
     * connected, the write fails, or no ack arrives within 15 seconds. Optional fields are omitted
     * when null, and commission is included only when it is positive.
     */
    suspend fun sendResult(
        jobId: String,
        status: String,
        errorType: String? = null,
        errorMessage: String? = null,
        commission: Double = 0.0,
        receipt: String? = null,
        keywordTemplate: String? = null,
        keywordOfferId: Long? = null,
        matchedOfferId: Long? = null
    ): String? {
        if (!connected) return null
        val result = CompletableDeferred<String>()
        // The deferred is registered before sending so that an ack arriving very quickly still
        // finds it.
        pendingResults[jobId] = result

        val payload = JSONObject()
        payload.put("type", "result")
        payload.put("job_id", jobId)
        payload.put("status", status)
        if (errorType != null) payload.put("error_type", errorType)
        if (errorMessage != null) payload.put("error_message", errorMessage)
        if (commission > 0.0) payload.put("commission", commission)
        if (receipt != null) payload.put("receipt", receipt)
        if (keywordTemplate != null) payload.put("keyword_discovered_template", keywordTemplate)
        if (keywordOfferId != null) payload.put("keyword_offer_id", keywordOfferId)
        if (matchedOfferId != null) payload.put("matched_offer_id", matchedOfferId)

        if (!sendJson(payload)) {
            pendingResults.remove(jobId)
            return null
        }

        return try {
            // A timeout or a cancellation from stop is caught here, and the caller gets null.
            withTimeout(15_000) { result.await() }
        } catch (e: Exception) {
            pendingResults.remove(jobId)
            null
        }
    }

    private suspend fun connect(serverIp: String, port: Int) {
        try {
            val newSocket = Socket().apply { tcpNoDelay = true
                keepAlive = true
            }
            // When a Wi-Fi network is found, the socket is bound to it; otherwise normal routing
            // applies.
            val network = NetworkHelper.findWifiNetwork(context)
            network?.bindSocket(newSocket)

            withContext(Dispatchers.IO) {
                newSocket.connect(InetSocketAddress(serverIp, port), 5000)
            }
            socket = newSocket
            writer = BufferedWriter(OutputStreamWriter(newSocket.getOutputStream(), Charsets.UTF_8))
            reader = BufferedReader(InputStreamReader(newSocket.getInputStream(), Charsets.UTF_8))

            val register = JSONObject()
            register.put("type", "register")
            register.put("worker_id", workerId)
            register.put("device_name", deviceName)
            // Sent before the read below; the write's result is not checked, so a failed write
            // ends up as a missing reply.
            sendJson(register)

            // withTimeoutOrNull cannot interrupt a blocking read, so the socket timeout makes
            // readLine throw after five seconds. The outer catch then reconnects. The timeout is
            // reset to zero so that session reads block with no limit.
            newSocket.soTimeout = 5000
            val response = withTimeoutOrNull(5000) {
                withContext(Dispatchers.IO) { reader?.readLine() }
            }
            newSocket.soTimeout = 0
            if (response == null) {
                closeConnection()
                scheduleReconnect(serverIp, port)
                return
            }
            // A reply that is not valid JSON throws here and is handled by the reconnect path in
            // the catch.
            val resp = JSONObject(response)
            if (resp.optString("type") != "registered") {
                closeConnection()
                scheduleReconnect(serverIp, port)
                return
            }

            // connected must be true before the loops start, because each loop exits as soon as
            // connected is false.
            connected = true
            reconnectAttempts = 0
            listener.onRegistered()
            requestReady()

            sessionJob = scope.launch { runSession(serverIp, port) }
            heartbeatJob = scope.launch { heartbeatLoop() }
            readyJob = scope.launch { readyLoop() }
        } catch (e: Exception) {
            closeConnection()
            scheduleReconnect(serverIp, port)
        }
    }

    /**
     * A null readLine means the server closed the stream and ends the loop. The cleanup runs only
     * while still active, because stop does its own cleanup. Pending sendResult calls are not
     * completed here; they end by their own timeout.
     */
    private suspend fun runSession(serverIp: String, port: Int) {
        try {
            while (active) {
                val line = withContext(Dispatchers.IO) { reader?.readLine() } ?: break
                handleMessage(line)
            }
        } catch (e: Exception) {
            // Connection lost; cleanup and reconnect happen below.
        } finally {
            if (active) {
                connected = false
                readyRequested = false
                readyJob?.cancel()
                heartbeatJob?.cancel()
                listener.onDisconnected()
                closeConnection()
                scheduleReconnect(serverIp, port)
            }
        }
    }

    /**
     * The first heartbeat goes out 15 seconds after registration, and the loop ends once the
     * client is disconnected.
     */
    private suspend fun heartbeatLoop() {
        while (active && connected) {
            delay(HEARTBEAT_INTERVAL_MS)
            sendHeartbeat()
        }
    }

    private suspend fun readyLoop() {
        while (active && connected) {
            delay(READY_POLL_MS)
            if (readyRequested) {
                sendReady()
            }
        }
    }

    /**
     * The delay grows linearly: attempt 1 waits 2000 ms, attempt 3 waits 6000 ms, and attempt 15
     * or later waits the 30000 ms cap.
     */
    private fun scheduleReconnect(serverIp: String, port: Int) {
        if (!active) return
        reconnectAttempts += 1
        // Linear backoff, capped at the maximum delay.
        val delayMs = (RECONNECT_MIN_MS * reconnectAttempts).coerceAtMost(RECONNECT_MAX_MS)
        reconnectJob = scope.launch {
            delay(delayMs)
            if (active) {
                connect(serverIp, port)
            }
        }
    }

    /**
     * "registered" and unknown message types are ignored, as is any message that fails to parse or
     * is missing a required field.
     */
    private fun handleMessage(message: String) {
        try {
            val payload = JSONObject(message)
            when (payload.optString("type")) {
                "registered" -> return
                "ack" -> {
                    val jobId = payload.optString("job_id", "")
                    val finalStatus = payload.optString("final_status", "")
                    val corrected = payload.optBoolean("corrected", false)
                    val receipt = payload.optString("receipt", "")
                    // complete returns a non-null Boolean, so onAck runs only when no deferred was
                    // waiting for this job id. The receipt reaches only the listener path.
                    pendingResults.remove(jobId)?.complete(finalStatus)
                        ?: listener.onAck(jobId, finalStatus, receipt)
                    // An ack can carry the next job; in that case the pending ready request is
                    // cleared, because work has already been assigned.
                    if (payload.has("next_job")) {
                        val nextEnvelope = payload.getJSONObject("next_job")
                        val job = nextEnvelope.optJSONObject("job")
                        job?.optString("job_id")
                        readyRequested = false
                        listener.onJob(nextEnvelope)
                    }
                    return
                }
                "job" -> {
                    // If "data" is missing, getJSONObject throws and the whole message is dropped,
                    // including any updates it carries.
                    val envelope = payload.getJSONObject("data")
                    val job = envelope.optJSONObject("job")
                    job?.optString("job_id")
                    readyRequested = false
                    // Order updates and transaction status updates are delivered before onJob.
                    if (payload.has("chat_order_updates")) {
                        listener.onChatOrderUpdates(payload.getJSONArray("chat_order_updates"))
                    }
                    if (payload.has("tx_status_updates")) {
                        listener.onTxStatusUpdates(payload.getJSONArray("tx_status_updates"))
                    }
                    listener.onJob(envelope)
                    return
                }
                "chat_order_update" -> {
                    if (payload.has("updates")) {
                        listener.onChatOrderUpdates(payload.getJSONArray("updates"))
                    }
                    return
                }
                "tx_status_update" -> {
                    if (payload.has("updates")) {
                        listener.onTxStatusUpdates(payload.getJSONArray("updates"))
                    }
                    return
                }
                "shop_settings_updated" -> {
                    val version = payload.optLong("version", 0L)
                    listener.onShopSettingsUpdated(version)
                    return
                }
                "ping" -> {
                    val pong = JSONObject()
                    pong.put("type", "pong")
                    sendJson(pong)
                    return
                }
                "pong" -> {
                    val offersUpdatedAt = payload.optLong("offers_updated_at", 0L)
                    val customersUpdatedAt = payload.optLong("customers_updated_at", 0L)
                    if (offersUpdatedAt > 0L || customersUpdatedAt > 0L) {
                        listener.onPong(offersUpdatedAt, customersUpdatedAt)
                    }
                    return
                }
                else -> return
            }
        } catch (e: Exception) {
            // Malformed messages are ignored.
        }
    }

    /**
     * Returns false when there is no writer or the write fails. Locking on the writer keeps
     * concurrent senders (heartbeat, ready, results, pong) from mixing their lines.
     */
    private fun sendJson(payload: JSONObject): Boolean {
        val currentWriter = writer ?: return false
        return try {
            synchronized(currentWriter) {
                currentWriter.write(payload.toString())
                currentWriter.newLine()
                currentWriter.flush()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Each close has its own try block, so one failure does not leave the other resources open.
     */
    private fun closeConnection() {
        connected = false
        try { writer?.close() } catch (e: Exception) { }
        try { reader?.close() } catch (e: Exception) { }
        try { socket?.close() } catch (e: Exception) { }
        writer = null
        reader = null
        socket = null
    }

    /**
     * Timing values in milliseconds for the heartbeat, the ready polling and the reconnect delay,
     * plus the default port.
     */
    companion object {
        private const val DEFAULT_TCP_PORT = 8081
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
        private const val READY_POLL_MS = 5_000L
        private const val RECONNECT_MIN_MS = 2_000L
        private const val RECONNECT_MAX_MS = 30_000L
    }
}
