/*
 * End-to-end sale tests. Each test stores a payment row and builds a UssdNetwork that maps each
 * dialled path to a reply. start connects that network and initializes AccessibilityController,
 * which begins working the queue. The test then polls the row's status with waitUntil and checks
 * network.log and the last SMS sent on SIM1. setUp prepares one SIM in slot 0, synchronous
 * WorkManager, the enabled settings, an active subscription and the default reply templates.
 * tearDown stops the queue and unsets AccessibilityController's static fields, UssdNetwork.current
 * and the database singleton. Offers and payments are stored before start, so the queue finds them
 * on its first pass.
 */
package com.quabevel.bingwanext.ussd

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.autoreply.AutoReplyTemplateRepository
import app.autoreply.TransactionRepository
import app.dashboard.HomeDashboardFragment
import app.dashboard.HomeDashboardViewModel
import app.settings.AppSettings
import app.settings.dataStore
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.OfferMenuBaselineEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import com.quabevel.bingwanext.ui.mainScreen
import com.quabevel.bingwanext.ui.waitUntil
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager
import stubs.hosts.UssdNetwork

/**
 * A stored payment sold through the queue, UssdExecutor, AccessibilityController and the
 * accessibility service against the USSD stand-in, and each way a sale recovers or ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class UssdSaleTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each access goes through DatabaseProvider and gets the current instance rather
     * than one closed by an earlier tearDown.
     */
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    private val settings get() = AppSettings(context)

    /** *544# sells "Daily 1GB" as 1 → number → 1 (confirm); [reply] is the network's last word. */
    private fun sokoni(reply: String) = mapOf(
        "*544#" to "Bingwa Sokoni\n1: Data Deals\n2: SMS Deals",
        "*544#>1" to "Enter phone number",
        "*544#>1>0712345678" to "Buy Daily 1GB @ Ksh 99 for 0712345678?\n1: Confirm\n2: Cancel",
        "*544#>1>0712345678>1" to reply,
    )

    @Before
    fun setUp() = runBlocking<Unit> {
        // Dialling, sending SMS and reading phone state all need these runtime permissions.
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // SIM 1 (subscription 1) is in slot 0.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SIM1).setSimSlotIndex(0).buildSubscriptionInfo()))
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // Lookups for subscription SIM1 return this shadowed manager.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SIM1, telephony)
        // Automatic time and time zone are both switched on before any sale runs.
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
        // The synchronous executor runs enqueued work on the calling thread; work with an initial
        // delay waits until the test driver marks the delay as met.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Clears stored settings so each test starts from the same switches, which are then set
        // below.
        context.dataStore.edit { it.clear() }
        settings.setUssdAutomationEnabled(true)
        settings.setAutoReplyEnabled(true)
        settings.setAutoReplyPartial(true)
        settings.setRetryEnabled(true)
        settings.setSim1AutoReply(true)
        // A limit of 3 retries; the retry test expects the first retry to be attempt 1.
        settings.setMaxRetryCount(3)
        // The shop holds an active subscription, as the app records one.
        val now = System.currentTimeMillis()
        // Started a day ago and ending 30 days from now, so the subscription counts as active at
        // test time.
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - DAY, endDate = now + 30 * DAY, lastValidatedAt = now))
        // Creates the default reply templates that most SMS assertions below match against.
        AutoReplyTemplateRepository(context).ensureTemplatesExist()
    }

    @After
    fun tearDown() {
        // The queue's running flag is set to false so its loop ends before its references are
        // dropped.
        val queue = field("queue").get(null) as UssdTransactionQueue?
        if (queue != null) (UssdTransactionQueue::class.java.getDeclaredField("running").apply { isAccessible = true }.get(queue) as AtomicBoolean).set(false)
        // get(null) and set(null, …) work on static fields; unsetting all five makes the next
        // initialize build a new queue, executor and session.
        listOf("queue", "executor", "service", "session", "appContext").forEach { field(it).set(null, null) }
        UssdNetwork.current = null
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    private fun field(name: String) = AccessibilityController::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Returns the offer's id; delivery defaults to ADVANCED, which answers the menu step by step.
     */
    private fun offer(name: String, template: String, priceCents: Long, delivery: DeliveryMethod = DeliveryMethod.ADVANCED) = runBlocking {
        db.offerDao().upsert(OfferEntity(name = name, ussdTemplate = template, priceCents = priceCents, category = OfferCategory.DATA, deliveryMethod = delivery))
    }

    /**
     * A user-modified, offer-specific template with the <offerName> placeholder, expected to
     * replace the default success text for that offer.
     */
    private fun offerOwnText(offerId: Long) = runBlocking {
        AutoReplyTemplateRepository(context).saveTemplate(AutoReplyTemplateEntity(type = TemplateType.OFFER_SPECIFIC, title = "Mama Mboga",
            message = "Your <offerName> bundle has been processed successfully, from Mama Mboga.", isUserModified = true, offerId = offerId))
    }

    /**
     * The raw text shows whole shillings: 9900 cents gives "Ksh99.00".
     */
    private fun pay(receipt: String, amountCents: Long = 9900) = runBlocking {
        TransactionRepository(context).saveMessage(ParsedMessageEntity(receipt = receipt, amountCents = amountCents, msisdn = "254712345678",
            customerName = "JANE WANJIRU", raw = "$receipt Confirmed. Ksh${amountCents / 100}.00 received from JANE WANJIRU 254712345678"))
    }

    /** The app's start: the network answers, the service is on, the queue runs. */
    private fun start(network: UssdNetwork) {
        // The network is connected before the controller starts, so the first sale cannot dial
        // before replies are in place.
        network.connect(context)
        AccessibilityController.initialize(context)
    }

    /**
     * Fails the test with a NullPointerException if the row is gone.
     */
    private fun row(id: Long) = runBlocking { db.parsedMessageDao().getById(id)!! }

    /**
     * Polls for up to 40 seconds and returns the row as it was when the status matched.
     */
    private fun waitFor(status: String, id: Long): ParsedMessageEntity =
        waitUntil("row $id $status") { row(id).takeIf { it.status == status } }

    /** Sold, and the customer told so (the reply is sent last, after the row is written). */
    private fun sold(id: Long): ParsedMessageEntity = waitFor("SUCCESS", id).also { lastSms("bundle has been processed successfully") }

    /**
     * Only the last message sent on SIM1 is seen, so each call must come after the sale that sends
     * it, or a later message hides it.
     */
    private fun lastSms(containing: String) =
        waitUntil("an SMS with \"$containing\"") { shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM1)).lastSentTextMessageParams?.takeIf { it.text.contains(containing) } }

    @Test
    fun storedPaymentIsBoughtByUssdAndTheCustomerIsTold() {
        val network = UssdNetwork(sokoni("You have successfully purchased Daily 1GB for 0712345678."))
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        val id = pay("TJK1AB2CD3")
        start(network)

        // The row stores 254712345678, but the number is entered as 0712345678 in the menus.
        val sold = waitFor("SUCCESS", id)
        // The offer's root code is dialled, then each menu answered in turn.
        assertEquals(listOf("*544#", "1", "0712345678", "1"), network.log)
        // The stored payment had no offerId; the finished sale holds the only offer stored, priced
        // at the paid 9900 cents.
        assertEquals(offerId, sold.offerId)
        val sms = lastSms("Daily 1GB")
        assertEquals("254712345678", sms.destinationAddress)
        assertEquals("Thank you! Your Daily 1GB bundle has been processed successfully. Receipt: TJK1AB2CD3. Enjoy your bundle!", sms.text)
    }

    @Test
    fun anExpressOfferIsDialledWholeAndItsOneReplyRead() {
        val network = UssdNetwork(sokoni("You have successfully purchased Daily 1GB for 0712345678."))
        // EXPRESS fills {{msisdn}} into the template and dials the whole code at once.
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900, DeliveryMethod.EXPRESS)
        offerOwnText(offerId)
        val id = pay("TJK1AB2CE4")
        start(network)

        sold(id)
        // The offer's own text is its success message.
        lastSms("from Mama Mboga")
        // One dial with every step inside it: *544*1*0712345678*1#.
        assertEquals(listOf("*544*1*0712345678*1#"), network.log)
    }

    @Test
    fun withoutAnActiveSubscriptionNothingIsDialled() = runBlocking<Unit> {
        // Removes the subscription and templates written in setUp; Room does not allow
        // clearAllTables on the main thread, hence the IO dispatcher.
        withContext(Dispatchers.IO) { db.clearAllTables() }
        val network = UssdNetwork(sokoni("You have successfully purchased Daily 1GB"))
        offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        val id = pay("TJK1AB2CD4")
        start(network)
        // The test has no status to wait for, so it waits a fixed 4 seconds and then checks that
        // the row is still PENDING and nothing was dialled.
        Thread.sleep(4000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PENDING", row(id).status)
        assertTrue(network.log.isEmpty())
    }

    @Test
    fun aPassingFailureIsRetriedByTheRetryWorkerUntilItSells() = runBlocking<Unit> {
        // A 10 second carrier delay, so the retry is held back as delayed work.
        settings.setCarrierRetryDelaySeconds(10)
        // Mutable, so the final reply can be changed to a success before the retry runs.
        val menus = sokoni("Sorry we are not able to process your request right now. Please try again later").toMutableMap()
        offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        val id = pay("TJK1AB2CD5")
        start(UssdNetwork(menus))

        val retrying = waitFor("RETRYING", id)
        // The first attempt counts as retry 1.
        assertEquals("TRY_AGAIN_LATER" to 1, retrying.errorType to retrying.retryCount)
        lastSms("failed temporarily. We will automatically retry")
        menus["*544#>1>0712345678>1"] = "You have successfully purchased Daily 1GB for 0712345678."
        // The retry is unique work named "retry_" plus the row id, and exactly one is enqueued.
        val retry = WorkManager.getInstance(context).getWorkInfosForUniqueWork("retry_$id").get().single()
        // Marks the delay as met, so the retry runs now on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(retry.id)
        // The retry succeeds without adding to the count.
        assertEquals(1, sold(id).retryCount)
    }

    @Test
    fun alreadyRecommendedIsRescheduledForTheNextDay() = runBlocking<Unit> {
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        AppSettings.setAutoRescheduleEnabled(context, true)
        AppSettings.setRecoveryStrategy(context, offerId, AppSettings.RecoveryStrategy.RESCHEDULE)
        val id = pay("TJK1AB2CD6")
        start(UssdNetwork(sokoni("0712345678 has already been recommended Daily 1GB today.")))

        waitFor("RESCHEDULED", id)
        // The database is new for each test, so the first scheduled row has id 1.
        val scheduled = db.scheduledTransactionDao().getById(1)!!
        assertEquals(listOf("254712345678", offerId, id), listOf(scheduled.phone, scheduled.offerId, scheduled.linkedTransactionId))
        // The rescheduled sale also sets an alarm to run it later.
        waitUntil("the alarm") { shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.firstOrNull() }
        lastSms("We've scheduled it for")
    }

    @Test
    fun aRescheduleThatRanOutTellsTheCustomerItFailedNotThatItSucceeded() = runBlocking<Unit> {
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        AppSettings.setAutoRescheduleEnabled(context, true)
        AppSettings.setRecoveryStrategy(context, offerId, AppSettings.RecoveryStrategy.RESCHEDULE)
        val repository = AutoReplyTemplateRepository(context)
        // Turns off the only active ALREADY_RECOMMENDED template, so the reply sent must come from
        // a different template.
        repository.setTemplateActive(repository.getActiveTemplatesByType(TemplateType.ALREADY_RECOMMENDED).single(), false)
        val id = pay("TJK1AB2CD7")
        // Uses up every day of rescheduling for this payment, so the sale cannot be moved again
        // and fails instead.
        repeat(AppSettings.getRescheduleMaxDays(context)) { AppSettings.incrementRescheduleCount(context, id) }
        start(UssdNetwork(sokoni("0712345678 has already been recommended Daily 1GB today.")))

        assertEquals("ALREADY_RECOMMENDED", waitFor("FAILED", id).errorType)
        lastSms("we've tried to process your Daily 1GB bundle for 3 days")
    }

    @Test
    fun alreadyRecommendedFallsBackToTheFallbackOffer() = runBlocking<Unit> {
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        // Same price as the first offer but option 2 of the menu.
        val fallbackId = offer("Daily 1.5GB", "*544*2*{{msisdn}}*1#", 9900)
        AppSettings.setAutoFallbackEnabled(context, true)
        AppSettings.setFallbackTargets(context, offerId, listOf(fallbackId))
        AppSettings.setRecoveryStrategy(context, offerId, AppSettings.RecoveryStrategy.FALLBACK)
        val id = pay("TJK1AB2CD8")
        // Adds the option 2 path to the menus, so the fallback sale has replies to read.
        val network = UssdNetwork(sokoni("0712345678 has already been recommended Daily 1GB today.") + mapOf(
            "*544#>2" to "Enter phone number",
            "*544#>2>0712345678" to "Buy Daily 1.5GB for 0712345678?\n1: Confirm",
            "*544#>2>0712345678>1" to "You have successfully purchased Daily 1.5GB for 0712345678.",
        ))
        start(network)

        val fallback = sold(id)
        // The fallback name carries a " (Fallback)" suffix.
        assertEquals(fallbackId to "Daily 1.5GB (Fallback)", fallback.offerId to fallback.offerName)
        // Two full step-by-step sales: the first offer through option 1, then the fallback through
        // option 2.
        assertEquals(listOf("*544#", "1", "0712345678", "1", "*544#", "2", "0712345678", "1"), network.log)
    }

    @Test
    fun alreadyRecommendedSuggestsATopUpToABiggerOffer() = runBlocking<Unit> {
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        // 14900 cents against the paid 9900 leaves 5000 cents to top up.
        val biggerId = offer("Daily 2GB", "*544*3*{{msisdn}}*1#", 14900)
        AppSettings.setAutoTopupEnabled(context, true)
        AppSettings.setTopupTargets(context, offerId, listOf(biggerId))
        AppSettings.setRecoveryStrategy(context, offerId, AppSettings.RecoveryStrategy.TOPUP)
        val id = pay("TJK1AB2CD9")
        start(UssdNetwork(sokoni("0712345678 has already been recommended Daily 1GB today.")))

        // Stored as TOPUP_OPTIONS:<offer id>:<name>:<cents>; 14900 − 9900 = 5000 cents, which the
        // SMS shows as Ksh 50.
        assertEquals("TOPUP_OPTIONS:$biggerId:Daily 2GB:5000", waitFor("AWAITING_TOPUP", id).errorMessage)
        lastSms("To upgrade, top up: Ksh 50 for Daily 2GB.")
    }

    @Test
    fun alreadyRecommendedWithoutARecoveryFailsAndSaysSo() {
        // No recovery strategy is set for this offer, so the reply ends the sale.
        offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        val id = pay("TJK1AB2CE1")
        start(UssdNetwork(sokoni("0712345678 has already been recommended Daily 1GB today.")))

        assertEquals("ALREADY_RECOMMENDED", waitFor("FAILED", id).errorType)
        lastSms("you have already purchased the Daily 1GB bundle today")
    }

    @Test
    fun insufficientAirtimeFailsWithoutRetryAndTheCustomerIsTold() {
        // The offer's own success text is not used for a failure.
        offerOwnText(offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900))
        val id = pay("TJK1AB2CE2")
        start(UssdNetwork(sokoni("Sorry, you do not have sufficient airtime to complete this request.")))

        // The failure is final, and the retry count is not checked.
        assertEquals("INSUFFICIENT_AIRTIME", waitFor("FAILED", id).errorType)
        lastSms("we could not process your Daily 1GB bundle purchase")
    }

    @Test
    fun aMovedMenuOptionIsFoundAgainByItsLabelAndTheTemplatePatched() = runBlocking<Unit> {
        // Step 0 recorded with option 1 labelled "Data Deals" and confirmed.
        val offerId = offer("Daily 1GB", "*544*1*{{msisdn}}*1#", 9900)
        // The menu as recorded by an earlier sale: option 1 was "Data Deals".
        db.offerMenuBaselineDao().insert(OfferMenuBaselineEntity(offerId = offerId, stepIndex = 0, optionSent = "1",
            optionLabel = "Data Deals", menuSnapshot = "1: Data Deals\n2: SMS Deals", isConfirmed = true))
        val id = pay("TJK1AB2CE3")
        // The network now lists "Data Deals" as option 2.
        val network = UssdNetwork(mapOf(
            "*544#" to "Bingwa Sokoni\n1: SMS Deals\n2: Data Deals",
            "*544#>2" to "Enter phone number",
            "*544#>2>0712345678" to "Buy Daily 1GB for 0712345678?\n1: Confirm",
            "*544#>2>0712345678>1" to "You have successfully purchased Daily 1GB for 0712345678.",
        ))
        start(network)

        // The first attempt stops at the changed menu, and the sale completes on the redo, so it
        // counts one retry.
        assertEquals(1, sold(id).retryCount)
        // The stored template is rewritten with option 2 for later sales.
        assertEquals("*544*2*{{msisdn}}*1#", db.offerDao().getById(offerId)!!.ussdTemplate)
        // The root code is dialled twice: once for the attempt that found the moved option, then
        // again for the full sale.
        assertEquals(listOf("*544#", "*544#", "2", "0712345678", "1"), network.log)
    }

    @Test
    fun aRescheduledSaleThatRanIsConfirmedWithTheSeededTemplate() {
        pay("TJK1AB2CE5")
        // Sends the confirmation directly; the greeting takes the customer's first name, in title
        // case, from the stored payment with the same number.
        AutoReplyManager(context).sendOfferConfirmation("254712345678", "Daily 1GB", "TJK1AB2CE5", 9900)
        lastSms("Great news Jane! Your rescheduled Daily 1GB bundle has been processed successfully.")
    }

    @Test
    fun pullingTheHomeToRefreshReadsTheAirtimeBalanceBySilentUssd() {
        // A var because it is replaced below; only the second network's log is read after the
        // second pull, so that log holds just the second dial.
        var network = UssdNetwork(mapOf("*144#" to "Bal: 1,234.50 Ksh. Valid until 31-12-2026"))
        val home = mainScreen().supportFragmentManager.findFragmentById(R.id.fragmentContainer) as HomeDashboardFragment
        val state = ViewModelProvider(home)[HomeDashboardViewModel::class.java].uiState
        val swipe = home.requireView().findViewById<SwipeRefreshLayout>(R.id.homeDashboardSwipeRefreshLayout)
        val figures = home.requireView().findViewById<TextView>(R.id.homeDashboardTextView3)
        // Reads the swipe layout's private listener and calls it directly, as a pull-down gesture
        // would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

        pull.onRefresh()
        // The flag is already set when onRefresh returns.
        assertTrue(state.value.isRefreshingBalance)
        // The grouping comma is dropped: 1,234.50 in the reply is shown as 1234.50.
        waitUntil("the new balance") { figures.text.toString().takeIf { it.endsWith("Balance: Ksh 1234.50") } }
        assertEquals(listOf("*144#"), network.log)
        // The spinner stops once the balance is shown.
        assertFalse(swipe.isRefreshing)

        // A reply with no balance keeps the last figure and says why.
        network = UssdNetwork(mapOf("*144#" to "Sorry, the balance service is unavailable right now."))
        pull.onRefresh()
        val shown = waitUntil("the refresh error") { figures.text.toString().takeIf { it.contains("Sorry, the balance service is unavailable right now.") } }
        // The last good figure stays, followed by " (" and the reply text.
        assertTrue(shown, shown.contains("Balance: Ksh 1234.50 ("))
        assertEquals(listOf("*144#"), network.log)
    }

    private companion object {
        /**
         * 86,400,000 milliseconds.
         */
        const val DAY = 24 * 3600_000L
        /**
         * The subscription id given to the only SIM, in slot 0.
         */
        const val SIM1 = 1
    }
}
