/*
 * Buys subscriptions through SubscriptionViewModel2 against a local BackOffice server and a
 * scripted USSD network. It then checks the stored payment rows, the resolved subscription status
 * and the sales a subscription lets through. setUp starts the back office, signs in a Firebase
 * user with a locally built Google token and marks the active network as online. phone() adds the
 * SIM, permissions, transfer target and USSD network for the airtime tests. Each test polls with
 * waitFor while background pollers and the queue run. tearDown clears the view models, stops the
 * USSD queue, resets controller, network and back office, and drops the database singleton.
 */
package subscription

import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import app.autoreply.AutoReplyTemplateRepository
import app.autoreply.TransactionRepository
import app.cloud.SubscriptionNotifier
import app.dashboard.SubscriptionViewModel2
import app.dashboard.TransactionCsvExporter
import app.settings.AppSettings
import app.settings.dataStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.UssdTransactionQueue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager
import stubs.hosts.BackOffice
import stubs.hosts.UssdNetwork
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Buying a subscription, as the payments screen starts it, and selling on it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class SubscriptionPurchaseTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseProvider.get(app)
    /**
     * Owns the view models the tests create; clearing it in tearDown ends their coroutine scopes,
     * so no poller outlives its test.
     */
    private val screens = ViewModelStore()
    private lateinit var backOffice: BackOffice

    @Before
    fun setUp() {
        TrustedClock.loadSyncState(app)
        backOffice = BackOffice("test-key").startFor(app)
        // The ID token is three dot-separated parts whose middle part is the claims JSON, a
        // subject and an email, in unpadded URL-safe Base64, the layout of a JWT payload.
        val claims = JSONObject().put("sub", "uid-1").put("email", "agent@shop.ke").toString().toByteArray()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".sig", null))
        // Gives the active network the INTERNET capability, so connectivity checks in the app see
        // the device online.
        val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        (app.getSystemService(Application.CONNECTIVITY_SERVICE) as ConnectivityManager).let { shadowOf(it).setNetworkCapabilities(it.activeNetwork, online) }
    }

    @After
    fun tearDown() {
        screens.clear()
        val queue = controller("queue").get(null) as UssdTransactionQueue?
        if (queue != null) (UssdTransactionQueue::class.java.getDeclaredField("running").apply { isAccessible = true }.get(queue) as AtomicBoolean).set(false)
        listOf("queue", "executor", "service", "session", "appContext").forEach { controller(it).set(null, null) }
        UssdNetwork.current = null
        backOffice.stop()
        db.close()
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    }

    /**
     * Opens a private static field of AccessibilityController by name for reading or clearing.
     */
    private fun controller(name: String) = AccessibilityController::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Runs the main looper until [done] or [seconds] have passed. */
    private fun waitFor(seconds: Int, done: () -> Boolean): Boolean {
        // Runs the main-looper tasks already due, without advancing its clock, then sleeps 50 ms,
        // until done holds or the time runs out; the final check is returned so callers can assert
        // it.
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return done()
    }

    /**
     * The only payment row, or null when there is none or more than one; the retry test relies on
     * a retry reusing the same row.
     */
    private fun payment() = runBlocking { db.subscriptionTransactionDao().getAll().singleOrNull() }

    /**
     * Saves a paid 9900-cent sale through the repository and returns its id.
     */
    private fun sale(receipt: String) = runBlocking {
        TransactionRepository(app).saveMessage(ParsedMessageEntity(receipt = receipt, amountCents = 9900, msisdn = "254712345678",
            customerName = "JANE WANJIRU", raw = "$receipt Confirmed. Ksh99.00 received from JANE WANJIRU 254712345678"))
    }

    private fun saleStatus(id: Long) = runBlocking { db.parsedMessageDao().getById(id)!!.status }

    private fun status() = runBlocking { SubscriptionManager2.resolveStatus(app) }

    @Test
    fun anStkPurchaseStaysPendingUntilTheBackOfficeIsPaid() {
        // View models come from the test's store through the Android factory, as a screen would
        // get them, so tearDown can clear them.
        val screen = ViewModelProvider(screens, ViewModelProvider.AndroidViewModelFactory(app))[SubscriptionViewModel2::class.java]
        // A phone typed with spaces is expected to reach the back office as 254712345678.
        screen.purchasePlan("weekly", 200, "MPESA", "0712 345 678")
        waitFor(10) { payment()?.status == "AWAITING_STK" }
        // The back office must hold exactly one payment request, and the local row keeps its id.
        val request = backOffice.rows("subscription_payment_requests").single()
        assertEquals("254712345678", request.getString("phone_number"))
        assertEquals(payment()!!.paymentRequestId, request.getString("id"))

        // The poller asks every 3 s; unpaid, nothing is granted.
        Thread.sleep(4_000)
        assertEquals("AWAITING_STK", payment()!!.status)
        assertEquals(SubscriptionStatus.NONE, status())

        backOffice.pay(request.getString("id"), "QKX1234ABC")
        assertTrue(waitFor(10) { status() == SubscriptionStatus.ACTIVE })
        assertEquals("SUCCESS", payment()!!.status)
        assertEquals("QKX1234ABC", payment()!!.mpesaReceipt)
        val held = runBlocking { SubscriptionManager2.fetchActiveSubscription(app) }!!
        // A weekly plan is expected to last 168 hours: 168 × 3,600,000 = 604,800,000 ms between
        // start and end.
        assertEquals(168L * 3_600_000L, held.endDate - held.startDate)
        // The payment is recorded in the back office, and the screen says so.
        waitFor(5) { backOffice.rows("subscription_payments").isNotEmpty() }
        assertEquals("QKX1234ABC", backOffice.rows("subscription_payments").single().getString("payment_reference"))
        assertTrue(waitFor(5) { screen.message.value == "M-PESA payment successful! Subscription activated." })
    }

    @Test
    fun aPaymentIsCancelledAndRetriedFromTheHistoryWhichExportsAsCsv() {
        val screen = ViewModelProvider(screens, ViewModelProvider.AndroidViewModelFactory(app))[SubscriptionViewModel2::class.java]
        screen.purchasePlan("weekly", 200, "MPESA", "0712345678")
        assertTrue(waitFor(10) { payment()?.status == "AWAITING_STK" })
        val id = payment()!!.id
        // Cancelling while the STK prompt is awaited moves the same row to CANCELLED.
        screen.cancelTransaction(id)
        assertTrue(waitFor(5) { payment()!!.status == "CANCELLED" })

        screen.loadTransaction(id) // retry: the same row, a new payment request
        // The retry shows as the row awaiting STK again, with a second request in the back office.
        assertTrue(waitFor(10) { payment()!!.status == "AWAITING_STK" && backOffice.rows("subscription_payment_requests").size == 2 })
        // Payment goes to the newest request id, which the row now holds.
        backOffice.pay(payment()!!.paymentRequestId!!, "QKX5678DEF")
        assertTrue(waitFor(10) { status() == SubscriptionStatus.ACTIVE })

        // The export should hold the one payment, with a line showing its SUCCESS status and
        // receipt; the file lands under exports in the cache directory.
        val export = runBlocking { TransactionCsvExporter.exportTransactions(app) }!!
        assertEquals(1, export.rowCount)
        assertTrue(File(app.cacheDir, "exports/" + export.fileName).readText().lines().any { "SUCCESS" in it && "QKX5678DEF" in it })
    }

    /**
     * The phone (SIM 1 in slot 0, calls allowed, the USSD service on) on a network answering
     * [replies]; the back office names where Sambaza pays.
     */
    private fun phone(replies: Map<String, String>): UssdNetwork {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // One active SIM, subscription id 1 in slot 0, with a TelephonyManager registered for that
        // id, so per-SIM lookups resolve.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()))
        val telephony = app.getSystemService(TelephonyManager::class.java)
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony)
        // The owner number in app_config is where the transfer goes; the scripted reply keys and
        // the dialled code both contain it.
        backOffice.rows("app_config").add(JSONObject().put("key", "app_owner_number").put("value", "0722000111"))
        // The network is connected first, then the controller is initialized, which starts its
        // queue.
        return UssdNetwork(replies).also { it.connect(app); AccessibilityController.initialize(app) }
    }

    @Test
    fun aRefusedTransferFailsWithItsReasonAndFreesTheLineForTheNextPurchase() {
        // The carrier refuses the transfer, so the refusal text comes back as the reply.
        val network = phone(mapOf("*140#>1>0722000111" to "Sorry, you have insufficient airtime to transfer Ksh1."))
        val screen = ViewModelProvider(screens, ViewModelProvider.AndroidViewModelFactory(app))[SubscriptionViewModel2::class.java]
        screen.purchasePlan("Go", 1, "SAMBAZA")
        assertTrue(waitFor(10) { payment()?.status == "FAILED" })
        // The refusal is classified from the reply text and shown unchanged on the screen, and no
        // subscription results.
        assertEquals("INSUFFICIENT_AIRTIME", payment()!!.errorType)
        assertTrue(waitFor(5) { screen.message.value == "Sorry, you have insufficient airtime to transfer Ksh1." })
        assertEquals(SubscriptionStatus.NONE, status())

        // A second purchase must dial again: two log entries mean the failed attempt did not keep
        // the line busy.
        screen.purchasePlan("Go", 1, "SAMBAZA")
        assertTrue(waitFor(10) { network.log.size == 2 })
    }

    @Test
    fun aSambazaPurchaseIsActivatedByTheCarrierReplyAndEachSaleUsesUpATask() = runBlocking<Unit> {
        // The phone: network time, sales automated.
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(app.contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
        // Clears saved settings so only the automation flag set next applies.
        app.dataStore.edit { it.clear() }
        AppSettings(app).setUssdAutomationEnabled(true)
        AutoReplyTemplateRepository(app).ensureTemplatesExist()
        db.offerDao().upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*544*1*{{msisdn}}*1#", priceCents = 9900,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.ADVANCED))
        // The back office: a Go plan of 2 tasks per shilling (pulled by the sync).
        backOffice.rows("subscription_plans").add(JSONObject().put("id", "plan-go").put("slug", "go").put("name", "Go")
            .put("type", "tokens").put("price_kes", 1).put("tasks_per_kes", 2).put("is_active", true))
        SubscriptionNotifier(app).syncSubscriptionPlans()
        val network = phone(mapOf(
            "*140#>1>0722000111" to "You have sent Ksh1.00 airtime to 0722000111.",
            "*544#" to "Bingwa Sokoni\n1: Data Deals",
            "*544#>1" to "Enter phone number",
            "*544#>1>0712345678" to "Buy Daily 1GB @ Ksh 99 for 0712345678?\n1: Confirm",
            "*544#>1>0712345678>1" to "You have successfully purchased Daily 1GB for 0712345678.",
        ))

        // Without a subscription a paid sale waits and nothing is dialled.
        val first = sale("TJK1AB2CD3")
        // Four seconds of real time and a looper idle give the queue its chance to pick the sale
        // up; it must not.
        Thread.sleep(4_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PENDING", saleStatus(first))
        assertTrue(network.log.isEmpty())

        val screen = ViewModelProvider(screens, ViewModelProvider.AndroidViewModelFactory(app))[SubscriptionViewModel2::class.java]
        screen.purchasePlan("Go", 1, "SAMBAZA")
        // The carrier's reply to the transfer activates it.
        assertTrue(waitFor(10) { payment()?.status == "SUCCESS" })
        // The transfer is dialled as one code carrying the amount 1 and the owner number.
        assertEquals(listOf("*140*1*0722000111#"), network.log)
        // The stored reply shows the owner number replaced by an account name.
        assertEquals("You have sent Ksh1.00 airtime to Quabevel Account.", payment()!!.ussdResponse)
        assertTrue(waitFor(5) { screen.message.value == "Subscription Activated Successfully!" })
        // With two tasks the status is LOW_TASKS rather than ACTIVE.
        assertEquals(SubscriptionStatus.LOW_TASKS, status())

        // The waiting sale runs once the subscription is active; each sale gets up to 40 s of
        // polling.
        assertTrue(waitFor(40) { saleStatus(first) == "SUCCESS" })
        val second = sale("TJK1AB2CD4")
        assertTrue(waitFor(40) { saleStatus(second) == "SUCCESS" })
        // The two sales used both tasks.
        assertTrue(waitFor(5) { status() == SubscriptionStatus.NO_TASKS })
        val third = sale("TJK1AB2CD5")
        Thread.sleep(4_000)
        shadowOf(Looper.getMainLooper()).idle()
        // With no tasks left, the third sale waits like the first.
        assertEquals("PENDING", saleStatus(third))
        assertEquals(9, network.log.size) // the transfer and two sales of four steps each
    }
}
