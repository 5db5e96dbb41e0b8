package app.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jobs.WorkerRepository
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.worker.WorkerClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.hosts.BackOffice
import stubs.hosts.Relay

/** A master (CloudDispatchClient) and a worker (CloudWorkerClient) in cloud mode, through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudModeTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db by lazy { DatabaseProvider.get(context) }
    private lateinit var backOffice: BackOffice
    private lateinit var relay: Relay
    private lateinit var master: CloudDispatchClient
    private lateinit var worker: CloudWorkerClient
    private val fleet = "fleet-1"
    private val jobs = CompletableDeferred<JSONObject>()
    private val ready = CompletableDeferred<Unit>()

    private val listener = object : WorkerClient.Listener {
        override fun onReadyAllowedChanged(allowed: Boolean) {
            if (allowed) ready.complete(Unit)
        }
        override fun onJob(job: JSONObject) { jobs.complete(job) }
        override fun onPong(offersUpdatedAt: Long, customersUpdatedAt: Long) {}
        override fun onChatOrderUpdates(updates: JSONArray) {}
        override fun onAck(jobId: String, finalStatus: String, receipt: String) {}
        override fun onDisconnected() {}
        override fun onRegistered() {}
        override fun onShopSettingsUpdated(version: Long) {}
        override fun onTxStatusUpdates(updates: JSONArray) {}
    }

    @Before
    fun setUp() = runBlocking {
        backOffice = BackOffice("test-key").startFor(context)
        relay = Relay("test-key").start()
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("relay_url", relay.url).commit()
        // The master holds a subscription, as a purchase records one.
        val now = System.currentTimeMillis()
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - 3_600_000L, endDate = now + 30 * 86_400_000L, lastValidatedAt = now))
        master = CloudDispatchClient(context, JobQueueManager(context), WorkerRepository(db)).apply { start(fleet, DeviceInfoProvider.hmacFleetId(fleet)) }
        worker = CloudWorkerClient(context, "worker-1", "Shop phone 2", listener).apply { start(fleet, DeviceInfoProvider.hmacFleetId(fleet)) }
        withTimeout(10_000) { ready.await() }
    }

    @After
    fun tearDown() {
        worker.stop()
        master.stop()
        relay.stop()
        backOffice.stop()
        db.close()
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
        context.deleteDatabase("quabevel_next.db")
    }

    @Test
    fun aQueuedSaleGoesToTheCloudWorkerAndItsResultCompletesItOnTheMaster() = runBlocking {
        db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TLA1B2C3D4", amountCents = 5000, msisdn = "254712345678", raw = "TLA1B2C3D4 Confirmed. Ksh50.00 received"))
        val jobId = JobQueueManager(context).enqueueJob(ussdCode = "*180*5*2*0712345678*1*1#", receipt = "TLA1B2C3D4", msisdn = "254712345678", amountKes = 50)
        worker.requestReady()

        val job = withTimeout(10_000) { jobs.await() }.getJSONObject("job")
        assertEquals(jobId, job.getString("job_id"))
        assertEquals("*180*5*2*0712345678*1*1#", job.getString("ussd_code"))
        assertEquals("SUCCESS", worker.sendJobResult(jobId, "SUCCESS", receiptId = "TLA1B2C3D4"))

        withTimeout(10_000) {
            while (db.jobQueueDao().getJobById(jobId)?.status != "COMPLETED" || db.parsedMessageDao().getByReceipt("TLA1B2C3D4")?.status != "SUCCESS") delay(50)
        }
    }

    @Test
    fun theMastersRemoteSettingsPauseTheWorkerAndMoveUssdToTheOtherSim() = runBlocking {
        suspend fun update(key: String, value: String): Boolean {
            val answer = CompletableDeferred<Boolean>()
            master.updateSetting("worker-1", key, value) { success, _ -> answer.complete(success) }
            return withTimeout(10_000) { answer.await() }
        }
        val settings = AppSettings(context)
        assertTrue(update("pause_processing", "true"))
        assertTrue(settings.processingPaused.first())
        assertFalse(settings.retryAlreadyRecommended.first())
        assertTrue(update("sim2_run_ussd", "true"))
        assertTrue(settings.sim2RunUssd.first())
        assertFalse(settings.sim1RunUssd.first())
    }
}
