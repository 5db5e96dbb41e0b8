/*
 * Runs the cloud sync against a BackOffice host and checks data moving both ways between it and
 * the local database. setUp starts a BackOffice and a TimeServer for the context, unpauses
 * processing, and signs in with a Google credential built from a JSON claims body. tearDown stops
 * both hosts, closes the database and clears DatabaseProvider's cached instance. The first test
 * seeds local rows and back-office rows, then runs CloudSyncWorker; the second calls
 * SubscriptionNotifier directly on fleet_subscriptions rows.
 */
package app.cloud

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.settings.AppSettings
import cloud.AuthModeStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.quabevel.bingwanext.cloud.CloudSyncWorker
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import stubs.hosts.TimeServer
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The periodic back-office sync (CloudSyncWorker → SubscriptionNotifier) against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backOffice: BackOffice
    private lateinit var timeServer: TimeServer
    /**
     * Opened on first use; DatabaseProvider keeps one instance, which tearDown closes and resets.
     */
    private val db by lazy { DatabaseProvider.get(context) }

    @Before
    fun setUp() {
        backOffice = BackOffice("test-key").startFor(context)
        timeServer = TimeServer().startFor(context)
        runBlocking { AppSettings(context).setProcessingPaused(false) } // the device runs
        val claims = JSONObject().put("sub", "uid-1").put("email", "agent@shop.ke").toString().toByteArray()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".sig", null))
    }

    @After
    fun tearDown() {
        backOffice.stop()
        timeServer.close()
        db.close()
        // Reflection nulls the private instance field so the next test's DatabaseProvider.get
        // builds a new database rather than handing back this closed one; the file is then deleted
        // so no rows carry over.
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
        context.deleteDatabase("quabevel_next.db")
    }

    private fun runSync() = runBlocking {
        // doWork runs inline, and any result other than success fails the test, so runSync both
        // runs and checks the worker.
        assertEquals(Result.success(), TestListenableWorkerBuilder<CloudSyncWorker>(context).build().doWork())
    }

    @Test
    fun aSyncRunWritesDeviceOffersAndSummaryAndReadsPlansConfigAndThePauseBack() = runBlocking {
        val offerId = db.offerDao().upsert(OfferEntity(name = "1GB 24h", ussdTemplate = "*180*5*2*{phone}*1*1#", priceCents = 5000, category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.EXPRESS))
        db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TLA1B2C3D4", amountCents = 5000, msisdn = "254712345678", raw = "TLA1B2C3D4 Confirmed. Ksh50.00 received", status = "SUCCESS", offerId = offerId))
        backOffice.rows("subscription_plans").add(JSONObject().put("id", "plan-1").put("slug", "daily").put("name", "Daily").put("price_kes", 50).put("is_active", true).put("sort_order", 1))
        backOffice.rows("app_config").add(JSONObject().put("key", "auth_mode").put("value", "pin"))

        runSync()
        // single() also requires that the sync wrote exactly one device row.
        val device = backOffice.rows("devices").single()
        assertEquals(DeviceInfoProvider.getAndroidId(context), device.getString("device_id"))
        assertFalse(device.getBoolean("is_paused"))
        assertEquals(offerId, backOffice.rows("offers").single().getLong("local_id"))
        // The count comes from the one SUCCESS message inserted above.
        assertEquals(1, backOffice.rows("daily_transaction_summaries").single().getInt("successful_transactions"))
        assertEquals("Daily", db.subscriptionPlanDao().getPlanBySlug("daily")?.name)
        assertEquals("pin", db.appConfigDao().getValue("auth_mode"))
        // The sync sets the in-memory AuthModeStore as well as the stored config value.
        assertEquals("pin", AuthModeStore.mode)

        // The back office pauses the device; the next run reads the flag into the app's setting.
        device.put("is_paused", true)
        // The second run takes the back office's flag into the setting and does not overwrite it
        // with the device's earlier false, as the next two asserts show.
        runSync()
        assertTrue(AppSettings(context).processingPaused.first())
        assertTrue(backOffice.rows("devices").single().getBoolean("is_paused"))
    }

    @Test
    fun fleetSubscriptionsForThisDeviceAreClaimedOnceAndOthersAreRejected() = runBlocking {
        val deviceId = DeviceInfoProvider.getAndroidId(context)
        // One day in milliseconds; rows end seven days out, and the final assert accepts anything
        // past six days.
        val day = 86_400_000L
        fun row(id: String, email: String, reference: String) = JSONObject().put("id", id).put("target_device_id", deviceId)
            .put("email", email).put("plan_type", "Weekly").put("payment_reference", reference).put("status", "pending")
            .put("start_date", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("end_date", Instant.now().plusMillis(7 * day).truncatedTo(ChronoUnit.SECONDS).toString())
        // f1 and f2 share payment reference RCPT-1 for the signed-in email, and f3 belongs to
        // another email, so the expected outcome is claimed, duplicate, rejected.
        backOffice.rows("fleet_subscriptions").apply {
            add(row("f1", "agent@shop.ke", "RCPT-1"))
            add(row("f2", "agent@shop.ke", "RCPT-1"))
            add(row("f3", "other@shop.ke", "RCPT-2"))
        }

        // The return value is 1, matching the single claimed row.
        assertEquals(1, SubscriptionNotifier(context).syncSubscriptions())
        assertEquals(listOf("claimed", "duplicate", "rejected"), backOffice.rows("fleet_subscriptions").map { it.getString("status") })
        // single() also requires that only one active local subscription came out of the three
        // rows.
        val held = db.subscriptionDao().getAllActiveSubscriptions(System.currentTimeMillis()).single()
        assertEquals("Weekly", held.planType)
        assertTrue(held.endDate > System.currentTimeMillis() + 6 * day)
    }
}
