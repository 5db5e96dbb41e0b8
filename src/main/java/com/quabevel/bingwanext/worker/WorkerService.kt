/*
 * Keeps a worker phone attached to one master and runs the jobs it gets, one at a time. start
 * picks cloud or LAN mode once per instance. In LAN mode, NSD discovery calls connect, which fixes
 * baseUrl, registers over HTTP, opens the TCP WorkerClient and starts pollLoop. Jobs from push,
 * poll or the cloud relay all enter onJob, which claims jobId and launches runJob. Each branch of
 * runJob either reports through jobCallback or frees the slot in readyForNext, which asks for the
 * next job. Reports that no route accepts go to PendingReportQueue, which is flushed when TCP
 * registration succeeds.
 */
package com.quabevel.bingwanext.worker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.autoreply.BalanceRepository
import app.autoreply.StatisticsRepository
import app.cloud.CloudWorkerClient
import app.cloud.DeviceInfoProvider
import app.diagnostics.AppLogger
import app.discovery.DiscoveredServer
import app.discovery.NsdDiscoveryManager
import app.discovery.PendingReportQueue
import app.network.ApiClient
import app.res.AppDrawables
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.worker.UssdJobWorker.JobResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The worker phone's foreground service: finds its master (LAN discovery) or joins the cloud relay,
 * takes jobs pushed over TCP (or polled over HTTP while the push link is down), runs each one on
 * this phone and reports the result, keeping reports the master could not take for later.
 */
class WorkerService : Service(), WorkerClient.Listener {

    companion object {
        const val ACTION_STOP = "com.quabevel.bingwanext.worker.STOP"
        const val ACTION_FORWARD_CHAT_SMS = "ACTION_FORWARD_CHAT_SMS"
        const val ACTION_REPORT_CLOUD_RESULT = "ACTION_REPORT_CLOUD_RESULT"
        private const val LOG_TAG = "WorkerService"
        /**
         * The wait between HTTP polls. The wait comes before each poll, so the first poll happens
         * 5 seconds after connect.
         */
        private const val POLL_INTERVAL_MS = 5_000L
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. onDestroy cancels
     * the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dao by lazy { DatabaseProvider.get(this).parsedMessageDao() }
    private val statisticsRepository by lazy { StatisticsRepository(this) }
    private val apiClient by lazy { ApiClient(this) }
    private val workerId by lazy { DeviceInfoProvider.getAndroidId(this) }
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    private var discovery: NsdDiscoveryManager? = null
    private var workerClient: WorkerClient? = null
    private var cloudClient: CloudWorkerClient? = null
    private var pollJob: Job? = null
    /**
     * This is set once in start and never reset, so a repeated start command does not begin
     * discovery or the cloud client a second time.
     */
    private var started = false
    /**
     * This is true only while the TCP link is registered. pollLoop and updateJobStatus read it to
     * choose between push and HTTP.
     */
    @Volatile private var registered = false
    /** The job now running on this phone. */
    @Volatile private var jobId: String? = null
    /** The master's HTTP address, "http://<ip>:<port>". */
    @Volatile var baseUrl: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Android calls this for each start intent, so the same service instance handles every action
     * below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Returning START_NOT_STICKY here keeps Android from recreating the service after an
            // explicit stop.
            stopSelf()
            return START_NOT_STICKY
        }
        // This runs before the action is dispatched, so a forward or report intent that starts the
        // service also brings up its connections.
        start()
        when (intent?.action) {
            ACTION_FORWARD_CHAT_SMS -> serviceScope.launch { forwardChatSms(intent) }
            ACTION_REPORT_CLOUD_RESULT -> serviceScope.launch {
                // A report without a job_id is dropped, and a missing status counts as SUCCESS. In
                // LAN mode cloudClient is null, so nothing is sent.
                cloudClient?.sendJobResult(
                    intent.getStringExtra("job_id") ?: return@launch, intent.getStringExtra("status") ?: "SUCCESS",
                    receiptId = intent.getStringExtra("receipt")
                )
            }
        }
        // START_STICKY asks Android to recreate the service after it is killed, and start then
        // runs again.
        return START_STICKY
    }

    override fun onDestroy() {
        AppLogger.info(LOG_TAG, "Worker service stopping", "NETWORK")
        discovery?.stopDiscovery()
        workerClient?.stop()
        cloudClient?.stop()
        // The worker tells the master it is leaving only if a master was found, and it ignores the
        // answer.
        if (baseUrl.isNotEmpty()) apiClient.disconnectWorker(baseUrl, workerId) { _, _ -> }
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun start() {
        // The notification is posted on every start command. Only the setup below it is guarded by
        // started.
        startForegroundNotification()
        if (started) return
        started = true
        // The Android id is stored under worker_prefs so other parts of the app can read it
        // without this service.
        getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).edit().putString("worker_id", workerId).apply()
        // A missing setting reads as "offline", which takes the LAN path below.
        val cloud = getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("fleet_connection_mode", "offline") == "cloud"
        if (cloud) {
            // Cloud mode needs a signed-in user: the fleet is the user's account
            val uid = DeviceInfoProvider.getCurrentUid() ?: return AppLogger.error(LOG_TAG, "Cloud mode needs a signed-in user", null, "NETWORK")
            // Held before it starts: its first "registered" asks this service for work
            cloudClient = CloudWorkerClient(this, workerId, deviceName, this)
            // The fleet id is an HMAC of the uid, so every phone signed in with the same user
            // joins the same relay fleet.
            cloudClient?.start(uid, DeviceInfoProvider.hmacFleetId(uid))
            // Cloud mode returns here, so neither discovery nor HTTP polling runs, and baseUrl
            // stays empty.
            return
        }
        // LAN: the master of this agent's fleet is the one announcing the same contact id
        val contactId = DeviceInfoProvider.getAgentContactId(this)
        discovery = NsdDiscoveryManager(this).also { manager ->
            manager.startDiscovery(
                onServerFound = { server -> if (server.email == contactId && baseUrl.isEmpty()) connect(server) },
                onServerLost = { AppLogger.warning(LOG_TAG, "Server lost: $it", null, "NETWORK") },
                onDiscoveryStarted = {},
                onDiscoveryFailed = { AppLogger.warning(LOG_TAG, "Discovery failed: $it", null, "NETWORK") }
            )
        }
    }

    /**
     * Discovery may report several servers from its own threads. Synchronizing here with the check
     * below lets only the first one set baseUrl.
     */
    @Synchronized
    private fun connect(server: DiscoveredServer) {
        if (baseUrl.isNotEmpty()) return
        baseUrl = "http://${server.host}:${server.port}"
        getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).edit().putString("last_server_ip", server.host).apply()
        AppLogger.info(LOG_TAG, "Master found: ${server.name} at $baseUrl", "NETWORK")
        apiClient.registerDevice(baseUrl, workerId, deviceName) { ok, response ->
            AppLogger.info(LOG_TAG, "HTTP registration: $ok $response", "NETWORK")
        }
        // The TCP client is kept in a field so job handling and reporting can use it. Its Listener
        // callbacks come back to this service.
        workerClient = WorkerClient(this, workerId, deviceName, this).also { it.start(server.host) }
        // Polling starts with the push link. pollLoop itself skips its turns while TCP is
        // registered.
        pollJob = serviceScope.launch { pollLoop() }
    }

    /** While the push link is down, jobs are polled over HTTP. */
    private suspend fun pollLoop() {
        // The loop runs until onDestroy cancels serviceScope.
        while (serviceScope.isActive) {
            delay(POLL_INTERVAL_MS)
            // The worker polls only when the push link is down and no job is running. Otherwise it
            // waits for the next interval.
            if (registered || jobId != null) continue
            apiClient.pollJobs(baseUrl, workerId) { ok, response ->
                if (!ok || response == null) return@pollJobs
                // A response that is not valid JSON throws inside this callback. Nothing here
                // catches it.
                val json = JSONObject(response)
                json.optJSONArray("chat_order_updates")?.let { onChatOrderUpdates(it) }
                json.optJSONArray("tx_status_updates")?.let { onTxStatusUpdates(it) }
                // The job is wrapped as {"job": ...} so onJob unwraps it the same way it unwraps a
                // pushed job.
                if (json.optBoolean("has_job")) onJob(JSONObject().put("job", json.getJSONObject("job")))
            }
        }
    }

    // ==================== WorkerClient.Listener ====================

    override fun onRegistered() {
        // Setting this first pauses HTTP polling from the next loop turn onward.
        registered = true
        AppLogger.info(LOG_TAG, "Registered with master over TCP", "NETWORK")
        serviceScope.launch {
            workerClient?.sendHeartbeat(buildStats(null))
            // Reports that could not be sent earlier are retried against the current baseUrl as
            // soon as the push link is up.
            PendingReportQueue(applicationContext).flush(baseUrl, workerId)
        }
    }

    override fun onDisconnected() {
        // Clearing this lets pollLoop resume HTTP polling and makes updateJobStatus stop using
        // TCP.
        registered = false
        AppLogger.warning(LOG_TAG, "Push link to master lost", null, "NETWORK")
    }

    /** The cloud client leaves asking for work to its listener: registered or reconnected, an idle phone asks. */
    override fun onReadyAllowedChanged(allowed: Boolean) {
        AppLogger.info(LOG_TAG, "Ready allowed: $allowed", "NETWORK")
        // A phone that is already running a job does not ask. readyForNext asks once that job
        // ends.
        if (allowed && jobId == null) cloudClient?.requestReady()
    }

    override fun onPong(offersUpdatedAt: Long, customersUpdatedAt: Long) {
        AppLogger.debug(LOG_TAG, "Master offers at $offersUpdatedAt, customers at $customersUpdatedAt", "NETWORK")
    }

    override fun onShopSettingsUpdated(version: Long) {
        AppLogger.info(LOG_TAG, "Shop settings updated to v$version", "NETWORK")
    }

    override fun onAck(jobId: String, finalStatus: String, receipt: String) {
        // A corrected ACK: the master settled another final status for the receipt
        if (receipt.isNotBlank() && finalStatus.isNotBlank()) serviceScope.launch { updateLocalTransaction(receipt, finalStatus) }
    }

    override fun onChatOrderUpdates(updates: JSONArray) {
        serviceScope.launch {
            val chatOrderDao = DatabaseProvider.get(applicationContext).chatOrderDao()
            for (i in 0 until updates.length()) {
                val u = updates.getJSONObject(i)
                // A missing or blank string becomes null, and a missing paid_at or fulfilled_at
                // becomes 0 through optLong.
                chatOrderDao.syncFromServer(u.getLong("id"), u.getString("status"), u.optString("mpesa_receipt").ifBlank { null },
                    u.optLong("paid_at"), u.optLong("fulfilled_at"), u.optString("error_message").ifBlank { null }, u.optString("job_id").ifBlank { null })
            }
        }
    }

    override fun onTxStatusUpdates(updates: JSONArray) {
        serviceScope.launch {
            for (i in 0 until updates.length()) {
                val u = updates.getJSONObject(i)
                // A missing receipt, status or offer_name arrives as an empty string, because
                // optString returns "" for absent keys.
                ParsedMessageUpdater.updateReceiptStatus(dao, u.optString("receipt"), u.optString("status"), u.optString("offer_name"))
            }
        }
    }

    override fun onJob(job: JSONObject) {
        // This accepts both a wrapped {"job": {...}} message and a bare job object.
        val data = job.optJSONObject("job") ?: job
        val id = data.optString("job_id")
        // Another job is turned down only while a different job id holds the slot. The rejection
        // is sent on whichever clients exist.
        if (jobId != null && jobId != id) {
            // One job at a time: the master holds this one until the next READY
            workerClient?.sendStatus(id, "REJECTED", JSONObject().put("reason", "worker_busy"))
            cloudClient?.sendStatus(id, "REJECTED", JSONObject().put("reason", "worker_busy"))
            return
        }
        // The slot is claimed before the job starts, so a job that arrives meanwhile is rejected
        // by the check above.
        jobId = id
        // Any pending READY request is withdrawn on both links, since this phone now has work.
        workerClient?.cancelReadyRequest()
        cloudClient?.clearReadyRequest()
        serviceScope.launch { runJob(data) }
    }

    // ==================== Running a job ====================

    private suspend fun runJob(job: JSONObject) {
        val id = job.optString("job_id")
        val receipt = job.optString("receipt")
        AppLogger.info(LOG_TAG, "Running ${job.optString("job_type", "USSD")} job $id", "JOB")
        // A job without job_type runs as USSD through the else branch.
        when (job.optString("job_type", "USSD")) {
            "SMS" -> {
                val message = job.optString("raw_message")
                // failure stays null when the send does not throw. It then doubles as the success
                // flag and the result message.
                val failure = try {
                    // The text is split into SMS-sized parts and sent through the shop's
                    // SmsManager to the job's msisdn.
                    UssdJobWorker(this, id).resolveShopSmsManager(this).sendMultipartTextMessage(job.optString("msisdn"), null,
                        android.telephony.SmsManager.getDefault().divideMessage(message), null, null)
                    null
                } catch (e: Exception) {
                    "SMS not sent: ${e.message}"
                }
                // On success the message is "SMS sent" and the sent text is the final response. On
                // failure the error text fills both.
                finishJob(id, JobResult(failure == null, failure ?: "SMS sent", null, failure ?: message), receipt, null)
            }
            "INTERNAL_CMD_REFRESH_BALANCE" -> {
                // Any exception from the balance refresh becomes null, which is reported as
                // "Balance check failed".
                val balance = try { BalanceRepository(this).refreshBalance() } catch (e: Exception) { null }
                // The heartbeat goes over TCP only, and it carries the fresh balance when there is
                // one.
                workerClient?.sendHeartbeat(buildStats(balance))
                finishJob(id, JobResult(balance != null, balance ?: "Balance check failed", null, balance), receipt, null)
            }
            else -> {
                // A job runs without this check when it has no receipt or no master URL.
                // checkReceipt returns false only when the master answers safe_to_execute=false.
                if (receipt.isNotEmpty() && !checkReceipt(receipt)) {
                    // The master already holds a success for this receipt: nothing is dialled again
                    finishJob(id, JobResult(true, "Already completed on the master", null, null), receipt, null)
                    return
                }
                // A missing, zero or negative offer_id becomes null. That skips airtime recording
                // and sends no matched offer.
                val offerId = job.optLong("offer_id").takeIf { it > 0 }
                UssdJobWorker(this, id).processJob(job) { success, message, errorType, shouldRetry ->
                    AppLogger.info(LOG_TAG, "Job $id: success=$success $errorType $message (retryable=$shouldRetry)", "JOB")
                    // The first two branches free the slot without a completion report. All other
                    // outcomes go through finishJob.
                    when (errorType) {
                        // The original run of this receipt reports for it
                        "DUPLICATE_INFLIGHT" -> serviceScope.launch { readyForNext() }
                        "TIMEOUT_AFTER_CONFIRM" -> {
                            // The job is reported as CONFIRMING_RECEIPT instead of completed, and
                            // the report is queued if no route takes it.
                            reportConfirmingTimeout(id, JobResult(success, message, errorType, message), receipt)
                            // The pending confirmation is keyed by the hash of the job id string.
                            // The job's own master URL is saved with it, or null in cloud mode.
                            app.discovery.SmsConfirmationStore.savePending(this@WorkerService, id.hashCode().toLong(), job.optString("msisdn"), id, baseUrl.ifEmpty { null })
                            serviceScope.launch { readyForNext() }
                        }
                        else -> {
                            // The template is cut out of the message. For example, "x
                            // discovered=ABC|y" gives "ABC". Without "discovered=", the text up to
                            // the first "|" is used.
                            if (errorType == "KEYWORD_RECOVERY") reportTemplateToServer(offerId, message.substringAfter("discovered=").substringBefore("|"), "")
                            serviceScope.launch { finishJob(id, JobResult(success, message, errorType, message), receipt, offerId) }
                        }
                    }
                }
            }
        }
    }

    /**
     * The steps run in this order: airtime usage is recorded only for a successful job with an
     * offer, then the result is reported, then the slot is freed.
     */
    private suspend fun finishJob(id: String, result: JobResult, receipt: String, offerId: Long?) {
        if (result.success && offerId != null) {
            DatabaseProvider.get(this).offerDao().getById(offerId)?.let { offer ->
                recordAirtimeUsage(ParsedMessageEntity(receipt = receipt, amountCents = offer.priceCents, msisdn = null, raw = ""), (if (offer.safPriceCents > 0) offer.safPriceCents else offer.priceCents) / 100.0)
            }
        }
        // Every finished job is reported with commission 0.0. The call only launches the report,
        // so it returns before the master answers.
        reportCompletionToServer(id, result, receipt, 0.0, offerId)
        // The next job is requested without waiting for the report above to be acknowledged.
        readyForNext()
    }

    private fun readyForNext() {
        jobId = null
        workerClient?.requestReady()
        cloudClient?.requestReady()
    }

    /** Asks the master whether the receipt may be executed; defaults to true when the field is absent. */
    private fun checkReceipt(receipt: String): Boolean {
        // Without a master URL (cloud mode, or before connect) every receipt counts as safe to
        // run.
        if (baseUrl.isEmpty()) return true
        // The receipt is URL-encoded, so characters such as spaces or "&" cannot break the query
        // string.
        val url = "${this.baseUrl}/api/jobs/check-receipt?receipt=" + URLEncoder.encode(receipt, "UTF-8")
        val conn = URL(url).openConnection() as HttpURLConnection
        // The connect and read timeouts of 3 seconds each cap how long a job waits on this check.
        conn.connectTimeout = 3_000
        conn.readTimeout = 3_000
        try {
            val body = conn.inputStream.bufferedReader().readText()
            return JSONObject(body).optBoolean("safe_to_execute", true)
        } catch (e: Exception) {
            // A timeout, an HTTP error or a bad body all count as safe, so an unreachable master
            // never blocks a job.
            return true
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun buildStats(balance: String?): JSONObject {
        // A null receiver returns the current sticky battery intent without registering anything.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return JSONObject().apply {
            put("battery_level", battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1)
            // EXTRA_PLUGGED is 0 when the phone runs on battery, so any other value counts as
            // charging.
            put("is_charging", (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0)
            balance?.let { put("last_known_balance", it) }
            // first() takes the current value of the pause setting and stops collecting.
            put("is_paused", AppSettings(applicationContext).processingPaused.first())
            put("has_active_offers", DatabaseProvider.get(applicationContext).offerDao().getActive().isNotEmpty())
        }
    }

    /** A customer's chat SMS goes to the master, which answers through an SMS job for this phone. */
    private suspend fun forwardChatSms(intent: Intent) {
        val payload = JSONObject(intent.getStringExtra("payload") ?: return)
        // In cloud mode the relay takes the chat SMS, and the HTTP path below is skipped.
        cloudClient?.let { AppLogger.info(LOG_TAG, "Chat SMS answered: ${it.forwardChatSms(payload)}", "NETWORK"); return }
        if (baseUrl.isEmpty()) return AppLogger.warning(LOG_TAG, "No master to forward the chat SMS to", null, "NETWORK")
        val ids = payload.optJSONArray("chat_visible_offer_ids")
        // When chat_visible_offer_ids is absent the list has length 0, so ids is never
        // dereferenced. The other options fall back to the defaults shown.
        apiClient.sendIncomingChat(baseUrl, payload.getString("sender"), payload.getString("body"), workerId,
            List(ids?.length() ?: 0) { ids!!.getLong(it) }, payload.optString("payment_option"), payload.optInt("order_expiry_minutes", 30),
            payload.optBoolean("direct_order_enabled", true), payload.optBoolean("menu_keyword_enabled", true), payload.optString("support_contact")
        ) { ok, response -> AppLogger.info(LOG_TAG, "Chat SMS forwarded: $ok $response", "NETWORK") }
    }

    private fun startForegroundNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel("QuabevelWorkerChannel", "Quabevel Worker Channel", NotificationManager.IMPORTANCE_DEFAULT))
            }
            val notification = NotificationCompat.Builder(this, "QuabevelWorkerChannel")
                .setContentTitle("Quabevel Worker Running")
                .setContentText("Processing jobs for the master phone")
                .setSmallIcon(AppDrawables.notificationIcon)
                .build()
            // On API 34 and up, startForeground is called with a foreground service type argument.
            // Older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 34) startForeground(1002, notification, 1073741824) else startForeground(1002, notification)
        } catch (e: Exception) {
            // A failure is only logged, and start goes on to set up the connections anyway.
            AppLogger.warning(LOG_TAG, "startForeground failed: ${e.message}", null, "NETWORK")
        }
    }

    /** Where reports go: the cloud relay, the TCP link, else the master's HTTP API. */
    private val jobCallback = object {
        fun reportJobCompleted(
            jobId: String, success: Boolean, finalResponse: String?, errorType: String?, commission: Double,
            receipt: String, matchedOfferId: Long?, callback: (Boolean, String?) -> Unit
        ) {
            // The failure text is taken from finalResponse, so a successful job sends a null error
            // message.
            val status = if (success) "SUCCESS" else "FAILED"
            val errorMessage = if (success) null else finalResponse
            serviceScope.launch {
                // The cloud relay is tried first. When it is absent or returns null, the TCP
                // client is tried.
                val finalStatus = cloudClient?.sendJobResult(jobId, status, errorType, errorMessage, commission, receipt.ifBlank { null },
                    matchedOfferId = matchedOfferId, ussdResponse = finalResponse)
                    ?: workerClient?.sendResult(jobId, status, errorType, errorMessage, commission, receipt.ifBlank { null }, matchedOfferId = matchedOfferId)
                when {
                    // A final status from either link is handed on as {"final_status": ...}, which
                    // reportCompletionToServer parses.
                    finalStatus != null -> callback(true, JSONObject().put("final_status", finalStatus).toString())
                    // Cloud mode and a missing master both end as a failure here, with no HTTP
                    // fallback. The caller then queues the report.
                    cloudClient != null || baseUrl.isEmpty() -> callback(false, "Master not reachable")
                    else -> apiClient.completeJob(baseUrl, jobId, status, errorType, errorMessage, commission, receipt.ifBlank { null },
                        matchedOfferId = matchedOfferId, workerId = workerId, callback = callback)
                }
            }
        }

        // The timeout is reported as status CONFIRMING_RECEIPT, with the receipt and the USSD text
        // in the payload.
        fun reportJobConfirmingTimeout(jobId: String, receipt: String, finalResponse: String?, callback: (Boolean, String?) -> Unit) =
            updateJobStatus(jobId, "CONFIRMING_RECEIPT", JSONObject().put("error_type", "TIMEOUT_AFTER_CONFIRM")
                .put("receipt", receipt).put("message", finalResponse), callback)

        fun reportServerOfferTemplate(offerId: Long?, template: String, accountType: String, callback: (Boolean, String?) -> Unit) {
            // In cloud mode success is reported even when offerId is null and nothing is sent.
            cloudClient?.let { client -> offerId?.let { client.discoverTemplate(it, template) }; return callback(true, null) }
            if (offerId == null || baseUrl.isEmpty()) return callback(false, "No offer or master for $accountType")
            apiClient.updateOfferTemplate(baseUrl, offerId, template, callback)
        }

        fun updateJobStatus(jobId: String, status: String, payload: JSONObject, callback: (Boolean, String?) -> Unit) {
            // The cloud relay counts as delivered as soon as sendStatus is called.
            cloudClient?.let { it.sendStatus(jobId, status, payload); return callback(true, null) }
            // The TCP link is used only while registered. Otherwise the status goes over HTTP.
            workerClient?.takeIf { registered }?.let { it.sendStatus(jobId, status, payload); return callback(true, null) }
            if (baseUrl.isEmpty()) return callback(false, "Master not reachable")
            apiClient.updateJob(baseUrl, jobId, status, payload, callback)
        }
    }

    /**
     * Runs in serviceScope, so the caller does not wait. A failed write is only logged and is
     * never retried.
     */
    private val recordAirtimeUsage: (ParsedMessageEntity, Double) -> Unit = { entity, safPrice ->
        serviceScope.launch {
            try {
                // Airtime usage is recorded with the safPrice amount
                statisticsRepository.recordAirtimeUsage(safPrice)
                AppLogger.info(
                    LOG_TAG,
                    "✓ Recorded airtime usage: KES $safPrice (safPrice) for transaction ${entity.id}",
                    category = "JOB"
                )
            } catch (e: Exception) {
                AppLogger.error(
                    LOG_TAG,
                    "Failed to record airtime usage: ${e.message}",
                    e,
                    category = "JOB"
                )
            }
        }
    }

    /**
     * Update local transaction to match server's final status.
     */
    private val updateLocalTransaction: (String, String) -> Unit = { receipt, finalStatus ->
        runBlocking {
            // runBlocking holds the calling thread until the lookup and update finish. If no local
            // row has this receipt, nothing is updated and no retry is cancelled.
            val entity = dao.getByReceipt(receipt)
            if (entity != null) {
                // The status is changed for the row that matched the receipt.
                dao.updateStatus(entity.id, finalStatus)
                AppLogger.info(LOG_TAG, "✓ Local transaction ${entity.id} updated to $finalStatus", category = "JOB")
                // Cancel any pending retry for this transaction since server has settled the final status
                RetryTransactionWorker.cancelRetry(applicationContext, entity.id)
                AppLogger.info(LOG_TAG, "✓ Cancelled any pending retry for transaction ${entity.id} (server handled)", category = "JOB")
            }
        }
    }

    /**
     * Pass the locally stored status of an already handled transaction to the callback
     */
    private suspend fun notifyAlreadyHandled(
        onResult: (Boolean, String, String, Boolean) -> Unit,
        success: Boolean,
        entity: ParsedMessageEntity,
        reference: String,
        flag: Boolean
    ) {
        // The callback always runs on the main thread, with the locally stored status in its
        // message.
        withContext(Dispatchers.Main) {
            onResult(success, "Already ${entity.status} locally", reference, flag)
        }
    }

    /**
     * Report job completion to Server
     */
    private fun reportCompletionToServer(
        jobId: String,
        jobResult: JobResult,
        receipt: String,
        commission: Double,
        matchedOfferId: Long?
    ) {
        // Both a successful send and a failed one are handled in the callback below. A failure
        // puts the report in the queue.
        jobCallback.reportJobCompleted(
            jobId = jobId,
            success = jobResult.success,
            finalResponse = jobResult.finalResponse ?: jobResult.message,
            errorType = jobResult.errorType,
            commission = commission,
            receipt = receipt,
            matchedOfferId = matchedOfferId
        ) { success, response ->
            if (success) {
                AppLogger.info(LOG_TAG, "✓ FINAL job completion reported to Server", category = "JOB")
                // Parse final status from server response
                try {
                    // A null response is parsed as an empty object, so it has no final_status and
                    // the local transaction stays unchanged.
                    val jsonResponse = JSONObject(response ?: "{}")
                    // The null fallback makes a missing final_status key skip the status sync
                    // entirely.
                    val finalStatus = jsonResponse.optString("final_status", null)
                    // A status outside this set is written to the local row. For example,
                    // {"final_status":"SUCCESS"} changes nothing, while an unlisted value is
                    // applied by receipt.
                    if (finalStatus != null) {
                        // Statuses in this set leave the local transaction unchanged
                        val validFinalStatuses = setOf("FAILED", "SUCCESS", "PENDING", "RETRYING", "PROCESSING")
                        if (finalStatus !in validFinalStatuses) {
                            AppLogger.info(LOG_TAG, "📝 Server changed status to: $finalStatus — updating local transaction", category = "JOB")
                            updateLocalTransaction(receipt, finalStatus)
                        } else if (finalStatus == "PENDING") {
                            // Explicitly handle PENDING: log warning, do NOT update local transaction
                            AppLogger.warning(LOG_TAG, "⚠️ Server returned PENDING — ignoring to prevent worker re-processing", category = "JOB")
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.warning(LOG_TAG, "Failed to parse server response for status sync: ${e.message}", category = "JOB")
                }
            } else {
                // In cloud mode baseUrl is empty, so the queued entry carries an empty URL.
                AppLogger.warning(LOG_TAG, "⚠️ Failed to report job completion: $response - QUEUING FOR RETRY", category = "JOB")
                
                // Queue the report for later retry
                val payload = JSONObject().apply {
                    // The payload carries SUCCESS/FAILED, while the queue entry below uses
                    // COMPLETED/FAILED as its status.
                    put("status", if (jobResult.success) "SUCCESS" else "FAILED")
                    put("message", jobResult.finalResponse ?: jobResult.message)
                    // A null error type is stored as an empty string, so the key is always present
                    // in the queued payload.
                    put("error_type", jobResult.errorType ?: "")
                    put("commission", commission)
                    put("receipt", receipt)
                    // When there is no matched offer, the key is left out rather than written as
                    // null.
                    matchedOfferId?.let { put("matched_offer_id", it) }
                }
                
                val queue = PendingReportQueue(applicationContext)
                // The entry is flushed by onRegistered with the current baseUrl and workerId.
                queue.enqueue(
                    jobId = jobId,
                    status = if (jobResult.success) "COMPLETED" else "FAILED",
                    payload = payload,
                    baseUrl = baseUrl
                )
            }
        }
    }

    /**
     * Report timeout after confirm to Server
     */
    private fun reportConfirmingTimeout(
        jobId: String,
        jobResult: JobResult,
        receipt: String
    ) {
        // A successful send is not logged. Only a failure leaves a trace, as the queued entry
        // below.
        jobCallback.reportJobConfirmingTimeout(
            jobId = jobId,
            receipt = receipt,
            finalResponse = jobResult.finalResponse ?: jobResult.message
        ) { success, response ->
            if (!success) {
                // Queue the CONFIRMING timeout report for retry
                val payload = JSONObject().apply {
                    put("status", "CONFIRMING")
                    put("error_type", "TIMEOUT_AFTER_CONFIRM")
                    // The queued payload uses jobResult.message even when a finalResponse exists.
                    put("message", jobResult.message)
                    put("receipt", receipt)
                }
                val queue = PendingReportQueue(applicationContext)
                // The entry is queued with status CONFIRMING, while the live report used
                // CONFIRMING_RECEIPT.
                queue.enqueue(
                    jobId = jobId,
                    status = "CONFIRMING",
                    payload = payload,
                    baseUrl = baseUrl
                )
            }
        }
    }

    /**
     * Report server-side offer template update
     */
    private fun reportTemplateToServer(
        matchedOfferId: Long?,
        shortcode: String,
        extractedAccountType: String
    ) {
        // A failed template sync is only logged and is not queued.
        jobCallback.reportServerOfferTemplate(matchedOfferId, shortcode, extractedAccountType) { success, response ->
            if (success) {
                AppLogger.info(LOG_TAG, "Server updated offer $matchedOfferId template", category = "JOB")
            } else {
                AppLogger.warning(LOG_TAG, "Failed to sync template to server — will retry on final report", category = "JOB")
            }
        }
    }

    /**
     * Report RETRYING status
     */
    private fun reportRetryingStatus(
        jobId: String,
        jobResult: JobResult,
        receipt: String,
        simSlot: Int
    ) {
        // The same payload supplies the message and error type for the report and is queued as it
        // is if the report fails.
        val retryPayload = JSONObject().apply {
            put("status", "RETRYING")
            put("message", "Primary SIM failed, retrying on secondary SIM: ${jobResult.message}")
            // Defaults to PRIMARY_SIM_FAILED when the failed attempt gave no error type.
            put("error_type", jobResult.errorType ?: "PRIMARY_SIM_FAILED")
            put("retry_reason", "DUAL_SIM_FAILOVER")
            // The slot number is passed in by the caller and only copied into the payload.
            put("sim_slot", simSlot)
        }
        
        // RETRYING goes through the completion endpoint as a failure with zero commission and no
        // matched offer.
        jobCallback.reportJobCompleted(
            jobId = jobId,
            success = false,  // Mark as failed since primary SIM failed
            finalResponse = retryPayload.optString("message"),
            errorType = retryPayload.optString("error_type"),
            commission = 0.0,
            receipt = receipt,
            matchedOfferId = null
        ) { success, response ->
            if (!success) {
                val queue = PendingReportQueue(applicationContext)
                queue.enqueue(
                    jobId = jobId,
                    status = "RETRYING",
                    payload = retryPayload,
                    baseUrl = baseUrl
                )
            }
        }
    }

    /**
     * Update the RETRYING status on the server, queuing it for retry on failure
     */
    private fun reportRetryingStatusUpdate(jobId: String, retryPayload: JSONObject) {
        // This uses the status route, so over TCP or the cloud relay it is delivered with
        // sendStatus rather than as a completion.
        jobCallback.updateJobStatus(jobId, "RETRYING", retryPayload) { success, response ->
            if (!success) {
                // On failure the same payload is queued under status RETRYING, as in
                // reportRetryingStatus.
                AppLogger.warning(LOG_TAG, "⚠️ Failed to update RETRYING status: $response - QUEUING FOR RETRY", category = "JOB")
                val queue = PendingReportQueue(applicationContext)
                queue.enqueue(
                    jobId = jobId,
                    status = "RETRYING",
                    payload = retryPayload,
                    baseUrl = baseUrl
                )
            }
        }
    }
}
