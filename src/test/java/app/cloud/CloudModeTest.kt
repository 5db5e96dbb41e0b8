/*
 * Runs a master HttpServerService and a WorkerService together in one Robolectric process in cloud
 * mode, talking through a Relay host, with a BackOffice host and UssdNetwork answering dial steps
 * from a fixed script. setUp writes relay and mode settings, signs in to FirebaseAuth, stores an
 * active subscription, starts both services and waits until the master's database shows the worker
 * ONLINE. Tests queue sales with pay and poll with waitUntil for job and message statuses.
 * tearDown destroys the services before stopping the hosts and resets reflected singletons so the
 * next test starts anew.
 */
package app.cloud

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import app.autoreply.TransactionRepository
import app.settings.AppSettings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.ui.waitUntil
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.worker.WorkerService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.hosts.BackOffice
import stubs.hosts.Relay
import stubs.hosts.UssdNetwork

/** A master (HttpServerService) and a worker (WorkerService) in cloud mode, as the app starts them, through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class CloudModeTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    private lateinit var backOffice: BackOffice
    private lateinit var relay: Relay
    private var master: ServiceController<HttpServerService>? = null
    private var worker: ServiceController<WorkerService>? = null
    /**
     * Keys are the dialled code followed by each reply, joined with ">"; values are the screens
     * shown. Dialling "*544#", then "1", "0722111333" and "1" reaches the success text, and
     * network.log records each step.
     */
    private val network = UssdNetwork(mapOf(
        "*544#" to "Bingwa Sokoni\n1: Data Deals\n2: SMS Deals",
        "*544#>1" to "Enter phone number",
        "*544#>1>0722111333" to "Buy Daily 1GB @ Ksh 99 for 0722111333?\n1: Confirm\n2: Cancel",
        "*544#>1>0722111333>1" to "You have successfully purchased Daily 1GB for 0722111333.",
        "*544#>2" to "Enter phone number",
        "*544#>2>0733444555" to "Buy 200 SMS @ Ksh 20 for 0733444555?\n1: Confirm\n2: Cancel",
        "*544#>2>0733444555>1" to "You have successfully purchased 200 SMS for 0733444555.",
    ))

    @Before
    fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        backOffice = BackOffice("test-key").startFor(context)
        relay = Relay("test-key").start()
        // The worker id is unset, as the mode is WORKER here, and the cloud connection mode sends
        // fleet traffic through the relay's URL.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("relay_url", relay.url).putString("fleet_connection_mode", "cloud").putString("app_mode", "WORKER").commit()
        // The phone that dials is the worker. Cloud mode's fleet is the signed-in user's account.
        val claims = JSONObject().put("sub", "uid-1").put("email", "agent@shop.ke").toString().toByteArray()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".sig", null))
        // The master holds a subscription, as a purchase records one.
        val now = System.currentTimeMillis()
        // Started one hour ago (3,600,000 ms) and ending in 30 days (30 × 86,400,000 =
        // 2,592,000,000 ms), so the subscription is active for the whole test.
        runBlocking { db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - 3_600_000L, endDate = now + 30 * 86_400_000L, lastValidatedAt = now)) }
        network.connect(context)
        // AccessibilityController holds a private appContext that is set by reflection here and
        // cleared in tearDown.
        AccessibilityController::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(AccessibilityController, context)
        // The master starts only with ACTION_START; startCommand(0, 1) passes no flags and start
        // id 1.
        master = Robolectric.buildService(HttpServerService::class.java, Intent(HttpServerService.ACTION_START)).create().startCommand(0, 1)
        worker = Robolectric.buildService(WorkerService::class.java).create().startCommand(0, 1)
        // One process plays both phones: the master phone never ran a worker, so it holds no worker id of its own.
        context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).edit().remove("worker_id").commit()
        // waitUntil returns once the lambda gives a non-null value, here the worker row when its
        // status is ONLINE.
        waitUntil("the worker online on the master") { runBlocking { db.workerDao().getWorkerById(workerId()) }?.takeIf { it.status == "ONLINE" } }
    }

    @After
    fun tearDown() {
        worker?.destroy()
        master?.destroy()
        relay.stop()
        backOffice.stop()
        UssdNetwork.current = null
        AccessibilityController::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(AccessibilityController, null)
        db.close()
        // Nulling the provider's instance makes the next test's DatabaseProvider.get open a new
        // database.
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    }

    private fun workerId() = DeviceInfoProvider.getAndroidId(context)

    /** A payment stored on the master and queued for the fleet, as the master's SMS intake does. */
    private fun pay(receipt: String, kes: Int, msisdn: String, ussdCode: String): String = runBlocking {
        // The amount is stored in cents: 99 KES becomes 9900.
        TransactionRepository(context).saveMessage(ParsedMessageEntity(receipt = receipt, amountCents = kes * 100L, msisdn = msisdn,
            raw = "$receipt Confirmed. Ksh$kes.00 received from $msisdn"))
        // The job id returned here is what the tests poll for completion.
        JobQueueManager(db, context).enqueueJob(ussdCode = ussdCode, receipt = receipt, msisdn = msisdn, amountKes = kes)
    }

    @Test
    fun theCloudWorkerAsksForWorkItselfAndSellsEachQueuedSale() {
        val first = pay("TLA1B2C3D4", 99, "254722111333", "*544*1*0722111333*1#")
        val second = pay("TLA1B2C3D5", 20, "254733444555", "*544*2*0733444555*1#")

        for ((job, receipt) in listOf(first to "TLA1B2C3D4", second to "TLA1B2C3D5")) {
            waitUntil("$receipt sold") {
                // A sale counts as sold only when the queued job is COMPLETED and its payment
                // message is marked SUCCESS.
                runBlocking { db.jobQueueDao().getJobById(job)?.status == "COMPLETED" && db.parsedMessageDao().getByReceipt(receipt)?.status == "SUCCESS" }
                    .takeIf { it }
            }
        }
        // The log shows both dial sequences in full, the Ksh 99 sale before the Ksh 20 sale, each
        // without interleaving.
        assertEquals(listOf("*544#", "1", "0722111333", "1", "*544#", "2", "0733444555", "1"), network.log)
    }

    @Test
    fun theMastersRemoteSettingsPauseTheWorkerAndMoveUssdToTheOtherSim() = runBlocking {
        // Turns the client's callback into a suspend result, failing the test after 10 seconds
        // without an answer.
        suspend fun update(key: String, value: String): Boolean {
            val answer = CompletableDeferred<Boolean>()
            HttpServerService.activeCloudClient!!.updateSetting(workerId(), key, value) { success, _ -> answer.complete(success) }
            return withTimeout(10_000) { answer.await() }
        }
        val settings = AppSettings(context)
        assertTrue(update("pause_processing", "true"))
        assertTrue(settings.processingPaused.first())
        // Pausing also leaves retryAlreadyRecommended off.
        assertFalse(settings.retryAlreadyRecommended.first())
        assertTrue(update("sim2_run_ussd", "true"))
        assertTrue(settings.sim2RunUssd.first())
        // Moving USSD to SIM 2 turns SIM 1's USSD off.
        assertFalse(settings.sim1RunUssd.first())
    }

    @Test
    fun aJobTheWorkerCannotSendIsReportedFailedAndAJobPushedWhileItIsBusyIsHeldForIt() {
        // This phone has no SMS service (no SimSms here), so sending the shop's reply throws.
        val reply = runBlocking { JobQueueManager(db, context).createJob("", "Asante", "254722111333", "Shop Chat Reply", null) }
        // The failed send must be reported back to the master as a FAILED job.
        waitUntil("the reply reported failed") { runBlocking { db.jobQueueDao().getJobById(reply)?.status }?.takeIf { it == "FAILED" } }

        // The worker is still running another job when the next sale is pushed to it.
        val running = WorkerService::class.java.getDeclaredField("jobId").apply { isAccessible = true }
        // Setting the worker's private jobId makes it appear busy with another job when the next
        // sale arrives.
        running.set(worker!!.get(), "another-job")
        val sale = pay("TLA1B2C3D6", 99, "254722111333", "*544*1*0722111333*1#")
        // The master's map of busy answers per worker is read live, so the wait sees entries added
        // later.
        val busyAnswers = CloudDispatchClient::class.java.getDeclaredField("busyRejectedAt").apply { isAccessible = true }
            .get(HttpServerService.activeCloudClient) as Map<*, *>
        waitUntil("the worker's busy answer on the master") { busyAnswers[workerId()] }
        running.set(worker!!.get(), null)
        // After clearing jobId, signalling ready again lets the worker take the held sale, which
        // must then complete.
        worker!!.get().onReadyAllowedChanged(true)
        waitUntil("the held sale sold") { runBlocking { db.jobQueueDao().getJobById(sale)?.status }?.takeIf { it == "COMPLETED" } }
    }
}
