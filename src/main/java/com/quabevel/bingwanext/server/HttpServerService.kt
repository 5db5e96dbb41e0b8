/*
 * Runs the master device's job server as a foreground service. It starts in one of two modes: LAN
 * or cloud. In LAN mode it starts an HTTP REST server on PORT, a TCP push server, NSD
 * registration, a 30-second presence re-announce, a 5-second heartbeat cache refresh and a WiFi
 * network callback. In cloud mode it starts a cloud dispatch client and connectivity monitor
 * instead. Each HTTP handler parses a JSON body or query, then either blocks on Dispatchers.IO for
 * work whose result goes in the reply or launches it on coroutineScope and answers at once.
 * Handlers share the heartbeat map, the no-offers set, the pending status updates and the volatile
 * update timestamps. onCreate must build the lateinit components before onStartCommand calls
 * startServer, and onDestroy tears everything down and cancels the scope last.
 */
package com.quabevel.bingwanext.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.cloud.CloudConnectivityMonitor
import app.cloud.CloudDispatchClient
import app.cloud.DeviceInfoProvider
import app.diagnostics.AppLogger
import app.diagnostics.EventLogger
import app.jobs.NsdServerManager
import app.jobs.TcpDispatchServer
import app.jobs.UpdateResult
import app.jobs.WorkerRepository
import nearby.NearbyManager
import app.res.AppDrawables
import app.settings.AppSettings
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.TopUpStatusUpdate
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.CustomerEntity
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import app.orders.ChatReplyGenerator
import app.orders.ChatResponse
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.NetworkInterface
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP Server Service
 * Runs on Master device to provide job queue REST API
 */
class HttpServerService : Service() {

    /**
     * SupervisorJob keeps one failed child, such as a heartbeat write, from cancelling its
     * siblings. Cancelling this scope in onDestroy is also the only thing that ends the endless
     * refresh loop in startPeriodicCleanup.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    // Runs the periodic job cleanup
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A handler separate from mainHandler, on the same main looper, used only for
     * presenceRunnable, so removeCallbacks on it never touches the job cleanup runnable.
     */
    private val presenceHandler = Handler(Looper.getMainLooper())
    /**
     * A single shared instance, so that removeCallbacks in schedulePresenceBroadcast and
     * stopPresenceBroadcast can find a pending post. broadcastPresence reposts this same runnable
     * itself, which forms the 30-second loop.
     */
    private val presenceRunnable = Runnable {
        broadcastPresence()
    }
    // Track worker heartbeats: deviceId -> timestamp of the last recorded heartbeat
    private val workerHeartbeats = ConcurrentHashMap<String, Long>()
    // Workers that have reported 0 active offers — their polls get no job.
    // Reset when a heartbeat explicitly reports has_active_offers=true.
    private val workersWithoutOffers = ConcurrentHashMap.newKeySet<String>()
    // Status updates queued for a specific worker — returned in its heartbeat response.
    private val pendingStatusUpdates = ConcurrentHashMap<String, List<TopUpStatusUpdate>>()
    /**
     * Null in cloud mode, because only the LAN branch of startServer creates it. Its isAlive feeds
     * the alreadyRunning check in onStartCommand and the guard in broadcastPresence.
     */
    private var httpServer: ApiHttpServer? = null
    /**
     * Assigned in initializeComponents, which onCreate calls, so every handler and lifecycle
     * method that runs later sees it set.
     */
    private lateinit var jobQueueManager: JobQueueManager
    /**
     * Shares the database instance obtained in initializeComponents with jobQueueManager. The TCP
     * and cloud dispatchers are handed this same registry.
     */
    private lateinit var workerRegistry: WorkerRepository
    /**
     * Built unconditionally in onCreate, so onDestroy can call stop() on it even in cloud mode,
     * where start() was never called.
     */
    private lateinit var nsdServerManager: NsdServerManager
    /**
     * Created lazily by the first ACTION_START_NEARBY and reused by later ones. onDestroy stops it
     * and clears it.
     */
    private var nearbyAdvertiser: NearbyManager? = null
    /**
     * Set only in LAN mode and mirrored into the companion's activeTcpServer.
     * dispatchPushNotification and checkAndSwitchToCloudMode return early when it is null.
     */
    private var tcpDispatchServer: TcpDispatchServer? = null
    /**
     * Set only in cloud mode. Its isRunning() counts toward alreadyRunning, so a second
     * ACTION_START does not start a second client.
     */
    private var cloudClient: CloudDispatchClient? = null
    private var cloudChannel: CloudConnectivityMonitor? = null
    /**
     * Read from shared preferences on each startServer call. It picks the cloud client or the TCP
     * server as the push path in dispatchPushNotification and checkAndSwitchToCloudMode.
     */
    private var cloudMode = false
    /**
     * Kept so stopJobCleanup can remove the exact self-reposting runnable from mainHandler.
     */
    private var jobCleanupRunnable: Runnable? = null

    // === NETWORK STATE TRACKING ===
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The toString() of the last WiFi network seen. Null means none is known or the last one was
     * lost, and then the next onAvailable restarts NSD.
     */
    private var lastKnownNetwork: String? = null
    /**
     * Read and written only in jobCleanupCoroutine, where it holds the time of the last retention
     * purge. Starting at 0 means the first cleanup pass always purges, since nowMs minus 0 exceeds
     * one hour.
     */
    private var lastNetworkChangeMillis = 0L
    // Update timestamps reported to workers in heartbeat responses
    @Volatile private var offersUpdatedAt = 0L
    /**
     * Volatile because the refresh coroutine writes these on IO threads while NanoHTTPD request
     * threads read them in handleHeartbeat. All three stay 0 until the first refresh, and in cloud
     * mode no refresh loop is started.
     */
    @Volatile private var customersUpdatedAt = 0L

    /**
     * Filled from jobQueueManager.settingsUpdatedAt() on each refresh and echoed to workers as
     * settings_updated_at.
     */
    @Volatile private var settingsUpdatedAt = 0L
    // Interval of the periodic heartbeat cache refresh
    private val queueCheckIntervalMillis = 5_000L // 5 seconds
    /**
     * Stamped at each refresh and reused as the "now" for the 45-second heartbeat pruning in the
     * same pass.
     */
    @Volatile private var lastCacheRefreshMillis = 0L

    /**
     * Intent actions, ports and process-wide references to the live dispatchers. The references
     * let code outside the service reach them, since onBind returns null.
     */
    companion object {
        /**
         * ACTION_START and a null action (sticky redelivery) take the same branch in
         * onStartCommand.
         */
        const val ACTION_START              = "com.quabevel.bingwanext.server.START"
        /**
         * Handled by showing the notification, broadcasting a stopped state and the shutdown
         * intent, then calling stopSelf. Teardown itself happens in onDestroy.
         */
        const val ACTION_STOP               = "com.quabevel.bingwanext.server.STOP"
        /**
         * Starts the server if needed, then always (re)starts Nearby advertising, whatever
         * cloudMode is.
         */
        const val ACTION_START_NEARBY       = "com.quabevel.bingwanext.server.START_NEARBY"

        // Client → Service: query current status.
        const val ACTION_QUERY_STATUS       = "com.quabevel.bingwanext.server.QUERY_STATUS"

        /**
         * Used for the HTTP listener and also sent in the NSD registration, the Nearby endpoint
         * name and the notification text, so all four always agree.
         */
        const val PORT                   = 8080
        /**
         * 30,000 ms between NSD announce calls. The start log divides it by 1000 and prints 30s.
         */
        const val PRESENCE_INTERVAL_MS    = 30_000L  // Broadcast presence every 30 seconds

        // TCP Push Dispatch - for instant LAN communication
        const val TCP_DISPATCH_PORT = 8081

        /**
         * Set in the LAN branch of startServer and cleared in onDestroy, so it is null whenever no
         * TCP server runs.
         */
        @Volatile var activeTcpServer: TcpDispatchServer? = null
        /**
         * Set in the cloud branch of startServer before the client starts, and cleared in
         * onDestroy.
         */
        @Volatile var activeCloudClient: CloudDispatchClient? = null
    }

    // ==========================================
    // HTTP API
    // ==========================================

    private inner class ApiHttpServer(hostname: String?, port: Int) : NanoHTTPD(hostname, port) {
        /**
         * Runs on NanoHTTPD's connection thread. Each handler that uses runBlocking holds that
         * thread until its database work finishes. Routing needs an exact uri and method pair, so
         * a trailing slash or a wrong method falls through to 404.
         */
        override fun serve(session: IHTTPSession): Response {
            val uri = session.uri
            val method = session.method

            // Get client IP
            val clientIp = session.remoteIpAddress
            // Logged for every request, unknown paths included, before routing.
            AppLogger.debug("HttpServerService", "→ Incoming request: $method $uri from $clientIp", "NETWORK")

            // Branches are tried top-down and the first match wins. Every path is distinct, so
            // order matters only for readability.
            return when {
                // Health check
                uri == "/" && method == Method.GET -> {
                    // Plain-text liveness probe that touches no database. /api/health is the JSON
                    // variant with a worker count.
                    newFixedLengthResponse(Response.Status.OK, "text/plain", "Quabevel Server Online")
                }

                uri == "/api/register" && method == Method.POST -> handleWorkerRegister(session)
                uri == "/api/disconnect" && method == Method.POST -> handleWorkerDisconnect(session)
                uri == "/api/jobs/poll" && method == Method.GET -> handleJobPoll(session)
                uri == "/api/jobs/return" && method == Method.POST -> handleJobReturn(session)
                uri == "/api/jobs/create" && method == Method.POST -> handleCreateJob(session)
                uri == "/api/jobs/complete" && method == Method.POST -> handleJobComplete(session)
                uri == "/api/jobs/cancel" && method == Method.POST -> handleJobCancel(session)
                uri == "/api/jobs/commission" && method == Method.POST -> handleCommissionReport(session)
                uri == "/api/heartbeat" && method == Method.POST -> handleHeartbeat(session)
                uri == "/api/jobs/update" && method == Method.POST -> handleJobUpdate(session)
                uri == "/api/offers" && method == Method.GET -> handleOfferSync(session)
                uri == "/api/offers/template" && method == Method.POST -> handleTemplateDiscovery(session)
                uri == "/api/health" && method == Method.GET -> handleHealthCheck(session)

                // Chat SMS handler (for SMS typing support)
                uri == "/api/chat/incoming" && method == Method.POST -> handleChatIncoming(session)
                uri == "/api/chat/reply" && method == Method.POST -> handleChatReply(session)
                uri == "/api/chat/orders/cancel" && method == Method.POST -> handleChatOrderCancel(session)
                uri == "/api/chat/orders/delete" && method == Method.POST -> handleChatOrderDelete(session)

                // Check-receipt: worker verifies job/transaction status before executing USSD
                uri == "/api/jobs/check-receipt" && method == Method.GET -> handleCheckReceipt(session)

                // Customer sync: worker pulls customer name/phone updates from server
                uri == "/api/customers" && method == Method.GET -> handleCustomerSync(session)

                else -> {
                    // Logged as a warning, so wrong paths or methods from workers show up in the
                    // network log.
                    AppLogger.warning("HttpServerService", "✗ Unknown endpoint: $method $uri", null, "NETWORK")
                    newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found")
                }
            }
        }

        // ===== CHAT/SMS HANDLERS =====
        // Handle incoming SMS from chat number
        private fun handleChatIncoming(session: IHTTPSession): Response {
            // sender and body are required, and a missing one throws inside the try, giving a 500
            // with the exception message. Every other field is optional with a default.
            AppLogger.info("HttpServerService", "=== CHAT INCOMING SMS ===", "NETWORK")
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "Request body: $body", "NETWORK")

                val json = JSONObject(body)
                val sender = json.getString("sender")
                val messageBody = json.getString("body")
                // A missing or blank worker_id becomes null, never an empty string, before it
                // reaches the reply generator.
                val workerId = json.optString("worker_id", "").takeIf { it.isNotBlank() }

                // Extract chat-visible offer IDs from worker
                val chatVisibleOfferIds = json.optJSONArray("chat_visible_offer_ids")?.let { jsonArray ->
                    List(jsonArray.length()) { i -> jsonArray.getLong(i) }
                } ?: emptyList()

                // Extract worker settings
                val workerPaymentOption = json.optString("payment_option", "")
                // Without these fields the defaults are a 30-minute order expiry with direct
                // orders and the menu keyword turned on.
                val workerExpiryMinutes = json.optInt("order_expiry_minutes", 30)
                // Defaults to true when the worker sends no direct_order_enabled flag.
                val workerDirectOrderEnabled = json.optBoolean("direct_order_enabled", true)
                // Defaults to true when the worker sends no menu_keyword_enabled flag.
                val workerMenuKeywordEnabled = json.optBoolean("menu_keyword_enabled", true)
                // Worker's own support contact from settings
                val workerSupportContact = json.optString("support_contact", "")
                AppLogger.info("HttpServerService", "Chat SMS from $sender via worker $workerId: \"$messageBody\"", "NETWORK")
                AppLogger.info("HttpServerService", "Chat-visible offer IDs from worker: $chatVisibleOfferIds", "NETWORK")
                AppLogger.info("HttpServerService", "Worker settings: payment=$workerPaymentOption, expiry=${workerExpiryMinutes}m, directOrder=$workerDirectOrderEnabled, menuKeyword=$workerMenuKeywordEnabled, support=$workerSupportContact", "NETWORK")

                // Process the SMS with the offer IDs and worker settings
                val response = runBlocking(Dispatchers.IO) {
                    // Blocks this request thread until the reply generator has finished. The
                    // returned ChatResponse decides every optional field of the reply.
                    sendSmsRequest(
                        senderMsisdn = sender,
                        smsBody = messageBody,
                        workerId = workerId,
                        chatVisibleOfferIds = chatVisibleOfferIds,
                        workerPaymentOption = workerPaymentOption,
                        workerExpiryMinutes = workerExpiryMinutes,
                        workerDirectOrderEnabled = workerDirectOrderEnabled,
                        workerMenuKeywordEnabled = workerMenuKeywordEnabled,
                        workerSupportContact = workerSupportContact
                    )
                }

                // Optional keys are added only when present. A handled message with a reply, a
                // session and no order gives success, handled, reply and session_id but no order
                // object.
                val responseJson = JSONObject().apply {
                    put("success", true)
                    put("handled", response.wasHandled)
                    if (response.smsReply != null) {
                        put("reply", response.smsReply)
                    }
                    response.sessionId?.let { put("session_id", it) }
                    response.orderId?.let { put("order_id", it) }
                    // The order object lets the worker keep a local copy of the order built on the
                    // server.
                    response.orderData?.let { orderData ->
                        put("order", JSONObject().apply {
                            put("id", orderData.id)
                            put("session_id", orderData.sessionId)
                            put("customer_msisdn", orderData.customerMsisdn)
                            put("recipient_msisdn", orderData.recipientMsisdn)
                            put("offer_id", orderData.offerId)
                            put("offer_name", orderData.offerName)
                            put("amount_cents", orderData.amountCents)
                            put("status", orderData.status)
                            put("created_at", orderData.createdAt)
                        })
                    }
                }

                // Create an SMS_REPLY job so the worker phone sends the confirmation SMS via its own SIM
                if (response.smsReply != null) {
                    // Launched after the reply JSON is built, so the response does not wait for
                    // the job. A failure there is only logged in createSmsReplyJob, and the worker
                    // still gets success=true.
                    coroutineScope.launch {
                        createSmsReplyJob(sender, response, workerId)
                    }
                }

                AppLogger.info("HttpServerService", "← Response: handled=${response.wasHandled}, hasReply=${response.smsReply != null}", "NETWORK")
                AppLogger.info("HttpServerService", "=== CHAT INCOMING COMPLETE ===", "NETWORK")

                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    responseJson.toString()
                )
            } catch (e: Exception) {
                // Covers malformed JSON, missing required fields and reply-generator failures
                // alike. Each gives a 500 with the exception message as plain text.
                AppLogger.error("HttpServerService", "Chat incoming error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        // Handle cancel request for linked orders from Worker device
        private fun handleChatOrderCancel(session: IHTTPSession): Response {
            AppLogger.info("HttpServerService", "=== CHAT ORDER CANCEL (from Worker) ===", "NETWORK")
            return try {
                val body = readBody(session)
                val json = JSONObject(body)
                // order_ids is required. getLong throws on a non-numeric entry, so a single bad id
                // makes the whole call fail with 500 before anything is cancelled.
                val orderIds = json.getJSONArray("order_ids")
                val orderIdList = List(orderIds.length()) { i -> orderIds.getLong(i) }
                AppLogger.info("HttpServerService", "Cancelling ${orderIdList.size} chat orders: $orderIdList", "NETWORK")
                // The reported count is the DAO's cancelOrders result. Linked transactions
                // cancelled along the way are not counted.
                val cancelled = runBlocking(Dispatchers.IO) {
                    cancelLinkedOrders(orderIdList)
                }
                AppLogger.info("HttpServerService", "✓ Cancelled $cancelled orders on server", "NETWORK")
                newFixedLengthResponse(Response.Status.OK, "application/json",
                    JSONObject().apply { put("success", true); put("cancelled", cancelled) }.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Chat order cancel error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        // Handle delete request for linked orders from Worker device
        private fun handleChatOrderDelete(session: IHTTPSession): Response {
            AppLogger.info("HttpServerService", "=== CHAT ORDER DELETE (from Worker) ===", "NETWORK")
            return try {
                val body = readBody(session)
                val json = JSONObject(body)
                // Same parsing rules as cancel: a required order_ids array of longs.
                val orderIds = json.getJSONArray("order_ids")
                val orderIdList = List(orderIds.length()) { i -> orderIds.getLong(i) }
                AppLogger.info("HttpServerService", "Deleting ${orderIdList.size} chat orders: $orderIdList", "NETWORK")
                // The count comes from deleteByIds. Ids with no matching row simply are not
                // counted.
                val deleted = runBlocking(Dispatchers.IO) {
                    deleteLinkedOrders(orderIdList)
                }
                AppLogger.info("HttpServerService", "✓ Deleted $deleted orders on server", "NETWORK")
                newFixedLengthResponse(Response.Status.OK, "application/json",
                    JSONObject().apply { put("success", true); put("deleted", deleted) }.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Chat order delete error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        // Handle reply from Agent (SMS Typing feature)
        private fun handleChatReply(session: IHTTPSession): Response {
            AppLogger.info("HttpServerService", "=== CHAT REPLY (Agent) ===", "NETWORK")
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "Request body: $body", "NETWORK")

                val json = JSONObject(body)
                // Both recipient and message are required. A missing one throws before any SMS or
                // job is created.
                val recipient = json.getString("recipient")
                val message = json.getString("message")
                // optString with a null default leaves workerId null when absent, and it is passed
                // on to sendAgentReply that way.
                val workerId = json.optString("worker_id", null)

                AppLogger.info("HttpServerService", "Agent reply to $recipient: \"$message\"", "NETWORK")

                // Create a reply job
                val jobId = runBlocking(Dispatchers.IO) {
                    // sendAgentReply sends first and then creates the job, so an exception from
                    // either gives a 500 and no job_id.
                    sendAgentReply(
                        recipient = recipient,
                        message = message,
                        workerId = workerId
                    )
                }

                val responseJson = JSONObject().apply {
                    put("success", true)
                    put("job_id", jobId)
                }

                AppLogger.info("HttpServerService", "✓ Agent reply job created: $jobId", "NETWORK")
                AppLogger.info("HttpServerService", "=== CHAT REPLY COMPLETE ===", "NETWORK")

                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    responseJson.toString()
                )
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Chat reply error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * GET with ?receipt=. A worker asks whether a receipt has already been fulfilled, and a
         * missing or blank value is rejected with 400 before any database access.
         */
        private fun handleCheckReceipt(session: IHTTPSession): Response {
            val receipt = session.parameters["receipt"]?.firstOrNull()
            if (receipt.isNullOrBlank()) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    """{"error":"Missing receipt parameter"}"""
                )
            }

            return try {
                // Both lookups run in one blocking IO call, so the answer reflects the job and the
                // transaction as read together.
                val db = DatabaseProvider.get(applicationContext)
                val result = runBlocking(Dispatchers.IO) {
                    val job = db.jobQueueDao().getJobByReceipt(receipt)
                    val tx = db.parsedMessageDao().getTransactionByReceipt(receipt)
                    Pair(job, tx)
                }
                val (job, tx) = result

                // A null job gives contains(null), which is false, so a receipt with no job counts
                // as not completed.
                val isAlreadyCompleted = listOf(
                    "COMPLETED",
                    "SUCCESS"
                ).contains(job?.status)
                // Only the exact string SUCCESS counts. A PENDING or PROCESSING transaction still
                // allows execution.
                val txSuccess = tx?.status == "SUCCESS"

                // True only if neither record is done. For example, job PENDING with transaction
                // SUCCESS gives false, and job FAILED with no transaction gives true.
                val safe = !isAlreadyCompleted && !txSuccess
                if (!safe) {
                    AppLogger.warning(
                        "HttpServerService",
                        "⛔ CHECK-RECEIPT: $receipt already completed (job=${job?.status}, tx=${tx?.status})",
                        null,
                        "NETWORK"
                    )
                }

                newFixedLengthResponse(
                    Response.Status.OK, "application/json",
                    JSONObject().apply {
                        put("safe_to_execute", safe)
                        // NONE marks a missing row, so the worker can tell "not found" from a real
                        // status.
                        put("job_status", job?.status ?: "NONE")
                        put("tx_status", tx?.status ?: "NONE")
                    }.toString()
                )
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Error in check-receipt: ${e.message}", null, "NETWORK")
                // Fail safe: allow execution when we can't determine
                newFixedLengthResponse(
                    Response.Status.INTERNAL_ERROR, "application/json",
                    """{"safe_to_execute":true,"error":${JSONObject.quote(e.message.toString())}}"""
                )
            }
        }

        // Handle commission/network message report from worker
        private fun handleCommissionReport(session: IHTTPSession): Response {
            // Always replies success once the body parses. The database update runs only for a
            // non-null receipt with a positive amount.
            AppLogger.info("HttpServerService", "=== COMMISSION REPORT REQUEST ===", "NETWORK")
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "Request body: $body", "NETWORK")
                val json = JSONObject(body)
                val txReceipt = json.optString("receipt", null)
                val amountCents = json.optLong("amount_cents", 0L)
                val msisdn = json.optString("msisdn", null)
                val messageBody = json.optString("message", null)

                // An amount_cents of 0 or a missing receipt skips the update entirely, for example
                // a report carrying only a message.
                if (txReceipt != null && amountCents > 0) {
                    coroutineScope.launch {
                        markCommissionProcessed(txReceipt, amountCents)
                    }
                }

                val response = JSONObject().put("success", true)
                newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Commission report error", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * Three paths: save a worker-run job as COMPLETED, or enqueue a new job and try an instant
         * push. Both may first insert a transaction record.
         */
        private fun handleCreateJob(session: IHTTPSession): Response {
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "  Create Job payload: $body", "NETWORK")
                val json = JSONObject(body)
                // ussd_code is required even for M-PESA jobs; an empty string is what selects that
                // job type in dispatchApiJob.
                val ussdCode = json.getString("ussd_code")
                val msisdn = json.optString("msisdn", "")
                val receipt = json.optString("receipt", "")
                val rawMessage = json.optString("raw_message", null)
                // Defaults to false, meaning the server must still run the job.
                val workerCompleted = json.optBoolean("worker_completed", false)
                // Optional. When absent, no transaction is inserted and the matching metadata
                // below stays null.
                val transactionJson = json.optJSONObject("transaction")

                // If transaction is provided, save it to Server's database
                var transactionId = 0L
                if (transactionJson != null) {
                    // Determine initial status based on whether worker already executed USSD
                    // - workerCompleted=true: Worker already executed USSD and got result, create as PROCESSING
                    // - workerCompleted=false: Server needs to execute USSD, create as PENDING
                    val initialStatus = if (workerCompleted) {
                        "PROCESSING"
                    } else {
                        "PENDING"
                    }
                    AppLogger.info("HttpServerService", "  → Creating transaction record on Server (status=$initialStatus, workerCompleted=$workerCompleted)", "NETWORK")
                    // receipt, amount_cents, msisdn, received_at and offer_id are required via
                    // getX. A missing one throws before the insert, so no partial record is
                    // written.
                    val transaction = ParsedMessageEntity(
                        receipt = transactionJson.getString("receipt"),
                        amountCents = transactionJson.getLong("amount_cents"),
                        msisdn = transactionJson.getString("msisdn"),
                        customerName = transactionJson.optString("customer_name", null),
                        raw = rawMessage ?: "Quick Sell from Worker",
                        receivedAt = transactionJson.getLong("received_at"),
                        status = initialStatus,
                        offerId = transactionJson.getLong("offer_id")
                    )
                    // transactionId is captured only for the log line after it. The job is linked
                    // by receipt, not by this id.
                    runBlocking(Dispatchers.IO) {
                        transactionId = insertParsedMessage(transaction)
                    }
                    AppLogger.info("HttpServerService", "  ✓ Transaction created on Server: ID=$transactionId, Receipt=$receipt", "NETWORK")
                }

                // If worker already completed USSD, create a completed job for tracking but DON'T dispatch to queue
                if (workerCompleted) {
                    AppLogger.info("HttpServerService", "  ✓ Worker-completed Quick Sell - creating COMPLETED tracking job (no dispatch)", "NETWORK")
                    // A fresh UUID is saved as COMPLETED and the method returns early, so this job
                    // is never enqueued, never pushed and never seen by a poll.
                    val jobId = UUID.randomUUID().toString()
                    runBlocking(Dispatchers.IO) {
                        // transactionJson may be null here, and then saveCompletedJob stores
                        // amount 0 and a null offer id.
                        saveCompletedJob(transactionJson, jobId, ussdCode, msisdn, receipt, rawMessage)
                    }
                    val response = JSONObject().put("success", true).put("job_id", jobId)
                    AppLogger.info("HttpServerService", "  ← Tracking job created (COMPLETED): $jobId", "NETWORK")
                    return newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
                }

                AppLogger.info("HttpServerService", "  ✓ Creating job - USSD: $ussdCode, Receipt: $receipt", "NETWORK")

                // Check if this is a retry request
                val isRetry = json.optBoolean("is_retry", false)

                // Extract matching metadata from transaction
                val offerId = transactionJson?.optLong("offer_id")
                // Null without a transaction. With one but no customer_name, optString yields an
                // empty string, not null.
                val customerName = transactionJson?.optString("customer_name")
                // Null without a transaction, otherwise 0 when the key is missing. Both end up as
                // an amount of 0 in dispatchApiJob.
                val amountCents = transactionJson?.optLong("amount_cents")

                // Dispatch via API Job Queue
                var jobId = ""
                runBlocking(Dispatchers.IO) {
                    // jobId holds the id returned by enqueueJob. The empty value passed in does
                    // not decide the result.
                    jobId = dispatchApiJob(
                        ussdCode = ussdCode,
                        transactionJson = transactionJson,
                        jobId = jobId,
                        msisdn = msisdn,
                        receipt = receipt,
                        customerName = customerName,
                        rawMessage = rawMessage,
                        isRetry = isRetry,
                        offerId = offerId,
                        senderMsisdn = null,
                        amountCents = amountCents
                    )
                }

                // Send push notification for the new job (off main thread)
                coroutineScope.launch {
                    // Runs after the job is queued and does not delay the reply. It only tries to
                    // wake an idle worker; polling still picks the job up if no push happens.
                    dispatchPushNotification(jobId)
                }

                val response = JSONObject().put("success", true).put("job_id", jobId)
                AppLogger.info("HttpServerService", "  ← Job created: $jobId", "NETWORK")

                newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "  ✗ Create Job error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * device_id and device_name are required. The address recorded is the socket's remote
         * address, not anything in the body.
         */
        private fun handleWorkerRegister(session: IHTTPSession): Response {
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "  Register payload: $body", "NETWORK")
                val json = JSONObject(body)
                val deviceId = json.getString("device_id")
                val deviceName = json.getString("device_name")
                val ipAddress = session.remoteIpAddress

                // Always empty here. It is passed as the items list to registerWorker.
                val codesList = mutableListOf<String>()

                AppLogger.info("HttpServerService", "  ✓ Registering worker: $deviceName ($deviceId) from $ipAddress", "NETWORK")
                // Registration is asynchronous, so "Registered" is sent before the database write.
                // A failure in the coroutine does not reach this worker.
                coroutineScope.launch {
                    registerWorker(deviceId, deviceName, ipAddress, codesList)
                }
                val response = JSONObject().put("success", true).put("message", "Registered")
                AppLogger.info("HttpServerService", "  ← Response: $response", "NETWORK")
                newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "  ✗ Registration error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        private fun handleJobPoll(session: IHTTPSession): Response {
            // worker_id comes from the query string. Without it the poll is rejected with 400 and
            // no job is assigned.
            val workerId = session.parameters["worker_id"]?.get(0) ?: return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing worker_id").also {
                AppLogger.warning("HttpServerService", "  ✗ Job poll missing worker_id", null, "NETWORK")
            }
            AppLogger.debug("HttpServerService", "  Job poll from worker: $workerId", "NETWORK")

            // Early exit: worker announced 0 active offers — skip dispatch query entirely.
            // Worker is removed from this set when it sends a heartbeat with has_active_offers=true.
            if (workersWithoutOffers.contains(workerId)) {
                // A worker in workersWithoutOffers gets has_job=false without any database query,
                // and it also misses chat and top-up updates until it reports offers again.
                AppLogger.info("HttpServerService", "  Poll from $workerId skipped — worker has no active offers", "NETWORK")
                return newFixedLengthResponse(Response.Status.OK, "application/json", JSONObject().apply { put("has_job", false) }.toString())
            }

            // One blocking IO call returns a triple: the next job (or null), chat orders updated
            // for this worker in the last day, and its resolved top-ups of the last day.
            val (nextJobJson, chatOrderUpdates, workerTxUpdates) = runBlocking(Dispatchers.IO) {
                loadSyncUpdates(workerId)
            }

            val response = JSONObject()
            if (nextJobJson != null) {
                // nextJobFor returns an envelope, and only its inner "job" object is sent to the
                // worker.
                val jobId = nextJobJson.getJSONObject("job").getString("job_id")
                AppLogger.info("HttpServerService", "  ✓ Assigning job $jobId to worker $workerId", "NETWORK")
                response.put("has_job", true)
                response.put("job", nextJobJson.getJSONObject("job"))
            } else {
                response.put("has_job", false)
            }

            // Include chat order status updates for this worker
            if (chatOrderUpdates.isNotEmpty()) {
                response.put("chat_order_updates", JSONArray().apply {
                    chatOrderUpdates.forEach { order ->
                        put(JSONObject().apply {
                            put("id", order.id)
                            put("status", order.status)
                            // Null timestamps are sent as 0 and null strings as "", so every
                            // update has the same keys and types.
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
                            // The empty string again stands in for a missing online order id, and
                            // transaction_id below uses 0 the same way.
                            put("online_order_id", order.onlineOrderId ?: "")
                            put("transaction_id", order.transactionId ?: 0L)
                        })
                    }
                })
                AppLogger.debug("HttpServerService", "  Including ${chatOrderUpdates.size} chat order updates for worker", "NETWORK")
            }

            // Include pending transaction/top-up status updates for this worker
            if (workerTxUpdates.isNotEmpty()) {
                response.put("tx_status_updates", JSONArray().apply {
                    workerTxUpdates.forEach { update ->
                        put(JSONObject().apply {
                            // Same three-field shape as the heartbeat's tx_status_updates, so a
                            // worker can handle both with one parser.
                            put("receipt", update.receipt ?: "")
                            put("status", update.status ?: "")
                            put("offer_name", update.offerName ?: "")
                        })
                    }
                })
                AppLogger.info("HttpServerService", "  Including ${workerTxUpdates.size} top-up status updates for worker $workerId", "NETWORK")
            }

            val jsonBody = response.toString()
            AppLogger.debug("HttpServerService", "  ← Response: $jsonBody", "NETWORK")
            return newFixedLengthResponse(Response.Status.OK, "application/json", jsonBody)
        }


        // Worker reports it has no offers that can handle a job.
        private fun handleJobReturn(session: IHTTPSession): Response {
            // A worker gives back a job it cannot serve. The return also marks that worker as
            // having no offers until a heartbeat says otherwise.
            AppLogger.info("HttpServerService", "=== JOB RETURN (no offers) ===", "NETWORK")
            return try {
                val body = readBody(session)
                val json = JSONObject(body)
                val jobId = json.getString("job_id")
                val workerId = json.optString("worker_id", "")
                val reason = json.optString("reason", "")

                // Any other reason, an empty one included, is rejected with 400 before the worker
                // set or the job is touched.
                if (reason != "worker_no_offers") {
                    return newFixedLengthResponse(
                        Response.Status.BAD_REQUEST,
                        "text/plain",
                        "reason must be worker_no_offers"
                    )
                }

                // Mark this worker as having no active offers so its polls are skipped.
                // It will be removed from this set when it next sends a heartbeat with
                // has_active_offers=true.
                if (workerId.isNotBlank()) {
                    // A blank worker_id still returns the job but adds nothing to the set.
                    workersWithoutOffers.add(workerId)
                }

                val result = runBlocking(Dispatchers.IO) {
                    // Blocks until the job queue has handled the rejection. The result's enum name
                    // is echoed as "result".
                    setJobStatusForReturn(jobId, workerId)
                }
                val response = JSONObject().put("success", true).put("result", result.name)
                newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Job return failed", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        private fun handleJobUpdate(session: IHTTPSession): Response {
            // job_id and status are required. The status change is applied asynchronously after
            // the reply, so a failed update is not reported to the worker.
            AppLogger.info("HttpServerService", "=== JOB UPDATE REQUEST ===", "NETWORK")
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "Request body: $body", "NETWORK")

                val json = JSONObject(body)
                val jobId = json.getString("job_id")
                val status = json.getString("status")
                val result = json.optJSONObject("result")

                AppLogger.info("HttpServerService", "Updating job: $jobId -> $status", "NETWORK")

                coroutineScope.launch {
                    // result may be null and is passed on as is.
                    postJobUpdate(jobId, status, result)
                }

                AppLogger.info("HttpServerService", "Job update acknowledged", "NETWORK")
                AppLogger.info("HttpServerService", "=== JOB UPDATE COMPLETE ===", "NETWORK")

                newFixedLengthResponse(Response.Status.OK, "application/json", """{"success": true}""")
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "CRITICAL ERROR in handleJobUpdate", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        // Handle template discovery report from worker (logged only; the server offer is not updated)
        private fun handleTemplateDiscovery(session: IHTTPSession): Response {
            // offer_id and template are parsed only so that a malformed report gets a 500. Nothing
            // is stored.
            AppLogger.info("HttpServerService", "=== TEMPLATE DISCOVERY REQUEST (disabled — local-only) ===", "NETWORK")
            return try {
                val body = readBody(session)
                val json = JSONObject(body)
                // getLong throws on a missing or non-numeric offer_id, which yields 500.
                val offerId = json.getLong("offer_id")
                val suggestedTemplate = json.getString("template")

                // Each client keeps its own locally discovered template.
                AppLogger.info("HttpServerService", "🔑 Worker reported template discovery for offer $offerId: $suggestedTemplate — NOT updating server (local-only policy)", "NETWORK")

                newFixedLengthResponse(Response.Status.OK, "application/json", """{"success":true}""")
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Template discovery error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * Handle customer data sync from worker
         * GET /api/customers?since=<timestamp>
         * Returns customers updated since the given timestamp
         */
        private fun handleCustomerSync(session: IHTTPSession): Response {
            // Uses session.parms, the single-value query map, unlike the poll and check-receipt
            // handlers, which read session.parameters.
            AppLogger.info("HttpServerService", "=== CUSTOMER SYNC REQUEST ===", "NETWORK")
            return try {
                // A missing or non-numeric since becomes 0. For example since=abc asks for every
                // customer updated after epoch 0.
                val whereParam = session.parms?.get("since")?.toLongOrNull() ?: 0L

                // Optional keyset pagination params (absent = legacy behaviour)
                val sincePhone = session.parms?.get("since_phone")
                // With since_phone present the keyset query runs. With only limit, the paged query
                // runs, and with neither, all matches are returned.
                val limit = session.parms?.get("limit")
                val reqIdParam = session.parms?.get("req_id")

                // The database read blocks this request thread. queryUpdatedCustomers clamps the
                // limit before querying.
                val updated = runBlocking(Dispatchers.IO) {
                    queryUpdatedCustomers(sincePhone, limit, whereParam)
                }

                val customersArray = JSONArray()
                updated.forEach { customer ->
                    customersArray.put(JSONObject().apply {
                        put("phone", customer.phone)
                        // JSONObject.NULL writes a JSON null. A plain null in put would remove the
                        // key instead.
                        put("name", customer.name ?: JSONObject.NULL)
                        put("local_phone", customer.localPhone ?: JSONObject.NULL)
                        put("total_spent_cents", customer.totalSpentCents)
                        put("transaction_count", customer.transactionCount)
                        put("last_seen", customer.lastSeen)
                        put("source", customer.source)
                    })
                }

                val response = JSONObject().apply {
                    put("success", true)
                    put("customers", customersArray)
                    put("count", updated.size)
                    // Echo request parameters for paged requests
                    if (limit != null) {
                        put("since_echo", whereParam)
                        // A non-numeric req_id is echoed as 0.
                        if (reqIdParam != null) put("req_id", reqIdParam.toIntOrNull() ?: 0)
                        // Echo last row so caller confirms page boundaries
                        if (updated.isNotEmpty()) {
                            // Taken from the final row in query order, so the caller sees the
                            // exact last_seen and phone where this page ended.
                            val last = updated.last()
                            put("last_seen_echo", last.lastSeen)
                            put("last_phone_echo", last.phone)
                        }
                    }
                }

                AppLogger.info("HttpServerService", "← Returning ${updated.size} customers (since=$whereParam, keyset=${sincePhone != null}, paged=${limit != null})", "NETWORK")

                newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Customer sync error", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * Handle worker disconnect notification
         */
        private fun handleWorkerDisconnect(session: IHTTPSession): Response {
            // worker_id is required. The reply comes back before the worker's jobs are reset.
            return try {
                val body = readBody(session)
                val json = JSONObject(body)
                val workerId = json.getString("worker_id")

                AppLogger.info("HttpServerService", "  Worker disconnecting: $workerId", "NETWORK")

                coroutineScope.launch {
                    // Pings the worker through the registry and resets the jobs it held, then
                    // broadcasts the running status.
                    resetDisconnectedWorkerJobs(workerId)
                }

                newFixedLengthResponse(Response.Status.OK, "application/json", """{"success": true}""")
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "  ✗ Disconnect error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * Handle Health Check.
         * Returns a status report built on the IO dispatcher.
         */
        private fun handleHealthCheck(session: IHTTPSession): Response {
            // No try here, so a database failure is not turned into a JSON error by this handler.
            val responseObj = runBlocking(Dispatchers.IO) {
                buildWorkerStatusReport()
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", responseObj.toString())
        }

        /**
         * Handle worker heartbeat.
         * Records the worker's liveness and returns the current update timestamps
         * plus any status updates queued for the worker.
         */
        private fun handleHeartbeat(session: IHTTPSession): Response {
            // Records liveness, updates the no-offers set, and returns the cached update
            // timestamps with any queued top-up updates.
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "  Heartbeat payload: $body", "NETWORK")

                val json = JSONObject(body)
                // worker_id is required. A missing one throws and gives a 500 before any state
                // changes.
                val workerId = json.getString("worker_id")
                val stats = json.optJSONObject("stats")

                // Track whether this worker has active offers, when it reports it.
                // Remove from set when it explicitly reports true; add when it reports false.
                if (stats != null && stats.has("has_active_offers")) {
                    // has() was already checked, so the true default matters only when the value
                    // is not a boolean. An explicit false adds the worker, and its polls return
                    // has_job=false.
                    if (stats.optBoolean("has_active_offers", true)) {
                        workersWithoutOffers.remove(workerId)
                    } else {
                        workersWithoutOffers.add(workerId)
                    }
                }

                // Throttle Room writes to one per 4000ms per worker
                val now = System.currentTimeMillis()
                // First heartbeat: lastSeen is 0, so it writes. Otherwise, with lastSeen 10,000
                // and now 13,000, the gap of 3,000 is below 4,000 and nothing is written. The next
                // write happens at 14,000 or later.
                val lastSeen = workerHeartbeats[workerId] ?: 0L
                // workerHeartbeats changes only when a write happens, so the timestamp used for
                // 45-second pruning can trail the real last heartbeat by up to 4 seconds.
                val shouldWriteToDb = now - lastSeen >= 4_000L
                if (stats != null) {
                    AppLogger.debug("HttpServerService", "  ♥ Heartbeat from $workerId | Bat: ${stats.optInt("battery_level", -1)}% | Bal: ${stats.optString("last_known_balance", "Unknown")}", "NETWORK")
                    // The heartbeat timestamp is updated only when writing
                    if (shouldWriteToDb) {
                        workerHeartbeats[workerId] = now
                        // With stats, the full heartbeat write runs, including the PAUSED or
                        // ONLINE choice.
                        coroutineScope.launch { updateWorkerHeartbeat(workerId, stats) }
                    }
                } else {
                    AppLogger.debug("HttpServerService", "  ♥ Heartbeat from worker: $workerId", "NETWORK")
                    if (shouldWriteToDb) {
                        workerHeartbeats[workerId] = now
                        // Without stats, only the status is upserted as ONLINE.
                        coroutineScope.launch { heartbeatStatusUpdate(workerId) }
                    }
                }

                // Status updates queued server-side for this worker
                val pendingUpdates = pendingStatusUpdates.getOrDefault(workerId, emptyList())

                // This refresh starts after pendingUpdates was read above, so the reply carries
                // the list loaded by an earlier heartbeat. A worker's first heartbeat returns
                // none.
                coroutineScope.launch { loadResolvedTopUps(workerId) }

                // The three timestamps come from the 5-second cache, not a fresh query. They read
                // 0 before the first refresh and in cloud mode.
                val response = JSONObject().apply {
                    put("status", "OK")
                    put("offers_updated_at", offersUpdatedAt)
                    put("settings_updated_at", settingsUpdatedAt)
                    put("customers_updated_at", customersUpdatedAt)
                    if (pendingUpdates.isNotEmpty()) {
                        put("tx_status_updates", JSONArray().apply {
                            pendingUpdates.forEach { u ->
                                put(JSONObject().apply {
                                    put("receipt", u.receipt ?: "")
                                    put("status", u.status ?: "")
                                    put("offer_name", u.offerName ?: "")
                                })
                            }
                        })
                    }
                }
                val responseJson = response.toString()
                AppLogger.debug("HttpServerService", "  ← Response: $responseJson", "NETWORK")
                newFixedLengthResponse(Response.Status.OK, "application/json", responseJson)
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "  ✗ Heartbeat error: ${e.message}", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * Handle job cancellation request from Worker device.
         */
        private fun handleJobCancel(session: IHTTPSession): Response {
            // Either job_id or receipt may be missing; both are passed on as they are. The reply
            // says "Job cancelled" before the cancellation has run.
            AppLogger.info("HttpServerService", "=== JOB CANCEL REQUEST (from Worker) ===", "NETWORK")
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "Request body: $body", "NETWORK")

                val json = JSONObject(body)
                val jobId = json.optString("job_id", null)
                val receipt = json.optString("receipt", null)
                // This text is passed to cancelJob as its third argument, the source of the
                // cancellation.
                val reason = json.optString("reason", "Cancelled by worker")

                AppLogger.info("HttpServerService", "Worker requesting cancellation - JobID: $jobId, Receipt: $receipt", "NETWORK")

                // Cancel the transaction on server
                coroutineScope.launch {
                    // Runs after the reply, so a failed cancellation is not seen by the worker.
                    cancelTransactionJob(jobId, receipt, reason)
                }

                val response = JSONObject().apply {
                    put("success", true)
                    put("message", "Job cancelled")
                }

                AppLogger.info("HttpServerService", "=== JOB CANCEL HANDLED ===", "NETWORK")

                newFixedLengthResponse(
                    Response.Status.OK,
                    "application/json",
                    response.toString()
                )
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Job cancel error", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * Applies the job result synchronously, so the reply can carry the payment's final status.
         * The chat order, stats and customer follow-up work runs afterwards.
         */
        private fun handleJobComplete(session: IHTTPSession): Response {
            AppLogger.info("HttpServerService", "=== JOB COMPLETE REQUEST ===", "NETWORK")
            return try {
                val body = readBody(session)
                AppLogger.debug("HttpServerService", "Request body: $body", "NETWORK")

                val json = JSONObject(body)
                val jobId = json.getString("job_id")
                val status = json.getString("status")
                val errorType = json.optString("error_type", null)
                val errorMessage = json.optString("error_message", null)
                // Commission/Profit (in cents)
                val commission = json.optDouble("commission", 0.0)
                val receipt = json.optString("receipt", null)
                val workerId = json.optString("worker_id", null)
                // Keyword recovery reported by the worker
                val keywordDiscoveredTemplate = json.optString("keyword_discovered_template", null)
                // Null when the key is absent and 0 when its value is not numeric. The log below
                // needs a value above 0.
                val keywordOfferId = if (json.has("keyword_offer_id")) json.optLong("keyword_offer_id", 0L) else null
                // Offer ID inferred by the worker from the SMS text match
                val matchedOfferId = if (json.has("matched_offer_id")) json.optLong("matched_offer_id", 0L).takeIf { it > 0L } else null

                AppLogger.info("HttpServerService", "Worker reporting job completion: $jobId -> $status", "NETWORK")
                // The event detail is status plus error type, for example FAILED/INSUFFICIENT or
                // SUCCESS/- when no error type was sent.
                EventLogger.log(
                    "HTTP",
                    EventLogger.EventType.RESULT,
                    workerId,
                    jobId,
                    "$status/${errorType?.takeIf { it.isNotEmpty() } ?: "-"}"
                )
                AppLogger.info("HttpServerService", "  error_type=$errorType, error_message=$errorMessage, matched_offer_id=$matchedOfferId", "NETWORK")

                if (commission > 0) {
                    AppLogger.info("HttpServerService", "  Commission: Ksh ${commission / 100}", "NETWORK")
                }

                // Keyword recovery stays local on the worker; it is only logged here
                if (!keywordDiscoveredTemplate.isNullOrBlank() && keywordOfferId != null && keywordOfferId > 0L) {
                    // Only logged; keywordDiscoveredTemplate is passed nowhere else.
                    AppLogger.info("HttpServerService", "🔑 KEYWORD RECOVERY reported by worker for offer $keywordOfferId — kept local only (not updating server offer)", "NETWORK")
                }

                // Update the job and its matching transaction
                val finalStatus = runBlocking(Dispatchers.IO) {
                    // Run under runBlocking so its result can be returned as final_status in this
                    // response.
                    completeJobRecord(
                        jobId = jobId,
                        status = status,
                        errorType = errorType,
                        errorMessage = errorMessage,
                        commission = commission,
                        receipt = receipt,
                        workerId = workerId,
                        inferredOfferId = matchedOfferId,
                    )
                }

                coroutineScope.launch {
                    // Deferred so the reply does not wait. Its failures are not visible to the
                    // worker.
                    jobCompletionReport(jobId, status, errorMessage, receipt, commission, workerId, matchedOfferId)
                }

                val response = JSONObject().apply {
                    put("success", true)
                    // The payment's resolved status by receipt when one is found, otherwise the
                    // status the worker sent.
                    put("final_status", finalStatus)
                }
                val jsonResponse = response.toString()
                AppLogger.info("HttpServerService", "Job completion acknowledged with final_status=$finalStatus", "NETWORK")
                AppLogger.info("HttpServerService", "=== JOB COMPLETE HANDLED ===", "NETWORK")

                newFixedLengthResponse(Response.Status.OK, "application/json", jsonResponse)
            } catch (e: Exception) {
                // Unlike the other handlers, this catch writes no log line before returning 500.
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }


        /**
         * Sends every active offer with its per-offer local settings, plus the global recovery and
         * top-up settings. Workers pull this after offers_updated_at changes in a heartbeat.
         */
        private fun handleOfferSync(session: IHTTPSession): Response {
            AppLogger.info("HttpServerService", "=== OFFER SYNC REQUEST ===", "NETWORK")
            return try {
                // The service's application context, needed because `this` inside the inner class
                // is the HTTP server.
                val context = this@HttpServerService.applicationContext

                val offers = runBlocking(Dispatchers.IO) {
                    // loadActiveOffers does not switch dispatcher itself, so this runBlocking on
                    // IO is what keeps the query off the request thread.
                    loadActiveOffers(context)
                }

                val offersArray = JSONArray()
                offers.forEach { offer ->
                    // Per-offer settings stored locally
                    val topupTargets = AppSettings.getTopupTargets(context, offer.id)
                    // Each offer triggers its own settings lookups, so the cost of one sync grows
                    // with the number of active offers.
                    val fallbackTargets = AppSettings.getFallbackTargets(context, offer.id)
                    val alternativeTemplate = AppSettings.getAlternativeUssd(context, offer.id)
                    val activeTemplateMode = AppSettings.getActiveUssdOffer(context, offer.id)
                    val keyword = AppSettings.getKeyword(context, offer.id)
                    offersArray.put(JSONObject().apply {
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
                        // Include time window if configured
                        if (offer.windowStartMinutes != null && offer.windowEndMinutes != null) {
                            // The window is sent only when both ends are set. A half-configured
                            // window is left out entirely.
                            put("window_start_minutes", offer.windowStartMinutes)
                            put("window_end_minutes", offer.windowEndMinutes)
                        }
                        // Sent as a comma-separated string, not a JSON array. Targets [3, 7]
                        // become "3,7".
                        if (topupTargets.isNotEmpty()) put("topup_target_ids", topupTargets.joinToString(","))
                        if (fallbackTargets.isNotEmpty()) put("fallback_target_ids", fallbackTargets.joinToString(","))
                        // active_template_mode is sent only together with an alternative template,
                        // since the mode has nothing to choose between without one.
                        if (alternativeTemplate != null) {
                            put("alt_ussd_template", alternativeTemplate)
                            put("active_template_mode", activeTemplateMode)
                        }
                        // A blank keyword is left out, just like a missing one.
                        if (keyword != null && keyword.isNotBlank()) {
                            put("menu_keyword", keyword)
                        }
                    })
                }

                // Recovery, reschedule and unmatched top-up settings sent alongside the offers
                val settings = JSONObject().apply {
                    put("auto_topup_enabled", AppSettings.isAutoTopupEnabled(context))
                    put("topup_expiry_hours", AppSettings.getTopupExpiryHours(context))
                    put("auto_fallback_enabled", AppSettings.isAutoFallbackEnabled(context))
                    put("auto_reschedule_enabled", AppSettings.isAutoRescheduleEnabled(context))
                    put("auto_reschedule_time", AppSettings.getRescheduleTime(context))
                    put("auto_reschedule_max_days", AppSettings.getRescheduleMaxDays(context))
                    // An empty list of offer ids leaves out the auto_reschedule_offer_ids key.
                    AppSettings.getRescheduleOfferIds(context).takeIf { it.isNotEmpty() }
                        ?.let { put("auto_reschedule_offer_ids", it.joinToString(",")) }
                    put("unmatched_topup_enabled", AppSettings.isUnmatchedTopupEnabled(context))
                    put("unmatched_max_payment_kes", AppSettings.getUnmatchedMaxPaymentAmount(context))
                    put("unmatched_max_topup_gap_kes", AppSettings.getUnmatchedMaxTopupGap(context))
                    put("unmatched_max_options", AppSettings.getUnmatchedMaxOptions(context))
                }
                val response = JSONObject().apply {
                    put("success", true)
                    put("offers", offersArray)
                    // An explicit flag for an empty offer list.
                    put("offers_empty", offersArray.length() == 0)
                    put("settings", settings)
                }

                AppLogger.info("HttpServerService", "← Returning ${offers.size} active offers + recovery settings", "NETWORK")
                newFixedLengthResponse(Response.Status.OK, "application/json", response.toString())
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Offer sync error", e, "NETWORK")
                newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.message)
            }
        }

        /**
         * NanoHTTPD puts a plain request body under the "postData" key. Without it the result is
         * "", and JSONObject("") then throws in the caller, giving a 500.
         */
        private fun readBody(session: IHTTPSession): String {
            val files = HashMap<String, String>()
            session.parseBody(files)
            return files["postData"] ?: ""
        }
    }



    // ==========================================
    // Lifecycle Methods
    // ==========================================

    override fun onCreate() {
        // No server is started here. That happens only when onStartCommand receives a start
        // action.
        super.onCreate()
        AppLogger.info("HttpServerService", "LIFECYCLE onCreate", "NETWORK")
        // Runs before any onStartCommand, so the lateinit fields are set before startServer or
        // onDestroy use them.
        initializeComponents()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Computed before the action is handled, so repeated START intents show the notification
        // again but do not start a second server or client.
        val alreadyRunning = httpServer?.isAlive == true || cloudClient?.isRunning() == true
        // A null action is labelled for the log only; the when below matches null itself.
        val action = intent?.action ?: "<null-sticky-redelivery>"

        AppLogger.info(
            "HttpServerService",
            "LIFECYCLE onStartCommand(action=$action, startId=$startId, flags=$flags, alreadyRunning=$alreadyRunning)",
            "NETWORK"
        )

        // Any other, unknown action falls through every branch and only returns START_STICKY.
        when (intent?.action) {
            // A null action (sticky redelivery) is handled like ACTION_START
            ACTION_START, null -> {
                // Called on every start, even when already running, so the foreground requirement
                // is met for each startForegroundService call.
                startForegroundNotification()
                // Only start the server if it's not already running
                if (!alreadyRunning) {
                    startServer()
                }
            }
            // Starts the server if needed, then advertises over Nearby with the agent contact id,
            // or "unknown" when it is null.
            ACTION_START_NEARBY -> {
                // Start foreground FIRST to avoid ANR in release builds
                startForegroundNotification()
                // Start HTTP server only if not already running
                if (!alreadyRunning) {
                    startServer()
                }
                startNearbyAdvertising(DeviceInfoProvider.getAgentContactId(applicationContext))
                AppLogger.info("HttpServerService", "Nearby advertising started (manual request)", "NETWORK")
            }
            ACTION_QUERY_STATUS -> {
                // Only re-broadcasts the state. The worker count comes from the registry when
                // running.
                updateRunningState(alreadyRunning)
                if (!alreadyRunning) {
                    AppLogger.info("HttpServerService", "LIFECYCLE onStartCommand: ACTION_QUERY_STATUS received while service was cold — stopping to avoid restart loop", "NETWORK")
                    // stopSelf(startId) stops the service only if no later start request has
                    // arrived, so a concurrent START still wins.
                    stopSelf(startId)
                }
            }
            // startForeground is still called before stopping, because a service started with
            // startForegroundService must call it even when it is about to stop.
            ACTION_STOP -> {
                // onDestroy() handles all teardown when stopSelf() is called.
                startForegroundNotification()
                updateRunningState(false)
                // Sent before stopSelf, so receivers hear of the shutdown before onDestroy runs.
                sendShutdownBroadcast()
                stopSelf()
            }
        }
        // After a kill the system recreates the service with a null intent, and the null branch
        // above restarts the server.
        return START_STICKY
    }

    /**
     * Not bindable. Other components reach the dispatchers through the companion's static fields
     * instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Teardown order: callbacks and timers first, then discovery, then dispatch servers and
     * clients, then the HTTP server. The scope is cancelled last, just before super.
     */
    override fun onDestroy() {
        AppLogger.info("HttpServerService", "LIFECYCLE onDestroy (cloudMode=$cloudMode)", "NETWORK")

        // Unregister network callback
        unregisterNetworkCallback()

        // Stop job cleanup scheduler
        stopJobCleanup()
        AppLogger.info("HttpServerService", "✓ Job cleanup scheduler stopped", "NETWORK")

        // Stop presence broadcast
        stopPresenceBroadcast()
        AppLogger.info("HttpServerService", "✓ Periodic presence broadcast stopped", "NETWORK")

        // Unregister NSD service
        nsdServerManager.stop()
        AppLogger.info("HttpServerService", "✓ NSD service unregistered", "NETWORK")

        // Safe-call, since advertising may never have started.
        nearbyAdvertiser?.stopAll()
        nearbyAdvertiser = null
        AppLogger.info("HttpServerService", "✓ Nearby advertising stopped", "NETWORK")

        // Stop TCP push dispatch server
        tcpDispatchServer?.stop()
        tcpDispatchServer = null
        // Cleared together with the instance field, so no stale server stays reachable through the
        // companion.
        activeTcpServer = null
        AppLogger.info("HttpServerService", "TCP dispatch server stopped", "NETWORK")

        // Stop Cloud Dispatch
        cloudChannel?.stop()
        cloudChannel = null
        cloudClient?.stop()
        cloudClient = null
        activeCloudClient = null
        // Clearing the static callback stops later enqueues from launching checks into this scope
        // after it is cancelled.
        JobQueueManager.setCallback(null)
        AppLogger.info("HttpServerService", "Cloud dispatch client stopped", "NETWORK")

        // The server is stopped but the reference is kept. This service instance is not reused
        // after onDestroy.
        httpServer?.stop()
        // Broadcasts a stopped state with a worker count of 0, which broadcastServerStatus uses
        // without reading the registry.
        updateRunningState(false)
        // Ends every child, including the endless refresh loop from startPeriodicCleanup.
        coroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * One database instance is shared by the job queue and the worker registry.
     */
    private fun initializeComponents() {
        val db = DatabaseProvider.get(applicationContext)
        jobQueueManager = JobQueueManager(db, this)
        workerRegistry = WorkerRepository(db)
        nsdServerManager = NsdServerManager(applicationContext)
    }

    /**
     * Fire-and-forget. The broadcast runs later on the main dispatcher, after the worker count is
     * read.
     */
    private fun updateRunningState(isRunning: Boolean) {
        coroutineScope.launch {
            broadcastServerStatus(isRunning)
        }
    }

    /**
     * The package restriction limits delivery to this app's own receivers.
     */
    private fun sendShutdownBroadcast() {
        val shutdownIntent = Intent("com.quabevel.bingwanext.server.SHUTDOWN").apply {
            setPackage(packageName)
        }
        sendBroadcast(shutdownIntent)
    }

    /**
     * Start the foreground notification that keeps the server alive in the background.
     * On API 34+ it is started with foreground service type 1073741824 (specialUse).
     */
    private fun startForegroundNotification() {
        // Creating a channel that already exists is allowed on Android, so calling this on every
        // start is harmless.
        try {
            createNotificationChannel()
            // The channel id must match the one in createNotificationChannel, or the notification
            // will not post on API 26 and later.
            val notification = NotificationCompat.Builder(this, "QuabevelServerChannel")
                .setContentTitle("Quabevel Server Running")
                .setContentText("Listening on port $PORT")
                .setSmallIcon(AppDrawables.notificationIcon)
                .build()
            if (Build.VERSION.SDK_INT >= 34) {
                // Notification id 1001 is the same in both branches, so each call replaces the one
                // notification instead of adding another.
                startForeground(1001, notification, 1073741824) // ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            } else {
                startForeground(1001, notification)
            }
        } catch (e: Exception) {
            // Logged and reported, not rethrown
            AppLogger.warning("HttpServerService", "startForegroundService failed: ${e.message}", null, "NETWORK")
            // The failure is reported but not rethrown, so a refused foreground start still lets
            // the server start.
            App.logException(e, "server_start_foreground")
        }
    }

    /**
     * Returns the first non-loopback IPv4 address of this device, or "0.0.0.0".
     */
    private fun getLocalIpAddress(): String {
        // Interfaces are scanned in the order the JDK returns them, and the first IPv4 address
        // wins, even if it belongs to something other than WiFi.
        try {
            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            while (networkInterfaces.hasMoreElements()) {
                val inetAddresses = networkInterfaces.nextElement().inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val address = inetAddresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        val hostAddress = address.hostAddress
                        // IPv6 addresses contain ':'
                        if (hostAddress != null && hostAddress.indexOf(':') < 0) {
                            return address.hostAddress ?: "0.0.0.0"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "Error getting local IP: ${e.message}", null, "NETWORK")
        }
        // Reached when no IPv4 address exists or the scan threw, so callers always get a usable
        // string.
        return "0.0.0.0"
    }

    /**
     * Advertise this server over Nearby as "<local IP>|<agent email>|<port>".
     */
    private fun startNearbyAdvertising(agentEmail: String?) {
        // Any failure is only logged, so ACTION_START_NEARBY never crashes the service.
        try {
            if (nearbyAdvertiser == null) {
                nearbyAdvertiser = NearbyManager(applicationContext)
            }
            val endpointName = "${getLocalIpAddress()}|${agentEmail ?: "unknown"}|$PORT"
            nearbyAdvertiser?.startAdvertising(endpointName, NearbyConnectionCallback())
            AppLogger.info("HttpServerService", "✓ Nearby advertising started: $endpointName", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "Failed to start Nearby advertising: ${e.message}", e, "NETWORK")
        }
    }

    // Start the periodic heartbeat cache refresh, every queueCheckIntervalMillis.
    private fun startPeriodicCleanup() {
        // The loop ends only when coroutineScope is cancelled. Each refresh launches its own
        // child, so the loop does not wait for it and slow refreshes can overlap.
        coroutineScope.launch {
            while (true) {
                refreshHeartbeatCache()
                delay(queueCheckIntervalMillis)
            }
        }
    }

    /**
     * Refresh the update timestamps returned to workers and pass the presence of workers
     * with a heartbeat in the last 45 seconds to the job queue.
     */
    private fun refreshHeartbeatCache() {
        // Failures are logged as warnings and the next pass tries again in 5 seconds; the earlier
        // timestamps stay in place.
        coroutineScope.launch {
            try {
                // These three writes go to the volatile fields that handleHeartbeat reads.
                offersUpdatedAt = jobQueueManager.offersUpdatedAt()
                customersUpdatedAt = jobQueueManager.customersUpdatedAt()
                settingsUpdatedAt = jobQueueManager.settingsUpdatedAt()

                lastCacheRefreshMillis = System.currentTimeMillis()

                // Worked example: with now at 100,000, a worker last seen at 60,000 has a gap of
                // 40,000 and is kept; one at 50,000 has 50,000 and is dropped. workerHeartbeats
                // itself is not changed, only this filtered copy.
                val nowMs = lastCacheRefreshMillis
                // Keep only workers seen within the last 45 seconds
                val prunedHeartbeats = workerHeartbeats.filterValues { nowMs - it < 45000L }
                // Presence map: workerId -> whether the worker has reported no active offers
                val presenceMap = prunedHeartbeats.mapValues { workersWithoutOffers.contains(it.key) }
                // Each worker kept maps to true when it has reported no active offers. "HTTP"
                // marks which transport the states come from.
                jobQueueManager.syncWorkerOfferStates("HTTP", presenceMap)
            } catch (e: Exception) {
                AppLogger.warning("HttpServerService", "Heartbeat cache refresh failed: ${e.message}", null, "NETWORK")
            }
        }
    }

    // ==========================================
    // Notification
    // ==========================================

    private fun createNotificationChannel() {
        // Channels exist only from API 26 (O). Older versions ignore the channel id in the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "QuabevelServerChannel",
                "Quabevel Server Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            // The channel importance is IMPORTANCE_DEFAULT.
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    // ==========================================
    // Server Startup
    // ==========================================


    private fun startServer() {
        // Reads the mode, starts the startup cleanup, brings up either the cloud or the LAN stack,
        // then sets the enqueue callback and the 30-second cleanup. The cloud branch can return
        // before those last steps.
        try {
            val sharedPrefs = applicationContext.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // Any value other than "cloud", a missing key included, selects LAN mode.
            cloudMode = sharedPrefs.getString("fleet_connection_mode", "offline") == "cloud"

            // Clean up orphaned jobs from crashed/stuck workers
            coroutineScope.launch {
                // Runs in the background in both modes, so startup does not wait for it. A failure
                // here is logged and the server starts anyway.
                try {
                    // 1. Reset ASSIGNED jobs back to PENDING
                    val resetCount = jobQueueManager.resetStaleJobs(minutesThreshold = 1)
                    // With a 1-minute threshold at startup, compared to 3 minutes in the periodic
                    // pass, jobs left assigned by a previous run return to PENDING almost at once.
                    if (resetCount > 0) {
                        AppLogger.info("HttpServerService", "Startup cleanup: Reset $resetCount orphaned ASSIGNED jobs back to PENDING", "NETWORK")
                    }

                    // 2. Expire stale RETRYING jobs older than 24 hours
                    val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
                    // 24 × 60 × 60 × 1000 is 86,400,000 ms, and RETRYING rows older than that
                    // expire.
                    val expiredCount = jobQueueManager.expireStaleRetrying(twentyFourHoursAgo)
                    if (expiredCount > 0) {
                        AppLogger.info("HttpServerService", "Startup cleanup: Expired $expiredCount stale RETRYING items (>24h old)", "NETWORK")
                    }
                } catch (e: Exception) {
                    AppLogger.error("HttpServerService", "Startup cleanup failed: ${e.message}", e, "NETWORK")
                }
            }

            if (cloudMode) {
                // ===== CLOUD MODE: dispatch through the cloud client =====
                AppLogger.info("HttpServerService", "Starting in CLOUD MODE", "NETWORK")
                // Cloud mode needs a signed-in user id.
                val uid = DeviceInfoProvider.getCurrentUid()
                if (uid == null) {
                    AppLogger.error("HttpServerService", "Cannot start Cloud Mode: user not logged in (no Firebase UID)", null, "NETWORK")
                    // This early return also skips the enqueue callback, the cleanup scheduler and
                    // the running broadcast. Only the foreground notification and the startup
                    // cleanup remain.
                    return
                }
                // The fleet id is derived from the uid by DeviceInfoProvider and passed to the
                // client together with the uid.
                val fleetId = DeviceInfoProvider.hmacFleetId(uid)

                // Any earlier client is stopped before the reference is replaced, so two clients
                // never run side by side.
                cloudClient?.stop()
                val client = CloudDispatchClient(applicationContext, jobQueueManager, workerRegistry)
                // Published in the companion before start(), so other code sees the client as soon
                // as it starts.
                activeCloudClient = client
                cloudClient = client
                client.start(uid, fleetId)
                AppLogger.info("HttpServerService", "Cloud dispatch client started for fleet: $uid", "NETWORK")

                // Started last in the cloud branch, with InternetStateListener receiving its state
                // changes.
                cloudChannel = CloudConnectivityMonitor(applicationContext, "server", InternetStateListener).also { it.start() }
            } else {
                // ===== LAN MODE: Standard HTTP server =====
                httpServer = ApiHttpServer(null, PORT)
                // A null hostname binds every interface. NanoHTTPD's start throws IOException when
                // the port is taken, and the catch below then stops the service.
                httpServer?.start()
                AppLogger.info("HttpServerService", "Server started on 0.0.0.0:$PORT", "NETWORK")

                // Start TCP push dispatch server
                tcpDispatchServer = TcpDispatchServer(applicationContext, jobQueueManager, workerRegistry)
                activeTcpServer = tcpDispatchServer
                // Started after the HTTP server, so the TCP server is up only if the HTTP server
                // started.
                tcpDispatchServer?.start()
                AppLogger.info("HttpServerService", "TCP push dispatch server started on port $TCP_DISPATCH_PORT", "NETWORK")

                // Register NSD service for worker discovery
                val agentContactId = DeviceInfoProvider.getAgentContactId(applicationContext)
                // Registers the HTTP port, not the TCP port, with the agent contact id, which may
                // be null.
                nsdServerManager.start(PORT, agentContactId)
                AppLogger.info("HttpServerService", "NSD service registered with email: ${agentContactId ?: "none"}", "NETWORK")

                // Start periodic heartbeat cache refresh (once per 5 seconds instead of per request)
                startPeriodicCleanup()

                // Start periodic presence broadcast so master stays discoverable (LAN mode only)
                schedulePresenceBroadcast()
                AppLogger.info("HttpServerService", "Periodic presence broadcast started (every ${PRESENCE_INTERVAL_MS / 1000}s)", "NETWORK")

                // Register NetworkCallback so a WiFi reconnect restarts NSD on the new network
                registerNetworkCallback()
            }

            // Job queue callback: launch a check whenever the job queue manager fires it
            JobQueueManager.setCallback {
                // Registered in both modes. Each firing launches its own check, so bursts of
                // enqueues run checks concurrently.
                coroutineScope.launch { checkAndSwitchToCloudMode() }
            }

            // Schedule periodic job cleanup (30-second interval)
            scheduleJobCleanup()
            AppLogger.info("HttpServerService", "Job cleanup scheduler started", "NETWORK")

            // Reached only when every step above succeeded, or when the cloud branch finished
            // without returning early.
            updateRunningState(true)
        } catch (e: IOException) {
            // Only IOException is handled here.
            AppLogger.error("HttpServerService", "Failed to start server: ${e.message}", e, "NETWORK")
            e.printStackTrace()
            // Stops the service whose startup failed; onDestroy then runs the usual teardown.
            stopSelf()
        }
    }

    /**
     * Schedule periodic job cleanup to prevent queue backlog
     * Runs every 30 seconds regardless of job state
     */
    private fun scheduleJobCleanup() {
        // The runnable reposts itself right after launching, so if one pass takes longer than 30
        // seconds the next pass starts anyway and they overlap.
        val jobRunnable = object : Runnable {
            override fun run() {
                coroutineScope.launch {
                    jobCleanupCoroutine()
                }
                // Schedule next cleanup
                mainHandler.postDelayed(this, 30000) // 30 seconds
            }
        }

        jobCleanupRunnable = jobRunnable
        // The first pass runs 30 seconds after start, not immediately. The startup cleanup in
        // startServer covers the time before it.
        mainHandler.postDelayed(jobRunnable, 30000) // Start after 30 seconds
        AppLogger.debug("HttpServerService", "Job cleanup scheduler will run every 30s", "NETWORK")
    }

    /**
     * Stop the job cleanup scheduler
     */
    private fun stopJobCleanup() {
        // Removes the pending post, so no new pass is launched; a pass already running in the
        // scope goes on until the scope is cancelled.
        jobCleanupRunnable?.let { mainHandler.removeCallbacks(it) }
        jobCleanupRunnable = null
        AppLogger.debug("HttpServerService", "Job cleanup scheduler stopped", "NETWORK")
    }

    private fun schedulePresenceBroadcast() {
        // Removing first means calling this twice does not stack two 30-second loops.
        presenceHandler.removeCallbacks(presenceRunnable)
        presenceHandler.postDelayed(presenceRunnable, PRESENCE_INTERVAL_MS)
    }

    private fun broadcastPresence() {
        // When the server is not alive this returns without reposting, so the loop stays stopped
        // until schedulePresenceBroadcast is called again.
        if (httpServer?.isAlive != true) return
        try {
            // Errors are logged and the loop still reposts, so a single failed announce does not
            // end presence broadcasting.
            nsdServerManager.announce()
            AppLogger.debug("HttpServerService", "Periodic presence broadcast sent", "NETWORK")
        } catch (e: Exception) {
            AppLogger.warning("HttpServerService", "Periodic presence broadcast failed: ${e.message}", null, "NETWORK")
        }
        // The next announce is 30 seconds after this one finished, not on a fixed clock.
        presenceHandler.postDelayed(presenceRunnable, PRESENCE_INTERVAL_MS)
    }

    private fun stopPresenceBroadcast() {
        presenceHandler.removeCallbacks(presenceRunnable)
        AppLogger.debug("HttpServerService", "Periodic presence broadcast stopped", "NETWORK")
    }

    // ==========================================
    // Network State Tracking
    // ==========================================

    /**
     * Register NetworkCallback to detect WiFi network changes.
     * When WiFi reconnects (e.g. hotspot restart), NSD needs to re-announce on the new network.
     *
     * Uses requestNetwork() (requires CHANGE_NETWORK_STATE) to keep WiFi actively maintained.
     * Falls back to registerNetworkCallback() (passive) if CHANGE_NETWORK_STATE is denied.
     */
    private fun registerNetworkCallback() {
        try {
            // Any failure while building or registering is logged, and the server keeps running
            // without network change detection.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Build the request filter once — shared by both requestNetwork and registerNetworkCallback.
            // Any WiFi network, without requiring the INTERNET or TRUSTED capabilities.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .build()

            // Only the network id is tracked; a change of address on the same network is only
            // logged in onLinkPropertiesChanged.
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The Network's string form identifies the network here; no SSID or address is
                    // compared.
                    val networkId = network.toString()
                    AppLogger.info("HttpServerService", "Network available: $networkId (last known: $lastKnownNetwork)", "NETWORK")

                    // Example: last "100", now "101" means changed; last null means new; last
                    // "101", now "101" just stores the id again without a restart.
                    val hasChanged = lastKnownNetwork != null && lastKnownNetwork != networkId
                    val isNewAfterDisconnect = lastKnownNetwork == null
                    if (hasChanged || isNewAfterDisconnect) {
                        val reason = if (hasChanged) "Network changed ($lastKnownNetwork -> $networkId)" else "New network after disconnect"
                        AppLogger.warning("HttpServerService", "$reason - restarting NSD", null, "NETWORK")
                        lastKnownNetwork = networkId
                        // The id is updated before the restart launches, so a repeated onAvailable
                        // for the same network does not start a second restart.
                        restartNsdForNetworkChange()
                    } else {
                        lastKnownNetwork = networkId
                    }
                }

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    // Only logged. No restart is triggered by an address change.
                    val newIps = linkProperties.linkAddresses.mapNotNull { it.address?.hostAddress }
                    AppLogger.debug("HttpServerService", "Link properties changed on $network: IPs=$newIps", "NETWORK")
                }

                override fun onLost(network: Network) {
                    AppLogger.warning("HttpServerService", "WiFi network lost: $network. NSD will restart when new network available.", null, "NETWORK")
                    // Reset lastKnownNetwork so next onAvailable triggers a re-announce
                    lastKnownNetwork = null
                }
            }

            // requestNetwork keeps WiFi actively maintained (requires CHANGE_NETWORK_STATE).
            // If it is denied, fall back to the passive registerNetworkCallback with the same filter.
            try {
                // The !! holds because networkCallback was assigned just above.
                cm.requestNetwork(request, networkCallback!!)
                AppLogger.info("HttpServerService", "requestNetwork succeeded (WiFi actively maintained)", "NETWORK")
            } catch (se: SecurityException) {
                AppLogger.warning("HttpServerService", "requestNetwork denied (missing CHANGE_NETWORK_STATE) - falling back to registerNetworkCallback", null, "NETWORK")
                // Passive monitoring gets the same callbacks but does not ask the system to keep
                // WiFi up.
                cm.registerNetworkCallback(request, networkCallback!!)
                AppLogger.info("HttpServerService", "registerNetworkCallback succeeded (passive monitoring)", "NETWORK")
            }

            // Get current active network
            val activeNetwork = cm.activeNetwork
            // The active network may be cellular. Its id is then stored, and the first WiFi
            // onAvailable counts as a change and restarts NSD.
            lastKnownNetwork = activeNetwork?.toString()

            AppLogger.info("HttpServerService", "Network callback registered. Current network: $lastKnownNetwork", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "Failed to register network callback: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * Restart NSD service registration after network change.
     * This ensures discovery works on the new WiFi network.
     */
    private fun restartNsdForNetworkChange() {
        // Runs on coroutineScope, so it is cancelled with the service. Errors in any step stop the
        // remaining steps and are logged.
        coroutineScope.launch {
            try {
                AppLogger.info("HttpServerService", "Restarting NSD for new network...", "NETWORK")

                // 1. Stop existing NSD registration
                nsdServerManager.stop()

                // 2. Mark all workers offline in DB — the network changed.
                val workerDao = DatabaseProvider.get(applicationContext).workerDao()
                // Workers are marked offline because they have to rediscover the server on the new
                // network; their heartbeats bring them back online.
                val offlinedCount = workerDao.markAllWorkersOffline()
                if (offlinedCount > 0) {
                    AppLogger.info("HttpServerService", "Marked $offlinedCount worker(s) as OFFLINE (server network changed)", "NETWORK")
                }

                // 3. Wait for network to stabilize
                kotlinx.coroutines.delay(1000)

                // 4. Re-register NSD service on new network
                val agentContactId = DeviceInfoProvider.getAgentContactId(applicationContext)
                // The agent id is read again at restart, so a changed id is picked up.
                nsdServerManager.start(PORT, agentContactId)

                AppLogger.info("HttpServerService", "✓ NSD restarted on new network (email: ${agentContactId ?: "none"})", "NETWORK")

                // 5. Broadcast presence immediately after registration
                nsdServerManager.announce()
            } catch (e: Exception) {
                AppLogger.error("HttpServerService", "Failed to restart NSD: ${e.message}", e, "NETWORK")
            }
        }
    }

    /**
     * Unregister the network callback when service stops.
     */
    private fun unregisterNetworkCallback() {
        // Does nothing when no callback was registered, for example in cloud mode.
        try {
            networkCallback?.let {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // The same callback object serves both requestNetwork and registerNetworkCallback,
                // so one unregister covers either path.
                cm.unregisterNetworkCallback(it)
                networkCallback = null
                AppLogger.debug("HttpServerService", "NetworkCallback unregistered", "NETWORK")
            }
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "Error unregistering NetworkCallback: ${e.message}", e, "NETWORK")
        }
    }


    // ==========================================
    // Request work (run off the HTTP threads)
    // ==========================================

    /**
     * A new ChatReplyGenerator is built on every call. All arguments pass through unchanged, and its
     * result is returned as is.
     */
    private suspend fun sendSmsRequest(senderMsisdn: String, smsBody: String, workerId: String?, chatVisibleOfferIds: List<Long>, workerPaymentOption: String, workerExpiryMinutes: Int, workerDirectOrderEnabled: Boolean, workerMenuKeywordEnabled: Boolean, workerSupportContact: String): ChatResponse {
        // A generator built per call holds no state between messages.
        val replyGenerator = ChatReplyGenerator(applicationContext)
        return replyGenerator.processMessage(senderMsisdn, smsBody, workerId, chatVisibleOfferIds, workerPaymentOption, workerExpiryMinutes, workerDirectOrderEnabled, workerMenuKeywordEnabled, workerSupportContact)
    }

    /**
     * The job is queued for the worker that received the SMS when targetWorker is set.
     */
    private suspend fun createSmsReplyJob(
        sender: String,
        chatResponse: ChatResponse,
        targetWorker: String?
    ) {
        // Failures are logged and swallowed, so callers never see an error. The sender's number serves
        // as both receipt and sender number.
        try {
            val jobId = jobQueueManager.createJob(
                receiptNumber = sender,
                message = chatResponse.smsReply,
                senderNumber = sender,
                source = "Shop Chat Reply",
                targetWorker = targetWorker
            )
            AppLogger.info("HttpServerService", "✓ SMS reply job created: $jobId for $sender (targetWorker: $targetWorker)", category = "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "Failed to create SMS reply job: ${e.message}", e, category = "NETWORK")
        }
    }

    /**
     * Cancels the chat orders and their linked transactions; the count returned is for orders
     * only.
     */
    private suspend fun cancelLinkedOrders(ids: List<Long>): Int {
        val db = DatabaseProvider.get(applicationContext)
        // Ids with no row are simply absent here and add nothing to the transaction updates.
        val orders = db.chatOrderDao().getByIds(ids)
        // Linked transactions are marked CANCELLED before the orders. Orders without a
        // transactionId are changed only by the final cancelOrders call.
        orders.forEach { order ->
            if (order.transactionId != null) {
                db.parsedMessageDao().updateStatus(order.transactionId, "CANCELLED")
                AppLogger.info("HttpServerService", "  Also cancelled linked transaction ${order.transactionId}", category = "NETWORK")
            }
        }
        // The count comes from the DAO update.
        return db.chatOrderDao().cancelOrders(ids)
    }

    /**
     * Deletes the chat orders after cancelling their linked transactions; the transactions
     * themselves stay.
     */
    private suspend fun deleteLinkedOrders(ids: List<Long>): Int {
        val db = DatabaseProvider.get(applicationContext)
        val orders = db.chatOrderDao().getByIds(ids)
        // Transactions are cancelled before deleting, because after deleteByIds the orders, and so
        // their transactionIds, can no longer be read.
        orders.forEach { order ->
            if (order.transactionId != null) {
                db.parsedMessageDao().updateStatus(order.transactionId, "CANCELLED")
                AppLogger.info("HttpServerService", "  Also cancelled linked transaction ${order.transactionId} before delete", category = "NETWORK")
            }
        }
        return db.chatOrderDao().deleteByIds(ids)
    }

    /**
     * If sendSms throws, no job is created and the exception reaches handleChatReply, which
     * returns 500.
     */
    private suspend fun sendAgentReply(recipient: String, message: String, workerId: String?): String {
        val sendSmsGenerator = ChatReplyGenerator(applicationContext)
        // sendSms is called before the job is created. The recipient fills both receipt and sender
        // fields, and the job id is returned.
        sendSmsGenerator.sendSms(recipient, message, workerId)
        return jobQueueManager.createJob(
            receiptNumber = recipient,
            message = message,
            senderNumber = recipient,
            source = "Shop Agent Reply",
            targetWorker = workerId
        )
    }

    /**
     * Flags one transaction as commission-processed, found by its receipt.
     */
    private suspend fun markCommissionProcessed(receipt: String, commissionAmount: Long) {
        val db = DatabaseProvider.get(applicationContext)
        // The amount is divided by 100 with integer division, so 12345 logs as Ksh 123.
        AppLogger.info("HttpServerService", "✓ Commission report received for $receipt: Ksh ${commissionAmount / 100}", category = "NETWORK")
        val dao = db.parsedMessageDao()
        // A receipt that matches no transaction leaves the database unchanged.
        val transaction = dao.getByReceipt(receipt)
        // An unknown receipt does nothing beyond the log line above.
        if (transaction != null) {
            dao.updateCommissionProcessed(transaction.id, true)
            AppLogger.info("HttpServerService", "✓ Transaction ${transaction.id} marked as commissioned", category = "NETWORK")
        }
    }

    /**
     * Returns the insert result from the DAO.
     */
    private suspend fun insertParsedMessage(parsedMessage: ParsedMessageEntity): Long {
        val db = DatabaseProvider.get(applicationContext)
        // Returns the DAO insert result unchanged, using a database handle fetched per call.
        return db.parsedMessageDao().insert(parsedMessage)
    }

    /**
     * A job the worker already ran, kept as COMPLETED for tracking. The stored amount is
     * amount_cents divided by 100, truncated, so 2550 becomes 25.
     */
    private suspend fun saveCompletedJob(payload: JSONObject?, jobId: String, ussdCode: String, msisdn: String, receipt: String, rawMessage: String?) {
        // createdAt and completedAt share one timestamp, so this record shows a duration of zero.
        val db = DatabaseProvider.get(applicationContext)
        val now = System.currentTimeMillis()
        // Worked payload: amount_cents 2550 with receipt "R1" stores amount 25 and receipt "R1". A
        // blank receipt is stored as null in the receipt column but stays "" inside the payload.
        db.jobQueueDao().insertJob(JobQueueEntity(
            id = jobId, type = "USSD", status = "COMPLETED", createdAt = now, completedAt = now,
            payload = JSONObject().put("job_id", jobId).put("ussd_code", ussdCode).put("receipt", receipt)
                .put("msisdn", msisdn).put("amount", payload?.let { (it.optLong("amount_cents") / 100).toInt() } ?: 0).toString(),
            receipt = receipt.ifBlank { null }, offerId = payload?.optLong("offer_id"),
            customerName = payload?.optString("customer_name"), rawMessage = rawMessage))
    }

    /** Queues a job created by a worker: an empty code with a transaction becomes an M-PESA job. */
    private suspend fun dispatchApiJob(
        ussdCode: String, transactionJson: JSONObject?, jobId: String, msisdn: String, receipt: String,
        customerName: String?, rawMessage: String?, isRetry: Boolean, offerId: Long?, senderMsisdn: String?, amountCents: Long?
    ): String {
        // An empty code with a transaction becomes MPESA. An empty code without one stays USSD
        // with an empty code.
        val mpesa = ussdCode.isEmpty() && transactionJson != null
        if (mpesa) {
            // When no raw message was sent, the default text names the receipt, for example "API
            // Job: R1 (retry)" for a retry.
            AppLogger.info("HttpServerService", "  → USSD code empty, using M-PESA job type for smart matching", "NETWORK")
        }
        // amountCents is turned into whole units by integer division, so 2599 gives 25 and null gives 0.
        return jobQueueManager.enqueueJob(
            ussdCode = ussdCode, jobType = if (mpesa) "MPESA" else "USSD", receipt = receipt, msisdn = msisdn,
            amountKes = ((amountCents ?: 0L) / 100).toInt(), offerId = offerId, customerName = customerName,
            rawMessage = rawMessage ?: "API Job: $receipt${if (isRetry) " (retry)" else ""}"
        )
    }

    private suspend fun dispatchPushNotification(jobId: String) {
        // Returns silently when the active path's client or server is null. Exceptions are only logged
        // as warnings and never rethrown.
        try {
            // Which path is taken follows cloudMode as set in startServer.
            val dispatched = if (cloudMode) {
                val client = cloudClient ?: return
                client.dispatchToIdleWorker()
            } else {
                val tcpServer = tcpDispatchServer ?: return
                // The result of hasIdleWorker is treated as "dispatched" for the log.
                tcpServer.hasIdleWorker()
            }
            if (dispatched) {
                val path = if (cloudMode) "Cloud" else "TCP"
                AppLogger.info("HttpServerService", "  Job $jobId dispatched instantly via $path push", "NETWORK")
            }
        } catch (e: Exception) {
            AppLogger.warning("HttpServerService", "Dispatch attempt failed: ${e.message}", null, "NETWORK")
        }
    }

    /**
     * Runs on IO because both the registry write and the worker count read hit the database.
     */
    private suspend fun registerWorker(id: String, name: String, ip: String, items: List<String>) = withContext(Dispatchers.IO) {
        workerRegistry.registerWorker(id, name, ip, items)
        // This is sent after registering, so the new worker is already recorded.
        broadcastServerStatus(true)
    }

    /**
     * Returns, in this order, the next job for the device, its chat orders updated in the last day
     * and its resolved top-ups of the last day.
     */
    private suspend fun loadSyncUpdates(deviceId: String): Triple<JSONObject?, List<ChatOrderEntity>, List<TopUpStatusUpdate>> =
        withContext(Dispatchers.IO) {
            // Jobs are fetched without a guard, so a failure there propagates; each database query
            // below fails on its own to an empty list.
            Triple(
                jobQueueManager.nextJobFor(deviceId),
                try {
                    // Each branch fetches the database handle again, which is the same instance
                    // DatabaseProvider returns elsewhere.
                    val db = DatabaseProvider.get(applicationContext)
                    // 86,400,000 ms, so only updates from the last day are returned.
                    val oneDayMs = 24 * 60 * 60 * 1000L
                    val threshold = System.currentTimeMillis() - oneDayMs
                    // Orders updated after the threshold only. An order last changed 25 hours ago
                    // is not sent again.
                    db.chatOrderDao().getUpdatedOrdersForWorker(deviceId, threshold)
                } catch (e: Exception) {
                    AppLogger.warning("HttpServerService", "Error querying chat order updates: ${e.message}", null, "NETWORK")
                    emptyList()
                },
                try {
                    val db = DatabaseProvider.get(applicationContext)
                    val oneDayMs = 24 * 60 * 60 * 1000L
                    val threshold = System.currentTimeMillis() - oneDayMs
                    // Same query and window as loadResolvedTopUps. The poll gets a fresh list, the
                    // heartbeat the cached one.
                    db.parsedMessageDao().getResolvedTopUpsByWorker(deviceId, threshold)
                } catch (e: Exception) {
                    AppLogger.warning("HttpServerService", "Error querying top-up status updates: ${e.message}", null, "NETWORK")
                    emptyList()
                }
            )
        }

    /** The returned job goes back to PENDING for another worker. */
    private suspend fun setJobStatusForReturn(jobId: String, workerId: String) = withContext(Dispatchers.IO) {
        // A blank worker id is passed on as null.
        jobQueueManager.handleRejectedJob(jobId, "worker_no_offers", workerId.ifBlank { null })
    }

    /**
     * The trailing null is passed unchanged as the fourth argument of applyStatus.
     */
    private suspend fun postJobUpdate(id: String, status: String, result: JSONObject?) = withContext(Dispatchers.IO) {
        // The result may be null and is forwarded unchanged.
        jobQueueManager.applyStatus(id, status, result, null)
    }

    /**
     * Examples: since_phone="0712" with limit="50" runs the keyset query with 50. limit="abc"
     * without a cursor runs the paged query with 500. No parameters run the unlimited query.
     */
    private suspend fun queryUpdatedCustomers(cursor: String?, limitParam: String?, updatedSince: Long): List<CustomerEntity> {
        // A cursor takes precedence over a bare limit, and with neither every match is returned. Limits
        // default to 500 and clamp to 1..1000, so "5000" gives 1000.
        val useKeyset = cursor != null
        if (useKeyset) {
            // The !! is backed by the useKeyset check just above.
            return DatabaseProvider.get(this).customerDao().getUpdatedSinceKeyset(
                sinceTs = updatedSince, sincePhone = cursor!!,
                limit = (limitParam?.toIntOrNull() ?: 500).coerceIn(1, 1000))
        }
        if (limitParam != null) {
            return DatabaseProvider.get(this).customerDao().getUpdatedSincePaged(
                since = updatedSince,
                limit = (limitParam.toIntOrNull() ?: 500).coerceIn(1, 1000))
        }
        // No limit is applied, so the whole set of changes since the timestamp comes back in one
        // response.
        return DatabaseProvider.get(this).customerDao().getUpdatedSince(updatedSince)
    }

    private suspend fun resetDisconnectedWorkerJobs(workerId: String) {
        // pingWorker receives the job queue and returns how many of this worker's jobs it reset.
        val resetCount = workerRegistry.pingWorker(workerId, jobQueueManager)
        if (resetCount > 0) {
            AppLogger.info("HttpServerService", "  ✓ Reset $resetCount jobs for disconnected worker $workerId", "NETWORK")
        }
        // Applied even when no jobs were reset. The log line appears only when some were.
        broadcastServerStatus(true)
    }

    /**
     * The health endpoint gets its body from here.
     */
    private suspend fun buildWorkerStatusReport(): JSONObject {
        return JSONObject().apply {
            // status is always OK, and timestamp is epoch milliseconds when the report is built.
            put("status", "OK")
            put("timestamp", System.currentTimeMillis())
            // The count comes from the registry on every call, not from the heartbeat cache.
            put("active_workers", workerRegistry.countActiveWorkers())
        }
    }

    /**
     * Errors are logged but not rethrown, so a failed write never affects the heartbeat reply,
     * which has already been built.
     */
    private suspend fun updateWorkerHeartbeat(workerId: String, stats: JSONObject) {
        try {
            // A missing is_paused reports ONLINE.
            val status = if (stats.optBoolean("is_paused", false)) "PAUSED" else "ONLINE"
            // The raw stats object is handed on, so the registry decides which fields it stores.
            workerRegistry.updateHeartbeat(workerId, stats, status)
            AppLogger.debug("HttpServerService", "  ✓ Heartbeat DB update complete for $workerId, status=$status", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "  ✗ Heartbeat DB update failed for $workerId: ${e.message}", null, "NETWORK")
        }
    }

    /**
     * Marks the worker as ONLINE after a heartbeat.
     */
    private suspend fun heartbeatStatusUpdate(workerId: String) {
        // A failure is logged here and not rethrown, so the caller's heartbeat handling goes on
        // regardless.
        try {
            // Without stats, only the status is upserted.
            workerRegistry.upsertWorkerStatus(workerId, "ONLINE")
            AppLogger.debug("HttpServerService", "  ✓ Heartbeat status update complete for $workerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("HttpServerService", "  ✗ Heartbeat status update failed: ${e.message}", null, "NETWORK")
        }
    }

    /**
     * Loads the worker's resolved top-ups of the last 24 hours into the pending status updates.
     */
    private suspend fun loadResolvedTopUps(workerId: String) {
        // A handle to the shared map that handleHeartbeat reads from request threads;
        // ConcurrentHashMap makes the put below visible there.
        val statusUpdatesMap = pendingStatusUpdates
        try {
            val db = DatabaseProvider.get(this)
            // The window is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in Int without overflow.
            val twentyFourHoursAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
            // Same 24-hour window and query as the poll path in loadSyncUpdates.
            val resolved = db.parsedMessageDao().getResolvedTopUpsByWorker(workerId, twentyFourHoursAgo)
            // This replaces any earlier list for this worker. On failure, the old entry stays.
            statusUpdatesMap[workerId] = resolved
        } catch (e: Exception) { /* ignored */ }
    }

    /**
     * Cancels the queued job and marks the transaction with the given receipt as cancelled.
     */
    private suspend fun cancelTransactionJob(jobId: String?, receipt: String?, source: String) =
        jobQueueManager.cancelJob(jobId, receipt, source)

    /** Writes a reported result to the job and its payment; returns the payment's final status. */
    private suspend fun completeJobRecord(
        jobId: String, status: String, errorType: String?, errorMessage: String?, commission: Double,
        receipt: String?, workerId: String?, inferredOfferId: Long?
    ): String {
        // An error object is built only for FAILED with an error type. FAILED with error_type
        // TIMEOUT and no message becomes {"error_type":"TIMEOUT","message":"Worker job failed"},
        // and SUCCESS gives null.
        val error = if (status == "FAILED" && errorType != null) JSONObject().put("error_type", errorType).put("message", errorMessage ?: "Worker job failed") else null
        // The receipt sent by the worker is stored as the job's M-PESA receipt.
        val result = jobQueueManager.updateJobStatus(jobId = jobId, status = status, error = error, workerId = workerId, mpesaReceipt = receipt)
        AppLogger.debug("HttpServerService", "  Job $jobId recorded ($result, commission=$commission, offer=$inferredOfferId)", "NETWORK")
        // Without a receipt in the request, the stored job's receipt is used. If the job has none
        // either, the status is returned unchanged.
        val txReceipt = receipt ?: DatabaseProvider.get(this).jobQueueDao().getJobById(jobId)?.receipt
        // Example: a worker reports SUCCESS, but the payment with that receipt resolves to
        // AWAITING_TOPUP, so the worker gets AWAITING_TOPUP back.
        return txReceipt?.let { jobQueueManager.resolveJobStatus(it) } ?: status
    }

    /**
     * Deferred work after a job-complete report: chat order update, worker stats,
     * commission flag, customer record, originalWorkerId stamp and status push.
     */
    private suspend fun jobCompletionReport(jobId: String, status: String, reason: String?, receipt: String?, commission: Double, fallbackWorkerId: String?, matchedOfferId: Long?) {
        // Records the result on the job before markCompleted runs, so the follow-up work sees it.
        jobQueueManager.recordResultStatus(jobId, status, reason, receipt)
        // Original and final status are both the reported status here, and the keyword fields and
        // errorType are passed as null.
        jobQueueManager.markCompleted(
            jobId = jobId, commission = commission, matchedOfferId = matchedOfferId, keywordDiscoveredOfferId = null,
            keywordDiscoveredTemplate = null, receipt = receipt, updateResult = UpdateResult.WRITE_THROUGH,
            originalStatus = status, finalStatus = status, errorType = null, errorMessage = reason, workerId = fallbackWorkerId
        )
    }

    /**
     * There is no dispatcher switch here, so this runs on the caller's context.
     */
    private suspend fun loadActiveOffers(context: Context) =
        DatabaseProvider.get(context).offerDao().getActive()

    /** STATUS_UPDATE for the dashboards: running state and worker count. */
    private suspend fun broadcastServerStatus(isRunning: Boolean) = withContext(Dispatchers.Main) {
        // A stopped server reports zero workers without reading the registry.
        val count = if (isRunning) workerRegistry.countActiveWorkers() else 0
        // Dashboards read is_running and worker_count from this intent.
        val intent = Intent("com.quabevel.bingwanext.server.STATUS_UPDATE").apply {
            putExtra("is_running", isRunning)
            putExtra("worker_count", count)
            // Limiting delivery to this package keeps the broadcast within the app.
            setPackage(this@HttpServerService.packageName)
        }
        // Sent on the main dispatcher, as the withContext above requires.
        sendBroadcast(intent)
    }

    /**
     * Runs on every enqueue: in cloud mode, dispatch jobs to idle relay workers.
     * In LAN mode, push the job to an idle worker over TCP.
     */
    private suspend fun checkAndSwitchToCloudMode() {
        // Exceptions are dropped without logging, so a failing check never stops the periodic loop.
        try {
            // Check in cloud mode: dispatch jobs to relay worker immediately
            if (cloudMode) {
                // No cloud client means nothing to dispatch to; the pass ends quietly.
                val cloud = cloudClient ?: return
                // The dispatch result is ignored. Enqueues that find no idle worker wait for
                // polls.
                cloud.dispatchToIdleWorker()
            } else {
                // The Elvis return only covers a missing server; the idle-worker result itself is
                // discarded.
                tcpDispatchServer?.hasIdleWorker() ?: return
            }
        } catch (e: Exception) {
            // Never crash the check loop
        }
    }

    /**
     * Periodic coroutine that cleans up stale data:
     * - Dead worker job reassignment (heartbeat timeout)
     * - Stale jobs → PENDING
     * - Expired AWAITING_TOPUP transactions and UNMATCHED jobs
     * - Old RETRYING items (>24h)
     * - Expired chat sessions/orders
     * - Worker affinity cleanup for offline/deleted workers
     * - Retention purge (every hour)
     */
    private suspend fun jobCleanupCoroutine() {
        // One try covers every step, so an exception in any step skips the rest of this pass,
        // retention purge included, and is only logged.
        try {
            // Dead worker job reassignment using a 45s heartbeat threshold.
            val reassignedCount = jobQueueManager.reassignStaleWorkerJobs(
                thresholdMs = 45_000L
            )
            // A 45-second threshold matches the presence window in refreshHeartbeatCache.
            if (reassignedCount > 0) {
                AppLogger.info("HttpServerService", "⚡ Heartbeat cleanup: Reassigned $reassignedCount jobs from stale workers", "NETWORK")
                // Called only when at least one job was reassigned; a pass with nothing reassigned
                // leaves the running state untouched.
                broadcastServerStatus(true)
            }

            // Stale job cleanup: reset old jobs back to PENDING
            val stalePendingCount = jobQueueManager.resetStaleJobs(minutesThreshold = 3)
            // The periodic pass waits 3 minutes before resetting a job, longer than the 1-minute
            // threshold used once at startup.
            if (stalePendingCount > 0) {
                AppLogger.info("HttpServerService", "🧹 Stale job cleanup: Reset $stalePendingCount old jobs back to PENDING", "NETWORK")
            }

            // Expire unpaid orders using the configured timeout
            val cleanupTimeoutMs = AppSettings.getTopupExpiryMillis(this@HttpServerService)
            // now is read after the settings lookup, so the cutoff is relative to this moment.
            val now = System.currentTimeMillis()
            // AWAITING_TOPUP rows and UNMATCHED jobs share this one cutoff: anything older than now
            // minus the configured timeout expires.
            val cutoff = now - cleanupTimeoutMs
            val db = DatabaseProvider.get(this@HttpServerService)
            // Awaiting top-ups expire first, then UNMATCHED jobs, both with the same cutoff.
            val expiredAwaiting = db.parsedMessageDao().expireAwaitingTopUps(cutoff)
            // With a 2-hour timeout and now at 10:00, anything created before 08:00 expires.
            val expiredUnmatched = jobQueueManager.expireUnmatchedJobs(cutoff)
            if (expiredAwaiting > 0 || expiredUnmatched > 0) {
                AppLogger.info("HttpServerService", "⏰ Expired $expiredAwaiting AWAITING_TOPUP transactions, $expiredUnmatched UNMATCHED jobs", "NETWORK")
            }

            // Clean up old RETRYING items (older than 24 hours)
            val retryingCutoff = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
            // The cutoff above is 86,400,000 ms (24h), which still fits in Int before being subtracted
            // from the Long timestamp.
            val oldRetryingCount = jobQueueManager.expireStaleRetrying(retryingCutoff)
            if (oldRetryingCount > 0) {
                AppLogger.info("HttpServerService", "⏰ Cleaned up $oldRetryingCount stale RETRYING items (>24h old)", "NETWORK")
            }

            // Expire old chat sessions and orders
            val chatNow = System.currentTimeMillis()
            // Both expirations compare against the same timestamp, so sessions and orders expire
            // together.
            val expiredSessions = db.chatSessionDao().expireStaleSessions(chatNow)
            val expiredOrders = db.chatOrderDao().expireStaleOrders(chatNow)
            if (expiredSessions > 0 || expiredOrders > 0) {
                AppLogger.info("HttpServerService", "🛒 Expired $expiredSessions chat sessions, $expiredOrders chat orders", "NETWORK")
            }

            // Worker affinity cleanup: Release jobs from offline or deleted workers
            val offlineWorkerCutoff = System.currentTimeMillis() - 120000 // 2 minutes offline threshold
            // 120,000 ms is 2 minutes. Jobs aimed at a worker unseen for longer lose their target
            // and can go to any worker.
            val releasedFromOffline = db.jobQueueDao().clearTargetWorkerForOfflineWorkers(offlineWorkerCutoff)
            // Also clears targets that name workers no longer in the registry.
            val releasedFromDeleted = db.jobQueueDao().clearTargetWorkerForDeletedWorkers()
            if (releasedFromOffline > 0 || releasedFromDeleted > 0) {
                AppLogger.info("HttpServerService", "🎯 Worker Affinity Cleanup: Released $releasedFromOffline jobs from offline workers, $releasedFromDeleted jobs from deleted workers", "NETWORK")
            }

            // Read fresh here, separate from the timestamps used by the earlier steps.
            val nowMs = System.currentTimeMillis()
            // Only the retention purge is throttled; every step above runs on each pass. 3,600,000 ms
            // is one hour.
            if (nowMs - lastNetworkChangeMillis < 3_600_000L) return  // run max once per hour

            // Stamped before purging, so a purge that throws still waits a full hour before it is
            // tried again.
            lastNetworkChangeMillis = nowMs

            // Purge terminal jobs older than 48 hours
            val purged = jobQueueManager.purgeTerminalJobs(nowMs - 48 * 60 * 60 * 1000L)
            // 48 × 60 × 60 × 1000 is 172,800,000 ms, so terminal jobs older than two days are
            // removed at most once per hour.
            if (purged > 0) AppLogger.info("HttpServerService", "🗑️ Retention purge: removed $purged terminal jobs older than 48h", "NETWORK")
        } catch (e: Exception) {
            // A failure in any step is logged here, and the next pass 30 seconds later runs all
            // steps again.
            AppLogger.error("HttpServerService", "Error in job cleanup: ${e.message}", e, "NETWORK")
        }
    }
}
