package com.quabevel.bingwanext.server

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.autoreply.SubscriptionRepository
import app.network.ApiClient
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.worker.WorkerClient
import kotlinx.coroutines.runBlocking
import nearby.NearbyManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The master's queue as its workers reach it: the dispatch gates, worker liveness and the API's results. */
@RunWith(RobolectricTestRunner::class)
class JobQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter rather than a stored value, so every access asks DatabaseProvider again instead of
     * keeping one reference.
     */
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    private val api = ApiClient(context)
    /**
     * The master listens in this same process, so the worker-side client reaches it on loopback at
     * the service's PORT.
     */
    private val base = "http://127.0.0.1:${HttpServerService.PORT}"
    /**
     * Builds a new JobQueueManager over the current database on each access.
     */
    private val queue get() = JobQueueManager(db, context)
    /**
     * Assigned in setUp and destroyed in tearDown; the nearby test also reaches the running
     * service through get().
     */
    private lateinit var master: ServiceController<HttpServerService>

    @Before
    fun setUp() = runBlocking<Unit> {
        // The shop holds an active subscription, as the app records one.
        val now = System.currentTimeMillis()
        // Starts one DAY back and ends 30 DAYs ahead, so the subscription is current whenever a
        // test checks it.
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - DAY, endDate = now + 30 * DAY, lastValidatedAt = now))
        // Presence announcements go to this machine
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("discovery_broadcast_address", "127.0.0.1").commit()
        // The ACTION_START intent is both the service's intent and its first command, delivered
        // with flags 0 and startId 1.
        master = Robolectric.buildService(HttpServerService::class.java, Intent(HttpServerService.ACTION_START)).create().startCommand(0, 1)
    }

    @After
    fun tearDown() {
        // The service goes down before the database it uses is closed below.
        master.destroy()
        // DatabaseProvider keeps its Room instance in a private field named instance; reflection
        // closes it and sets it to null, so no closed instance stays in the singleton.
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    /** One call of the worker's HTTP client, waited for. */
    private fun http(call: ((Boolean, String?) -> Unit) -> Unit): JSONObject {
        // Bridges the client's (ok, body) callback. A failed call completes the future with null,
        // which the elvis turns into an error. A callback that never fires ends in a
        // TimeoutException after 10 seconds.
        val result = CompletableFuture<String?>()
        call { ok, body -> result.complete(if (ok) body else null) }
        return JSONObject(result.get(10, TimeUnit.SECONDS) ?: error("request failed"))
    }

    /**
     * The probe returns null until its condition holds; the first non-null value ends the wait and
     * is returned, within a 20,000 ms bound.
     */
    private fun <T> waitUntil(what: String, probe: () -> T?): T = com.quabevel.bingwanext.ui.waitUntil(what, 20_000, probe)

    private fun register(workerId: String) {
        // Only the reply is awaited here; the worker row is then polled for until the master has
        // stored it.
        http { api.registerDevice(base, workerId, "Pixel 7", it) }
        waitUntil("$workerId registered") { runBlocking { db.workerDao().getWorkerById(workerId) } }
    }

    /**
     * Every job looked up was created by the test itself, so a missing row fails here with a
     * NullPointerException.
     */
    private fun job(id: String) = runBlocking { db.jobQueueDao().getJobById(id)!! }

    private fun poll(workerId: String) = http { api.pollJobs(base, workerId, it) }

    @Test
    fun pollingPassesNoDispatchGateThatPushingHonours() = runBlocking<Unit> {
        register("w1")
        val jobId = queue.enqueueJob(ussdCode = "*544*1*0712345678*1#", receipt = "TJK1GT0001", msisdn = "254712345678", amountKes = 99)

        // With processing paused, the poll reports has_job false although a PENDING job waits.
        AppSettings(context).setProcessingPaused(true)
        assertFalse(poll("w1").getBoolean("has_job"))
        AppSettings(context).setProcessingPaused(false)

        // Once every active subscription is expired, polling again gives nothing.
        SubscriptionRepository(db.subscriptionDao()).expireAllActiveSubscriptions() // the user cancels
        assertFalse(poll("w1").getBoolean("has_job"))
        // A new subscription from one DAY back to two DAYs ahead lifts the subscription gate
        // again.
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = System.currentTimeMillis() - DAY, endDate = System.currentTimeMillis() + DAY * 2, lastValidatedAt = System.currentTimeMillis()))

        // A worker that reports no active offers gets nothing until it has offers again
        http { api.sendHeartbeat(base, "w1", JSONObject().put("has_active_offers", false), it) }
        // The last heartbeat said has_active_offers false, so the poll is refused.
        assertFalse(poll("w1").getBoolean("has_job"))
        http { api.sendHeartbeat(base, "w1", JSONObject().put("has_active_offers", true), it) }

        // With every gate cleared, the same poll carries the job, and the master marks it ASSIGNED
        // to the polling worker.
        val polled = poll("w1")
        assertEquals(jobId to "*544*1*0712345678*1#", polled.getJSONObject("job").let { it.getString("job_id") to it.getString("ussd_code") })
        assertEquals("ASSIGNED" to "w1", job(jobId).let { it.status to it.assignedWorkerId })
    }

    @Test
    fun aPushWorkerIsSeenPausedAndItsJobsComeBackWhenItDrops() = runBlocking<Unit> {
        // Every worker_count carried by the master's STATUS_UPDATE broadcasts, in order of
        // arrival; -1 marks a broadcast without the extra.
        val counts = mutableListOf<Int>()
        // The dashboard listens with an ordinary receiver: TCP connects reach it too
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { counts += intent.getIntExtra("worker_count", -1) }
        }, IntentFilter("com.quabevel.bingwanext.server.STATUS_UPDATE"), Context.RECEIVER_NOT_EXPORTED)
        // A copy-on-write list, so the test thread can read it while callbacks append.
        val jobs = CopyOnWriteArrayList<JSONObject>()
        // Only onJob records anything; every other callback is a no-op.
        val listener = object : WorkerClient.Listener {
            override fun onPong(offersUpdatedAt: Long, customersUpdatedAt: Long) {}
            override fun onChatOrderUpdates(updates: JSONArray) {}
            override fun onAck(jobId: String, finalStatus: String, receipt: String) {}
            override fun onReadyAllowedChanged(allowed: Boolean) {}
            override fun onDisconnected() {}
            override fun onJob(job: JSONObject) { jobs += job }
            override fun onRegistered() {}
            override fun onShopSettingsUpdated(version: Long) {}
            override fun onTxStatusUpdates(updates: JSONArray) {}
        }
        val client = WorkerClient(context, "w2", "Galaxy A14", listener)
        // Connects over TCP to the in-process master; the wait below passes once a broadcast has
        // reported a count of 1.
        client.start("127.0.0.1")
        waitUntil("the TCP worker counted") { counts.takeIf { 1 in it } }

        // A heartbeat with is_paused true must reach the worker table as status PAUSED.
        client.sendHeartbeat(JSONObject().put("is_paused", true))
        waitUntil("w2 stored PAUSED") { runBlocking { db.workerDao().getWorkerById("w2") }?.takeIf { it.status == "PAUSED" } }
        // Unpausing and asking to be ready opens the worker to pushes, so the job enqueued next is
        // sent to it over the connection.
        client.sendHeartbeat(JSONObject().put("is_paused", false))
        client.requestReady()
        val jobId = queue.enqueueJob(ussdCode = "*544*1*0712345678*1#", receipt = "TJK1LV0001", msisdn = "254712345678")
        waitUntil("the job pushed") { jobs.firstOrNull() }
        assertEquals("ASSIGNED" to "w2", job(jobId).let { it.status to it.assignedWorkerId })

        // Marks how many broadcasts came before the drop, so the wait below looks only at later
        // ones; an earlier count of 0 would otherwise satisfy it.
        val seen = counts.size
        // Stopping the client drops the connection; the master must then return the job to PENDING
        // with no worker, mark w2 OFFLINE and broadcast a count of 0.
        client.stop()
        waitUntil("the job back in the queue") { job(jobId).takeIf { it.status == "PENDING" && it.assignedWorkerId == null } }
        assertEquals("OFFLINE", db.workerDao().getWorkerById("w2")!!.status)
        waitUntil<List<Int>>("the count back to 0") { counts.drop(seen).takeIf { 0 in it } }
    }

    @Test
    fun resultsAndReturnsLandInTheRightFields() = runBlocking<Unit> {
        register("w4")
        // A sale the worker matched to an offer gives the payment that offer
        val paid = db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TJK1SL0003", amountCents = 9900, msisdn = "254712345678", raw = "paid", status = "PROCESSING"))
        val matched = queue.enqueueJob(ussdCode = "*544*1*0712345678*1#", receipt = "TJK1SL0003", msisdn = "254712345678", amountKes = 99)
        assertEquals(matched, poll("w4").getJSONObject("job").getString("job_id"))
        // The SUCCESS result names matchedOfferId 7, which must end up in the payment row with
        // that receipt.
        http { api.completeJob(base, matched, "SUCCESS", receipt = "TJK1SL0003", matchedOfferId = 7L, workerId = "w4", callback = it) }
        assertEquals(7L, waitUntil("the matched offer stored") { runBlocking { db.parsedMessageDao().getById(paid) }?.takeIf { it.offerId != null } }.offerId)

        // A sale the worker already ran is kept as a COMPLETED tracking job with its own fields
        val tracked = http { api.createJob(base, "*544*1*0712345678*1#", "0712345678", "TJK1SL0001", 9900, 1L, "JANE", rawMessage = "Quick sell", workerCompleted = true, callback = it) }
        val tracking = job(tracked.getString("job_id"))
        assertEquals(listOf("COMPLETED", "TJK1SL0001", "Quick sell"), listOf(tracking.status, tracking.receipt, tracking.rawMessage))
        // The payload keeps the msisdn in the local form the worker sent, 0712345678, not
        // 254712345678.
        assertEquals("0712345678", JSONObject(tracking.payload).getString("msisdn"))

        // A job created by a worker keeps the customer's name
        val created = http { api.createJob(base, "*544*1*0712345678*1#", "0712345678", "TJK1SL0002", 9900, 1L, "JANE WANJIRU", callback = it) }
        assertEquals("JANE WANJIRU", job(created.getString("job_id")).customerName)

        // A returned job goes back to the queue, its status untouched by the worker's id
        assertEquals(created.getString("job_id"), poll("w4").getJSONObject("job").getString("job_id"))
        // Returning reports RELEASED and puts the job back to PENDING.
        val returned = http { api.returnJob(base, created.getString("job_id"), "w4", it) }
        assertEquals("RELEASED", returned.getString("result"))
        assertEquals("PENDING", job(created.getString("job_id")).status)

        // A failed result: the payment fails, its chat order keeps the receipt and the error
        val txId = db.parsedMessageDao().getByReceipt("TJK1SL0002")!!.id
        // A chat order tied to the job by jobId and to the payment by mpesaReceipt, still
        // FULFILLING.
        val orderId = db.chatOrderDao().insert(ChatOrderEntity(sessionId = 1, customerMsisdn = "254712345678", recipientMsisdn = "254712345678", offerId = 1,
            offerName = "Daily 1GB", amountCents = 9900, status = "FULFILLING", jobId = created.getString("job_id"), mpesaReceipt = "TJK1SL0002", expiresAt = System.currentTimeMillis() + DAY))
        // After FAILED, the positional arguments are the error type and then the error message.
        val done = http { api.completeJob(base, created.getString("job_id"), "FAILED", "INSUFFICIENT_AIRTIME", "Not enough airtime", receipt = "TJK1SL0002", workerId = "w4", callback = it) }
        assertEquals("FAILED", done.getString("final_status"))
        assertEquals("INSUFFICIENT_AIRTIME", db.parsedMessageDao().getById(txId)!!.errorType)
        // The order's errorMessage can land after the reply, so it is polled for.
        val order = waitUntil("the chat order updated") { runBlocking { db.chatOrderDao().getById(orderId) }?.takeIf { it.errorMessage != null } }
        assertEquals("TJK1SL0002" to "Not enough airtime", order.mpesaReceipt to order.errorMessage)
    }

    @Test
    fun theHalfMinuteCleanUpFreesJobsOfSilentWorkersAndExpiresOldTopUps() = runBlocking<Unit> {
        register("w3")
        // Enqueued without msisdn or amount; the poll below assigns it to w3.
        val jobId = queue.enqueueJob(ussdCode = "*544*1*0712345678*1#", receipt = "TJK1LV0002")
        assertEquals(jobId, poll("w3").getJSONObject("job").getString("job_id"))
        // Keeps w3 ONLINE but moves its last-seen time back one minute.
        db.workerDao().updateWorkerStatus("w3", "ONLINE", System.currentTimeMillis() - 60_000L) // silent for a minute
        val hours = AppSettings.getTopupExpiryHours(context)
        // Received hours + 1 hours ago, one hour past the expiry. With 24 hours, that is 25 hours,
        // or 90,000,000 ms back.
        val stale = db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TJK1EX0001", amountCents = 5000, msisdn = "254712345678", raw = "paid",
            status = "AWAITING_TOPUP", receivedAt = System.currentTimeMillis() - (hours + 1) * 3_600_000L))
        // Received now, well inside the expiry, so it must stay AWAITING_TOPUP.
        val fresh = db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TJK1EX0002", amountCents = 5000, msisdn = "254712345678", raw = "paid",
            status = "AWAITING_TOPUP", receivedAt = System.currentTimeMillis()))

        // idleFor advances Robolectric's main-looper clock by 30 seconds and runs whatever falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // the clean-up runs
        waitUntil("the old top-up expired") { runBlocking { db.parsedMessageDao().getById(stale) }?.takeIf { it.status == "EXPIRED" } }
        assertEquals("AWAITING_TOPUP", db.parsedMessageDao().getById(fresh)!!.status)
        // The job assigned to the silent w3 is free again: PENDING with no worker.
        assertEquals("PENDING" to null, job(jobId).let { it.status to it.assignedWorkerId })
    }

    @Test
    fun nearbyWorkersReadTheAddressTheMasterAdvertises() {
        // Calls onStartCommand on the already running service with ACTION_START_NEARBY and startId
        // 2, after setUp's ACTION_START.
        master.get().onStartCommand(Intent(HttpServerService.ACTION_START_NEARBY), 0, 2)
        // Completed by the first endpoint found; complete ignores any later finds.
        val found = CompletableFuture<Triple<String?, String, Int>>()
        NearbyManager(context).startDiscovery(null, object : NearbyManager.DiscoveryListener {
            override fun onDiscoveryStarted() {}
            override fun onEndpointFound(ip: String?, port: String, serverPort: Int) { found.complete(Triple(ip, port, serverPort)) }
            override fun onEndpointLost(endpointId: String) {}
            override fun onEndpointDisconnected(endpointId: String) {}
            override fun onError(exception: Exception) {}
        })
        val localIp = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: "0.0.0.0"
        // The endpoint must arrive within 5 seconds with port text unknown and server port 8080.
        assertEquals(Triple(localIp, "unknown", 8080), found.get(5, TimeUnit.SECONDS))
    }

    private companion object {
        /**
         * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
         */
        const val DAY = 24 * 3600_000L
    }
}
