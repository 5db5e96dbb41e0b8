/*
 * Keeps a worker connected to a cloud relay over an OkHttp WebSocket and exchanges JSON frames
 * with the server through it. start stores the fleet id and token, then startConnection resolves a
 * token in a coroutine and openSocket dials the relay. Each attempt bumps generation, and
 * RelayWebSocketListener drops events from any older socket. Inbound frames go through
 * handleMessage, which either completes a CompletableDeferred that a suspended request
 * (sendJobResult, checkReceipt, syncOffers, syncCustomers, forwardChatSms) is waiting on, or hands
 * the data to the WorkerClient.Listener. A close or failure either retries once with an HMAC token
 * or leads to handleServerDisconnect and a backoff reconnect, until stop clears active, cancels
 * the scope and cancels the pending job and customer waiters.
 */
package app.cloud

import android.content.Context
import app.diagnostics.AppLogger
import app.settings.AppSettings
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.worker.WorkerClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import subscription.SubscriptionPaymentManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * WebSocket client that connects to the cloud relay server.
 * Remote clients can push jobs to this worker via the cloud relay.
 */
class CloudWorkerClient(
    private val context: Context,
    private val workerId: String,
    private val deviceName: String,
    private val listener: WorkerClient.Listener
) {
    companion object {
        @Volatile
        private var instance: CloudWorkerClient? = null

        fun getInstance(): CloudWorkerClient? = instance
    }

    /** The relay's address: the setting `relay_url` of `app_settings`, which the master reads too. */
    private val RELAY_URL: String
        get() = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("relay_url", null) ?: CloudDispatchClient.RELAY_WS_URL
    /**
     * Timeout used by both syncOffers and syncCustomers while waiting for the matching reply
     * frame.
     */
    private val SYNC_TIMEOUT_MS = 30000L
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; stop cancels the whole
     * scope, which ends every coroutine launched here, including pending setting updates and
     * reconnects.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Gates start against a second call and stops startConnection, scheduleReconnect and
     * handleServerDisconnect once stop has run.
     */
    @Volatile private var active = false
    private var fleetId = ""
    /**
     * Replaced by the token from TokenResolver.resolve on each startConnection and by the HMAC of
     * the fleet id in handleTokenRefused.
     */
    private var token = ""
    private var webSocket: WebSocket? = null
    /**
     * Built lazily by startConnection and kept across reconnects; stop shuts its dispatcher down
     * and clears it.
     */
    private var httpClient: OkHttpClient? = null
    private var reconnectJob: Job? = null
    /**
     * Counts scheduled reconnects and sets the backoff in scheduleReconnect; onOpen resets it to
     * 0.
     */
    @Volatile private var reconnectAttempts = 0
    private var heartbeatJob: Job? = null
    private var syncJob: Job? = null
    /**
     * True from onOpen until handleServerDisconnect or stop; all suspending requests return early
     * while it is false.
     */
    @Volatile private var online = false
    /**
     * Set by the `registered` and `server_reconnected` frames, not by opening the socket.
     */
    @Volatile private var registered = false
    /**
     * Set by requestReady; cleared by clearReadyRequest, a piggybacked job, a disconnect and stop.
     * While set, keepAliveLoop and `server_reconnected` send ready again.
     */
    @Volatile private var readyRequested = false

    /**
     * Each new socket attempt and stop increments it; listener callbacks compare their own gen
     * against it, so events from a replaced or stopped socket are ignored.
     */
    @Volatile private var generation = 0

    /**
     * Holds the isFirebase flag of the last token resolution and is passed to
     * TokenResolver.isAuthFailure to decide whether a close is a token refusal.
     */
    @Volatile private var firebaseFailed = false
    private var retryDelayMs = 0L

    /**
     * Waiters of sendJobResult keyed by job id; an `ack` frame removes and completes the matching
     * one.
     */
    private val pendingJobs = ConcurrentHashMap<String, CompletableDeferred<String>>()
    /**
     * Waiters of syncCustomers keyed by request id, matched against the `req_id` of
     * `customers_data` frames.
     */
    private val pendingCustomerSyncs = ConcurrentHashMap<Int, CompletableDeferred<String>>()
    /**
     * Single-slot waiters: each new call of checkReceipt, forwardChatSms or syncOffers replaces
     * the previous one, and the reply frame completes whichever is current.
     */
    private var checkReceiptWaiter: CompletableDeferred<Boolean>? = null
    private var chatResponseWaiter: CompletableDeferred<String>? = null
    private var offersWaiter: CompletableDeferred<String>? = null

    // ==================== Connection Lifecycle ====================

    fun start(fleetId: String, token: String) {
        // A second start while active is ignored, so the first fleet id and token stay in effect
        // until stop.
        if (active) return

        active = true
        this.fleetId = fleetId
        this.token = token

        // The instance is published before the connection opens, so getInstance can return a
        // client that is not yet online.
        Companion.instance = this

        startConnection()
    }

    /**
     * Begins a fresh connection attempt; both start and the delayed reconnect come through here.
     */
    private fun startConnection() {
        if (!active) return

        // The previous reconnect job and socket are dropped first so only one socket per client is
        // ever being opened.
        reconnectJob?.cancel()
        try { webSocket?.cancel() } catch (e: Exception) {}
        webSocket = null
        if (httpClient == null) {
            httpClient = OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
        }
        // Bumping generation here means the cancelled socket's late onClosed or onFailure fails
        // the gen check and cannot trigger another disconnect or retry.
        generation++
        val gen = generation
        reconnectJob = scope.launch {
            // Runs inside a coroutine so token resolution can suspend. It also resets the retry
            // flags, which lets a later token refusal be retried once more.
            val resolution = TokenResolver.resolve(fleetId)
            token = resolution.token
            firebaseFailed = resolution.isFirebase
            retrying = false
            retryCode = null
            retryMessage = null
            fallbackUsed = false
            // Checked after the suspension because stop or a newer startConnection may have run
            // while the token was being resolved.
            if (!active || gen != generation) return@launch
            openSocket(gen)
        }
    }

    private fun openSocket(gen: Int) {
        // Only the token is URL-encoded; the fleet id and worker id are placed into the query
        // string as they are.
        val urlStr = "$RELAY_URL?role=worker&fleet_id=$fleetId&worker_id=$workerId&token=${TokenResolver.urlEncode(token)}"
        val request = Request.Builder().url(urlStr).build()
        AppLogger.info("CloudWorkerClient", "Connecting to relay as worker: fleet=$fleetId (gen=$gen, attempt=$reconnectAttempts)", "NETWORK")
        // Relies on httpClient having been built by startConnection, since the `!!` throws if it
        // is null.
        webSocket = httpClient!!.newWebSocket(request, RelayWebSocketListener(gen, this@CloudWorkerClient))
    }

    /**
     * Returns true when it has taken over the close or failure by reconnecting with an HMAC token,
     * and false when the caller should treat it as an ordinary disconnect.
     */
    private fun handleTokenRefused(
        code: Int?,
        reason: String?,
        http: Int?
    ): Boolean {
        // retrying stays true until the next startConnection resets it, so a second refusal on the
        // HMAC socket returns false and falls through to handleServerDisconnect and a backoff
        // reconnect.
        if (retrying) return false
        if (TokenResolver.isAuthFailure(firebaseFailed, fallbackUsed, code, reason, http).not()) return false
        retrying = true
        firebaseFailed = false
        fallbackUsed = false
        TokenResolver.blockForThreeHours(System.currentTimeMillis())
        RetryCounter.record(code ?: http ?: 0)
        // The replacement token comes from DeviceInfoProvider.hmacFleetId, and openSocket is
        // called directly, so TokenResolver.resolve is not run again for this retry.
        token = DeviceInfoProvider.hmacFleetId(fleetId)
        // A new generation makes the refused socket's remaining events stale before the new socket
        // is opened.
        generation++
        val gen = generation
        AppLogger.warning("CloudWorkerClient", "Relay refused the Firebase token; retrying with HMAC", null, "NETWORK")
        openSocket(gen)
        return true
    }

    /**
     * Tears the client down; after it, isOnline and isRegistered are false and getInstance returns
     * null.
     */
    fun stop() {
        active = false
        readyRequested = false

        // Invalidate any in-flight reconnects.
        generation++

        reconnectJob?.cancel()
        // The cleared reference lets a later startConnection start without cancelling an
        // already-finished job.
        reconnectJob = null
        Companion.instance = null

        heartbeatJob?.cancel()
        syncJob?.cancel()

        // Code 1000 is a normal close; because generation was already bumped, this socket's
        // onClosed is ignored and no reconnect follows.
        webSocket?.close(1000, "Worker disconnecting")
        webSocket = null

        // Shutting down the dispatcher's executor stops OkHttp from running further calls on this
        // client, so a later startConnection builds a new one.
        httpClient?.dispatcher?.executorService?.shutdown()
        httpClient = null

        // Cancel all pending waiters so suspended coroutines don't block forever
        pendingJobs.values.forEach { it.cancel() }
        // Cancelled waiters make the awaiting sendJobResult or syncCustomers throw inside
        // withTimeout, and those calls then return null.
        pendingJobs.clear()
        pendingCustomerSyncs.values.forEach { it.cancel() }
        pendingCustomerSyncs.clear()

        online = false
        registered = false
        // Cancels every coroutine in the scope, including keepAliveLoop, pending setting updates
        // and subscription purchases.
        scope.cancel()

        AppLogger.info("CloudWorkerClient", "Cloud worker client disconnected", "NETWORK")
    }

    // ==================== Getters ====================

    fun isRegistered(): Boolean = registered

    /**
     * Only reflects the socket state seen by this client, not whether the server side is
     * connected; see the `server_disconnected` frame for that.
     */
    fun isOnline(): Boolean = online

    // ==================== Outbound Messages ====================

    fun sendReady() {
        // Gate: only request jobs if worker has active offers
        if (!hasActiveOffers) {
            // When setActive(false) was called, no ready frame is sent, even from keepAliveLoop or
            // `server_reconnected`.
            AppLogger.debug("CloudWorkerClient", "sendReady skipped — worker has no active offers", "NETWORK")
            return
        }

        // Throttle: skip if a ready was sent too recently.
        val now = System.currentTimeMillis()
        // For example, calls at 1000 ms and 1200 ms differ by 200, which is below 250, so the
        // second call sends nothing and lastReadySentAt stays at 1000.
        if (now - lastReadySentAt < READY_THROTTLE_MS) return
        lastReadySentAt = now
        val msg = JSONObject().apply { put("type", "ready") }
        sendJson(msg)
    }

    /**
     * Time of the last ready frame that was actually sent; 0 lets the first call through.
     */
    @Volatile private var lastReadySentAt = 0L
    private val READY_THROTTLE_MS = 250L
    /**
     * Defaults to true, so sendReady works before setActive is ever called.
     */
    @Volatile private var hasActiveOffers = true

    /**
     * Only flips the gate read by sendReady; it sends nothing itself.
     */
    fun setActive(hasOffers: Boolean) {
        hasActiveOffers = hasOffers
    }

    /**
     * Besides sending ready now, it sets readyRequested, so keepAliveLoop repeats the ready every
     * 5 seconds and a `server_reconnected` frame re-declares it.
     */
    fun requestReady() {
        readyRequested = true
        sendReady()
    }

    fun clearReadyRequest() {
        readyRequested = false
    }

    /**
     * Fire-and-forget frame with no reply awaited; result is left out when null.
     */
    fun sendStatus(jobId: String, status: String, result: JSONObject?) {
        val msg = JSONObject().apply {
            put("type", "status")
            put("job_id", jobId)
            put("status", status)
            result?.let { put("result", it) }
        }
        sendJson(msg)
    }

    /**
     * Fire-and-forget; the stats object is left out when null.
     */
    fun sendHeartbeat(stats: JSONObject?) {
        val msg = JSONObject().apply {
            put("type", "heartbeat")
            stats?.let { put("stats", it) }
        }
        sendJson(msg)
    }

    fun discoverTemplate(offerId: Long, template: String) {
        val msg = JSONObject().apply {
            put("type", "template_discovery")
            put("offer_id", offerId)
            put("template", template)
        }
        sendJson(msg)
    }

    /**
     * Either identifier may be null and is then left out, so the frame can carry the job id, the
     * receipt, both or neither.
     */
    fun cancelJob(jobId: String?, receipt: String?, reason: String) {
        val msg = JSONObject().apply {
            put("type", "cancel_job")
            jobId?.let { put("job_id", it) }
            receipt?.let { put("receipt", it) }
            put("reason", reason)
        }
        sendJson(msg)
    }

    /**
     * The ids are sent as one JSON array; nothing waits for a reply.
     */
    fun cancelChatOrders(orderIds: List<String>) {
        val msg = JSONObject().apply {
            put("type", "chat_orders_cancel")
            put("order_ids", JSONArray(orderIds))
        }
        sendJson(msg)
    }

    /**
     * Same shape as cancelChatOrders, but under the type `chat_orders_delete`.
     */
    fun deleteChatOrders(orderIds: List<String>) {
        val msg = JSONObject().apply {
            put("type", "chat_orders_delete")
            put("order_ids", JSONArray(orderIds))
        }
        sendJson(msg)
    }

    /**
     * The amount is sent as whole cents, and null receipt, msisdn and message are left out.
     */
    fun reportCommission(receiptId: String?, amountCents: Long, msisdn: String?, message: String?) {
        val msg = JSONObject().apply {
            put("type", "commission_report")
            receiptId?.let { put("receipt", it) }
            put("amount_cents", amountCents)
            msisdn?.let { put("msisdn", it) }
            message?.let { put("message", it) }
        }
        sendJson(msg)
    }

    /**
     * Returns true when offline, after 5 seconds without a reply, or on any exception while
     * waiting; otherwise it returns the server's `safe_to_execute` value.
     */
    suspend fun checkReceipt(receiptId: String): Boolean {
        if (!online) return true // Default safe if offline
        val waiter = CompletableDeferred<Boolean>()
        checkReceiptWaiter = waiter

        val msg = JSONObject().apply {
            put("type", "check_receipt")
            put("receipt", receiptId)
        }
        // The send result is ignored, so a failed send only shows up as the 5 second timeout
        // returning true.
        sendJson(msg)

        return try {
            withTimeout(5000) { waiter.await() }
        } catch (e: Exception) {
            AppLogger.warning("CloudWorkerClient", "Check receipt timed out — defaulting to safe", null, "NETWORK")
            checkReceiptWaiter = null
            true
        }
    }

    // ==================== Job Results ====================

    suspend fun sendJobResult(
        jobId: String,
        status: String,
        errorType: String? = null,
        errorMessage: String? = null,
        commissionCents: Double = 0.0,
        receiptId: String? = null,
        kwTemplate: String? = null,
        kwOfferId: Long? = null,
        matchedOfferId: Long? = null,
        ussdResponse: String? = null
    ): String? {
        // Returns null when offline, when the send fails or after 15 seconds without an ack;
        // otherwise it returns the `final_status` from the matching `ack` frame.
        if (!online) return null
        val waiter = CompletableDeferred<String>()
        // The waiter is registered before sending, so an ack that arrives before await begins is
        // still matched.
        pendingJobs[jobId] = waiter

        val msg = JSONObject().apply {
            put("type", "result")
            put("job_id", jobId)
            put("status", status)
            errorType?.let { put("error_type", it) }
            errorMessage?.let { put("error_message", it) }
            // Commission is only put when positive, so 0.0 or a negative value leaves the field
            // out.
            if (commissionCents > 0.0) put("commission", commissionCents)
            receiptId?.let { put("receipt", it) }
            if (kwTemplate != null) put("keyword_discovered_template", kwTemplate)
            kwOfferId?.let { put("keyword_offer_id", it) }
            matchedOfferId?.let { put("matched_offer_id", it) }
            // A null or blank USSD response is left out rather than sent empty.
            if (!ussdResponse.isNullOrBlank()) put("final_ussd_response", ussdResponse)
        }

        // On a failed send the waiter is removed at once, so a later ack for this job goes to
        // listener.onAck.
        if (!sendJson(msg)) {
            pendingJobs.remove(jobId)
            return null
        }

        return try {
            withTimeout(15_000) { waiter.await() }
        } catch (e: Exception) {
            AppLogger.warning("CloudWorkerClient", "Timed out waiting for ack for cloud job $jobId", null, "NETWORK")
            // Removing the waiter on timeout means a late ack is passed to listener.onAck instead.
            pendingJobs.remove(jobId)
            null
        }
    }

    // ==================== Inbound Message Handling ====================

    private fun handleMessage(text: String) {
        // Any parse or field error is logged and swallowed, so one bad frame leaves the socket and
        // later frames unaffected.
        try {
            val msg = JSONObject(text)
            when (msg.optString("type")) {
                "registered" -> {
                    AppLogger.info("CloudWorkerClient", "Cloud worker registered with server", "NETWORK")
                    // Only the first `registered` after a disconnect notifies the listener;
                    // repeats just log.
                    if (!registered) {
                        registered = true
                        listener.onReadyAllowedChanged(true)
                    }
                }
                "server_disconnected" -> {
                    AppLogger.warning("CloudWorkerClient", "Server disconnected from relay -- waiting for reconnect", null, "NETWORK")
                    // Ready permission is withdrawn while the server side is away, but the socket
                    // and the online flag stay as they are.
                    registered = false
                    listener.onReadyAllowedChanged(false)
                    // Do not request new work here; ready is re-declared on `server_reconnected`.
                }
                "server_reconnected" -> {
                    AppLogger.info("CloudWorkerClient", "Server reconnected to relay -- re-registering", "NETWORK")
                    // Sets registered directly and sends register again instead of waiting for a
                    // new `registered` frame.
                    registered = true
                    listener.onReadyAllowedChanged(true)
                    val register = JSONObject().apply {
                        put("type", "register")
                        put("worker_id", workerId)
                        put("device_name", deviceName)
                    }
                    sendJson(register)
                    // Resume work only if a ready was requested.
                    if (readyRequested) sendReady()
                }
                "pong" -> {
                    // Missing timestamps read as 0, and the listener is only called when at least
                    // one is positive.
                    val offersAt = msg.optLong("offers_updated_at", 0)
                    val custAt = msg.optLong("customers_updated_at", 0)
                    if (offersAt > 0L || custAt > 0L) {
                        listener.onPong(offersAt, custAt)
                    }
                }
                "ping" -> {
                    // Answers a server-level ping with a pong frame, separate from OkHttp's own 30
                    // second protocol pings.
                    val pong = JSONObject().apply { put("type", "pong") }
                    sendJson(pong)
                }
                "force_disconnect" -> {
                    val reason = msg.optString("reason", "server")
                    AppLogger.warning(
                        "CloudWorkerClient",
                        "Server requested force_disconnect (reason=$reason) — closing relay socket",
                        null,
                        "NETWORK"
                    )
                    // The resulting onClosed goes through handleTokenRefused and, unless that
                    // takes over, handleServerDisconnect, which schedules a reconnect.
                    try { webSocket?.close(1000, "force_disconnect:$reason") } catch (e: Exception) {}
                }
                "job" -> {
                    // A missing `data` object throws and is caught below, so the job is dropped.
                    // Chat and transaction updates in the same frame reach the listener before
                    // onJob.
                    val jobData = msg.getJSONObject("data")
                    val job = jobData.optJSONObject("job")
                    val jobId = job?.optString("job_id")
                    AppLogger.info("CloudWorkerClient", "CLOUD PUSH: Job received: $jobId", "NETWORK")
                    if (msg.has("chat_order_updates")) {
                        listener.onChatOrderUpdates(msg.getJSONArray("chat_order_updates"))
                    }
                    if (msg.has("tx_status_updates")) {
                        listener.onTxStatusUpdates(msg.getJSONArray("tx_status_updates"))
                    }
                    listener.onJob(jobData)
                }
                "ack" -> {
                    val jobId = msg.optString("job_id", "")
                    val finalStatus = msg.optString("final_status", "")
                    val receiptId = msg.optString("receipt", "")
                    // A missing job_id becomes the empty key. A waiter from sendJobResult takes
                    // priority; only an ack with no waiter reaches listener.onAck.
                    val waiter = pendingJobs.remove(jobId)
                    if (waiter != null) {
                        waiter.complete(finalStatus)
                    } else {
                        listener.onAck(jobId, finalStatus, receiptId)
                    }

                    // Piggybacked dispatch: server sent the next job in the same message.
                    if (msg.has("next_job")) {
                        // The job arrives without a ready round-trip, so readyRequested is cleared
                        // before the listener runs the job.
                        val jobData = msg.getJSONObject("next_job")
                        val jobId = jobData.optJSONObject("job")?.optString("job_id") ?: ""
                        AppLogger.info("CloudWorkerClient", "CLOUD ACK+DISPATCH: piggybacked job $jobId received", "NETWORK")
                        readyRequested = false
                        listener.onJob(jobData)
                    }
                }
                "buy_subscription" -> {
                    // Cloud-remote subscription purchase, paid on-device
                    handleBuySubscription(msg)
                }
                "customers_data" -> {
                    // PendingResponseResolver.takePending picks the waiter using whether `req_id`
                    // is present and its value, with 0 when absent; a frame with no match is only
                    // logged.
                    val waiter = PendingResponseResolver.takePending(pendingCustomerSyncs, msg.has("req_id"), msg.optInt("req_id", 0))
                    if (waiter != null) {
                        waiter.complete(text)
                    } else {
                        AppLogger.debug("CloudWorkerClient", "Dropping unmatched customers_data frame (req ${msg.optInt("req_id", -1)})", "NETWORK")
                    }
                }
                "chat_response" -> {
                    // Completes the current forwardChatSms waiter with the raw frame text and
                    // clears the slot; with no waiter the frame is ignored.
                    chatResponseWaiter?.complete(text)
                    chatResponseWaiter = null
                }
                "update_setting" -> {
                    updateSetting(msg)
                }
                "request_settings" -> {
                    sendSettingsState()
                }
                "request_ready" -> {
                    AppLogger.info("CloudWorkerClient", "Server requested ready — sending", "NETWORK")
                    requestReady()
                }
                "tx_status_update" -> {
                    if (msg.has("updates")) {
                        listener.onTxStatusUpdates(msg.getJSONArray("updates"))
                    }
                }
                "chat_order_update" -> {
                    if (msg.has("updates")) {
                        listener.onChatOrderUpdates(msg.getJSONArray("updates"))
                    }
                }
                "offers_data" -> {
                    AppLogger.info("CloudWorkerClient", "Received offers data via cloud relay", "NETWORK")
                    // Completes the syncOffers waiter with the whole frame text, not just the
                    // offers payload.
                    offersWaiter?.complete(text)
                    offersWaiter = null
                }
                "check_receipt_result" -> {
                    // A missing field counts as true.
                    val isSafe = msg.optBoolean("safe_to_execute", true)
                    checkReceiptWaiter?.complete(isSafe)
                    checkReceiptWaiter = null
                }
                else -> {
                    // Unknown types are logged and otherwise ignored.
                    AppLogger.warning("CloudWorkerClient", "Unknown cloud server message: ${msg.optString("type")}", null, "NETWORK")
                }
            }
        } catch (e: Exception) {
            AppLogger.error("CloudWorkerClient", "Error handling cloud server message: ${e.message}", null, "NETWORK")
        }
    }

    /**
     * Applies a setting pushed by the server and confirms it with a `setting_updated` frame. A
     * blank key is ignored without any reply.
     */
    private fun updateSetting(msg: JSONObject) {
        val key = msg.optString("key", "")
        val value = msg.optString("value", "")
        if (key.isBlank()) return

        // Runs in the scope so the settings writes can happen off the socket thread; stop cancels
        // it.
        scope.launch {
            try {
                val settings = AppSettings(context)
                val resultMessage = when (key) {
                    "pause_processing" -> {
                        // String.toBoolean is true only for "true" in any letter case, so "1",
                        // "yes" or an empty value turn the setting off.
                        val p = value.toBoolean()
                        settings.setProcessingPaused(p)
                        "Processing ${if (p) "paused" else "resumed"}"
                    }
                    "auto_reply_enabled" -> {
                        val p = value.toBoolean()
                        settings.setAutoReplyEnabled(p)
                        "Auto-reply ${if (p) "enabled" else "disabled"}"
                    }
                    "sim1_receive_payments" -> {
                        val p = value.toBoolean()
                        settings.setSim1ReceivePayments(p)
                        "SIM1 receive payments = $p"
                    }
                    "sim2_receive_payments" -> {
                        val p = value.toBoolean()
                        settings.setSim2ReceivePayments(p)
                        "SIM2 receive payments = $p"
                    }
                    "sim1_run_ussd" -> {
                        val p = value.toBoolean()
                        settings.setSim1RunUssd(p)
                        // Enabling one SIM disables the same option on the other, while disabling
                        // leaves the other alone; for example, sim1_run_ussd=true with SIM2 on
                        // gives SIM1 on and SIM2 off.
                        if (p) settings.setSim2RunUssd(false)
                        "SIM1 run USSD = $p${if (p) " (SIM2 disabled)" else ""}"
                    }
                    "sim2_run_ussd" -> {
                        val p = value.toBoolean()
                        settings.setSim2RunUssd(p)
                        if (p) settings.setSim1RunUssd(false)
                        "SIM2 run USSD = $p${if (p) " (SIM1 disabled)" else ""}"
                    }
                    "sim1_auto_reply" -> {
                        val p = value.toBoolean()
                        settings.setSim1AutoReply(p)
                        if (p) settings.setSim2AutoReply(false)
                        "SIM1 auto-reply = $p${if (p) " (SIM2 disabled)" else ""}"
                    }
                    "sim2_auto_reply" -> {
                        val p = value.toBoolean()
                        settings.setSim2AutoReply(p)
                        if (p) settings.setSim1AutoReply(false)
                        "SIM2 auto-reply = $p${if (p) " (SIM1 disabled)" else ""}"
                    }
                    else -> "Unknown setting: $key"
                }

                // Confirm back to server
                val confirmMsg = JSONObject().apply {
                    // Sent with success true even for an unknown key, whose message then names it
                    // as unknown.
                    put("type", "setting_updated")
                    put("key", key)
                    put("success", true)
                    put("message", resultMessage)
                }
                sendJson(confirmMsg)

                AppLogger.info("CloudWorkerClient", "Setting updated: $resultMessage", "NETWORK")
            } catch (e: Exception) {
                // Any exception from the settings writes is reported back with success false and
                // the exception message.
                val confirmMsg = JSONObject().apply {
                    put("type", "setting_updated")
                    put("key", key)
                    put("success", false)
                    put("message", e.message ?: "Unknown error")
                }
                sendJson(confirmMsg)
                AppLogger.error("CloudWorkerClient", "Failed to update setting $key: ${e.message}", null, "NETWORK")
            }
        }
    }

    /**
     * Replies to `request_settings` with the current value of each flow, read once with first();
     * pause_processing is not part of the reply.
     */
    private fun sendSettingsState() {
        scope.launch {
            try {
                val settings = AppSettings(context)
                val settingsObj = JSONObject().apply {
                    put("auto_reply_enabled", settings.autoReplyEnabled.first())
                    put("sim1_receive_payments", settings.sim1ReceivePayments.first())
                    put("sim2_receive_payments", settings.sim2ReceivePayments.first())
                    put("sim1_run_ussd", settings.sim1RunUssd.first())
                    put("sim2_run_ussd", settings.sim2RunUssd.first())
                    put("sim1_auto_reply", settings.sim1AutoReply.first())
                    put("sim2_auto_reply", settings.sim2AutoReply.first())
                }

                val msg = JSONObject().apply {
                    put("type", "settings_response")
                    put("settings", settingsObj)
                }
                sendJson(msg)
                AppLogger.info("CloudWorkerClient", "Sent settings state to server", "NETWORK")
            } catch (e: Exception) {
                AppLogger.error("CloudWorkerClient", "Failed to send settings: ${e.message}", null, "NETWORK")
            }
        }
    }

    /**
     * Validates the request on the socket thread and does the device-side work in a coroutine,
     * reporting each outcome as a `subscription_result` frame.
     */
    private fun handleBuySubscription(msg: JSONObject) {
        val planType = msg.optString("plan_type", "")
        val amount = msg.optInt("amount", 0)
        // Defaults to SAMBAZA and is uppercased, so "mpesa" also matches the MPESA branch.
        val paymentMethod = msg.optString("payment_method", "SAMBAZA").uppercase()

        // A missing amount reads as 0 and is rejected together with a blank plan type, without
        // launching anything.
        if (planType.isBlank() || amount <= 0) {
            val error = JSONObject().apply {
                put("type", "subscription_result")
                put("success", false)
                put("message", "Invalid plan_type or amount")
            }
            sendJson(error)
            return
        }

        AppLogger.info("CloudWorkerClient", "Buy subscription via cloud: plan=$planType, amount=$amount, method=$paymentMethod", "SUBSCRIPTION")

        scope.launch {
            try {
                // The USSD payment path needs the accessibility service, so without it an error is
                // sent and nothing is initiated.
                if (!AccessibilityController.isServiceEnabled(context)) {
                    val error = JSONObject().apply {
                        put("type", "subscription_result")
                        put("success", false)
                        put("message", "Accessibility Service not enabled on device")
                    }
                    sendJson(error)
                    return@launch
                }

                // Reuse SubscriptionPaymentManager with SubscriptionCallback
                val subscriptionManager = SubscriptionPaymentManager(context)
                // Any result the manager later passes to resultCallback is sent as a further
                // `subscription_result`, after the initiation reply below.
                subscriptionManager.resultCallback = RelaySubscriptionCallback(this@CloudWorkerClient)

                when (paymentMethod) {
                    "MPESA" -> {
                        val error = JSONObject().apply {
                            put("type", "subscription_result")
                            put("success", false)
                            put("message", "M-PESA payments must be initiated on the device. Use Sambaza for remote purchases.")
                        }
                        sendJson(error)
                    }
                    else -> {
                        // Every method other than MPESA takes this path, and success true here
                        // means the payment was initiated, not completed.
                        subscriptionManager.initiateUssdPayment(planType, amount)
                        val success = JSONObject().apply {
                            put("type", "subscription_result")
                            put("success", true)
                            put("message", "Payment initiated for $planType (KES $amount) via $paymentMethod")
                        }
                        sendJson(success)
                    }
                }
            } catch (e: Exception) {
                AppLogger.error("CloudWorkerClient", "Buy subscription failed: ${e.message}", null, "SUBSCRIPTION")
                val error = JSONObject().apply {
                    put("type", "subscription_result")
                    put("success", false)
                    put("message", e.message ?: "Unknown error")
                }
                sendJson(error)
            }
        }
    }

    /**
     * Returns false when there is no socket or send throws, and true once ws.send returns without
     * throwing.
     */
    private fun sendJson(obj: JSONObject): Boolean {
        val ws = webSocket ?: return false
        return try {
            ws.send(obj.toString())
            true
        } catch (e: Exception) {
            AppLogger.warning("CloudWorkerClient", "Cloud send failed: ${e.message}", null, "NETWORK")
            false
        }
    }

    // ==================== Reconnect ====================

    private fun scheduleReconnect() {
        if (!active) return
        // The delay doubles per attempt up to a shift of 4 and is capped at 30 s: attempts 1 to 4
        // wait 2000, 4000, 8000 and 16000 ms, and attempt 5 computes 32000, which becomes 30000
        // ms, as do all later attempts.
        reconnectAttempts++
        val delay = (2000L * (1L shl (reconnectAttempts - 1).coerceAtMost(4))).coerceAtMost(30000L)

        AppLogger.info("CloudWorkerClient", "Cloud worker reconnecting in ${delay}ms (attempt $reconnectAttempts)", "NETWORK")

        // The delayed startConnection rechecks active, so a stop during the wait ends the cycle.
        reconnectJob = scope.launch {
            kotlinx.coroutines.delay(delay)
            startConnection()
        }
    }

    // ==================== Keepalive ====================

    private suspend fun keepAliveLoop() {
        // Ends when the socket goes offline or the client stops; the 5 second period is well above
        // the 250 ms ready throttle, so each pass can send.
        while (active && online) {
            delay(5000)
            if (readyRequested) sendReady()
        }
    }

    // ==================== Offers Sync ====================

    @Volatile private var retrying = false
    /**
     * Reset by startConnection and handleTokenRefused and passed to TokenResolver.isAuthFailure.
     */
    @Volatile private var fallbackUsed = false
    private var retryCode: Int? = null
    private var retryMessage: String? = null

    /**
     * Returns the raw `offers_data` frame text, or null when offline or after 30 seconds without
     * one.
     */
    suspend fun syncOffers(): String? {
        if (!online) return null

        val waiter = CompletableDeferred<String>()
        offersWaiter = waiter

        val msg = JSONObject().apply { put("type", "sync_offers") }
        // The send result is ignored, so a failed send surfaces as the 30 second timeout.
        sendJson(msg)

        return try {
            withTimeout(SYNC_TIMEOUT_MS) { waiter.await() }
        } catch (e: Exception) {
            AppLogger.warning("CloudWorkerClient", "Offer sync request timed out", null, "NETWORK")
            offersWaiter = null
            null
        }
    }

    // ==================== Customer Sync ====================

    suspend fun syncCustomers(since: Long, sincePhone: String, limit: Int, reqId: Int): String? {
        // Replies are matched by reqId, so syncs with different ids can run at once; reusing a
        // pending id replaces the earlier waiter in the map.
        if (!online) return null
        val waiter = CompletableDeferred<String>()
        pendingCustomerSyncs[reqId] = waiter

        val msg = JSONObject().apply {
            put("type", "sync_customers")
            put("since", since)
            put("since_phone", sincePhone)
            put("limit", limit)
            put("req_id", reqId)
        }
        sendJson(msg)

        return try {
            withTimeout(SYNC_TIMEOUT_MS) { waiter.await() }
        } catch (e: Exception) {
            AppLogger.warning("CloudWorkerClient", "Customer sync request timed out", null, "NETWORK")
            pendingCustomerSyncs.remove(reqId)
            null
        }
    }

    /**
     * Sets `type` on the caller's own JSONObject before sending it, and returns the raw
     * `chat_response` text or null after 15 seconds.
     */
    suspend fun forwardChatSms(msg: JSONObject): String? {
        if (!online) return null

        val waiter = CompletableDeferred<String>()
        chatResponseWaiter = waiter

        msg.put("type", "chat_incoming")
        sendJson(msg)

        return try {
            withTimeout(15_000) { waiter.await() }
        } catch (e: Exception) {
            AppLogger.warning("CloudWorkerClient", "Chat SMS forward timed out", null, "NETWORK")
            chatResponseWaiter = null
            null
        }
    }

    // ==================== Disconnect Handling ====================

    private fun handleServerDisconnect() {
        // Clears all per-connection state and schedules a reconnect; it does nothing after stop.
        if (!active) return

        val wasOnline = online
        online = false
        registered = false
        readyRequested = false

        heartbeatJob?.cancel()
        syncJob?.cancel()

        // listener.onDisconnected is only called if the socket had opened, so a failed attempt
        // that never reached onOpen just schedules the next try.
        if (wasOnline) listener.onDisconnected()

        scheduleReconnect()
    }

    /**
     * Events of the relay socket opened as generation [gen]; those of a socket since replaced are
     * ignored. A close or failure that is the relay refusing the token is retried with the HMAC,
     * any other is a disconnect.
     */
    private class RelayWebSocketListener(private val gen: Int, private val client: CloudWorkerClient) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A stale socket that opens late is left alone, and online is not set for it.
            if (gen != client.generation) return
            client.online = true
            // Resetting attempts makes the next disconnect start again from the 2 second backoff.
            client.reconnectAttempts = 0
            // Registration is sent on this socket directly, before keepAliveLoop starts and the
            // listener is told.
            webSocket.send(JSONObject().put("type", "register").put("worker_id", client.workerId).put("device_name", client.deviceName).toString())
            client.heartbeatJob?.cancel()
            client.heartbeatJob = client.scope.launch { client.keepAliveLoop() }
            client.listener.onRegistered()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (gen == client.generation) client.handleMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the server's close lets OkHttp finish the close and deliver onClosed,
            // where the reconnect decision is made.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (gen != client.generation) return
            // A close that handleTokenRefused does not claim becomes a normal disconnect with a
            // backoff reconnect.
            if (!client.handleTokenRefused(code, reason, null)) client.handleServerDisconnect()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (gen != client.generation) return
            // On failure there is no close code, so the exception message and any HTTP status are
            // passed instead.
            if (!client.handleTokenRefused(null, t.message, response?.code)) client.handleServerDisconnect()
        }
    }

    /** Reports the outcome of a purchase the server asked for as `subscription_result`. */
    private class RelaySubscriptionCallback(private val client: CloudWorkerClient) : (Boolean, String) -> Unit {
        /**
         * Sends the result as a `subscription_result` frame through sendJson, so it is dropped if
         * no socket is open at that moment.
         */
        override fun invoke(success: Boolean, message: String) {
            client.sendJson(JSONObject().put("type", "subscription_result").put("success", success).put("message", message))
        }
    }
}
