/*
 * Runs a master phone and a worker phone in one Robolectric process over loopback.
 * HttpServerService acts as the master holding a queued USSD job, and WorkerService acts as the
 * worker that discovers it, takes the job, dials it on the scripted UssdNetwork and reports back.
 * setUp grants phone permissions, stores an active subscription, points discovery broadcasts at
 * loopback, sets the app to WORKER mode and hands AccessibilityController its context by
 * reflection; tearDown destroys both services and clears those singletons and the database
 * instance. payOnMaster stores a payment and enqueues its job, and the tests wait until that
 * payment's status is SUCCESS. A third test covers discovery alone: a query answered by
 * NsdServerManager and an announcement datagram sent to port 8889.
 */
package com.quabevel.bingwanext.server

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.autoreply.TransactionRepository
import app.discovery.DiscoveredServer
import app.discovery.NsdDiscoveryManager
import app.jobs.NsdServerManager
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.ui.waitUntil
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.worker.WorkerService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.hosts.UssdNetwork
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A master and a worker phone in one process, talking over loopback: the worker finds the master,
 * takes its job (pushed over TCP, or polled over HTTP while the push link is down), sells it on
 * the USSD stand-in and reports it, and the master's payment ends SUCCESS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class FleetTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the database is fetched from the provider each time, after tearDown has cleared
     * the previous one.
     */
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    /**
     * Keys are the dialled code followed by each reply, joined with >, and values are the screens
     * returned; the four entries form one purchase from menu to confirmation.
     */
    private val network = UssdNetwork(mapOf(
        "*544#" to "Bingwa Sokoni\n1: Data Deals\n2: SMS Deals",
        "*544#>1" to "Enter phone number",
        "*544#>1>0712345678" to "Buy Daily 1GB @ Ksh 99 for 0712345678?\n1: Confirm\n2: Cancel",
        "*544#>1>0712345678>1" to "You have successfully purchased Daily 1GB for 0712345678.",
    ))
    /**
     * Kept so tearDown can destroy whichever services a test started.
     */
    private var master: ServiceController<HttpServerService>? = null
    private var worker: ServiceController<WorkerService>? = null

    @Before
    fun setUp() = runBlocking<Unit> {
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // The shop holds an active subscription, as the app records one.
        val now = System.currentTimeMillis()
        // The subscription spans one day back to thirty days ahead and was validated just now.
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - DAY, endDate = now + 30 * DAY, lastValidatedAt = now))
        // Discovery datagrams go to this machine; the phone that dials is the worker.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("discovery_broadcast_address", "127.0.0.1").putString("app_mode", "WORKER").commit()
        // Connects the scripted network to this context.
        network.connect(context)
        // The app's start hands the controller its context (its transaction queue stays off here:
        // the master's payments are for the worker, not for this phone's own queue).
        AccessibilityController::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(AccessibilityController, context)
    }

    @After
    fun tearDown() {
        // The worker is destroyed before the master.
        worker?.destroy()
        master?.destroy()
        UssdNetwork.current = null
        AccessibilityController::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(AccessibilityController, null)
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    /** A payment stored on the master and queued for the fleet, as the master's SMS intake does. */
    private fun payOnMaster(receipt: String): Long = runBlocking {
        // The offer's template holds an {{msisdn}} placeholder; upsert returns the offer's id for
        // the payment and the job.
        val offerId = db.offerDao().upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*544*1*{{msisdn}}*1#", priceCents = 9900,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.ADVANCED))
        // saveMessage returns the payment's row id, which the tests poll until SUCCESS.
        val id = TransactionRepository(context).saveMessage(ParsedMessageEntity(receipt = receipt, amountCents = 9900, msisdn = "254712345678",
            customerName = "JANE WANJIRU", raw = "$receipt Confirmed. Ksh99.00 received from JANE WANJIRU 254712345678", offerId = offerId))
        // The job carries the USSD code already filled with the local form 0712345678, and 99
        // shillings, matching the 9900 cents paid.
        JobQueueManager(db, context).enqueueJob(ussdCode = "*544*1*0712345678*1#", receipt = receipt, msisdn = "254712345678",
            amountKes = 99, offerId = offerId, offerName = "Daily 1GB", customerName = "JANE WANJIRU")
        id
    }

    private fun startMaster() {
        // Starts the master with ACTION_START, no flags and start id 1.
        master = Robolectric.buildService(HttpServerService::class.java, Intent(HttpServerService.ACTION_START)).create().startCommand(0, 1)
    }

    private fun startWorker() {
        worker = Robolectric.buildService(WorkerService::class.java).create().startCommand(0, 1)
    }

    /**
     * Reads the payment again on every call, so polling sees status changes.
     */
    private fun payment(id: Long) = runBlocking { db.parsedMessageDao().getById(id)!! }

    @Test
    fun aPaymentOnTheMasterIsSoldByAWorkerThatTakesItOverTcp() {
        startMaster()
        val id = payOnMaster("TJK1FL0001")
        startWorker()

        // waitUntil returns once the block yields a non-null value, here the payment once it reads
        // SUCCESS.
        waitUntil("the payment sold") { payment(id).takeIf { it.status == "SUCCESS" } }
        // The network saw the dial followed by exactly the three replies its script expects.
        assertEquals(listOf("*544#", "1", "0712345678", "1"), network.log)
        // The worker's most recent job, found through the id it saved in worker_prefs, is
        // completed and carries the payment's receipt.
        val job = runBlocking { db.jobQueueDao().getJobById(db.jobQueueDao().getRecentJobsForWorker(workerId(), 1).single().id)!! }
        assertEquals("COMPLETED" to "TJK1FL0001", job.status to job.receipt)
        // The worker records the master's loopback address as its last server.
        assertEquals("127.0.0.1", context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).getString("last_server_ip", null))
    }

    @Test
    fun whileThePushLinkIsDownTheWorkerPollsOverHttp() {
        startMaster()
        // The wait lasts until the dispatch port accepts a connection; the TCP server is then
        // stopped, so the job can only reach the worker by polling over HTTP.
        waitUntil("the push server listening") { runCatching { Socket("127.0.0.1", HttpServerService.TCP_DISPATCH_PORT).close() }.getOrNull() }
        HttpServerService.activeTcpServer!!.stop()
        val id = payOnMaster("TJK1FL0002")
        startWorker()

        waitUntil("the payment sold") { payment(id).takeIf { it.status == "SUCCESS" } }
        assertEquals(listOf("*544#", "1", "0712345678", "1"), network.log)
    }

    @Test
    fun theWorkerFindsItsMasterOnLoopback() {
        val server = NsdServerManager(context)
        // Answers discovery on behalf of a master on HttpServerService.PORT.
        server.start(HttpServerService.PORT, null)
        // The worker asks once, so the master's responder has to be listening first (its socket is set once bound)
        waitUntil("the master's responder listening") { NsdServerManager::class.java.getDeclaredField("socket").apply { isAccessible = true }.get(server) }
        val found = CopyOnWriteArrayList<DiscoveredServer>()
        val discovery = NsdDiscoveryManager(context)
        try {
            // Only the first callback is used here, collecting each server that is found.
            discovery.startDiscovery({ found += it }, {}, {}, {})
            val master = waitUntil("the master's answer") { found.firstOrNull() }
            // The reply gives loopback as host, 8080 as port and no email.
            assertEquals(listOf("127.0.0.1", 8080, null), listOf(master.host, master.port, master.email))
            // A master's announcement to port 8889 is heard too
            server.stop()
            discovery.stopDiscovery()
            found.clear()
            discovery.startDiscovery({ found += it }, {}, {}, {})
            // A pipe-separated announcement whose fields come back below as name, host and email.
            val announce = "QUABEVEL_SERVER_ANNOUNCE|Acme_X1|8080|127.0.0.1|agent@shop.ke".toByteArray()
            val announced = waitUntil("the announcement") {
                // Resent on every poll, since a single UDP datagram can arrive before discovery is
                // listening.
                DatagramSocket().use { it.send(DatagramPacket(announce, announce.size, InetAddress.getLoopbackAddress(), 8889)) }
                found.firstOrNull()
            }
            assertEquals(listOf("Acme_X1", "127.0.0.1", "agent@shop.ke"), listOf(announced.name, announced.host, announced.email))
        } finally {
            discovery.stopDiscovery()
            server.stop()
        }
    }

    /**
     * The id WorkerService stored in worker_prefs; !! fails the test if none was saved.
     */
    private fun workerId() = context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).getString("worker_id", null)!!

    private companion object {
        /**
         * One day in milliseconds.
         */
        const val DAY = 24 * 3600_000L
    }
}
