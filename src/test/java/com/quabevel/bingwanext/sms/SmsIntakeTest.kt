/*
 * Feeds M-Pesa, Safaricom and customer SMS into the app as SMS_RECEIVED broadcasts of hand-built
 * GSM PDUs. It checks where each one ends: payment rows, the job queue, chat orders, subscription
 * purchases, sent SMS and started services. setUp grants phone and SMS permissions, simulates one
 * active SIM and the system SMS service, and runs WorkManager work synchronously. It also clears
 * the DataStore settings, turns on USSD automation and auto-reply, and stores a subscription and
 * one Daily 1GB offer. tearDown clears the static USSD state, closes the database and deletes its
 * file. Tests switch the app mode through a shared preference.
 */
package com.quabevel.bingwanext.sms

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.android.internal.telephony.ISms
import app.autoreply.AutoReplyTemplateRepository
import app.discovery.SmsConfirmationStore
import app.settings.AppSettings
import app.settings.dataStore
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AppConfigEntity
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.ui.waitUntil
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.UssdExecutor
import com.quabevel.bingwanext.ussd.UssdTransactionQueue
import com.quabevel.bingwanext.worker.WorkerService
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager
import stubs.hosts.UssdNetwork

/**
 * M-Pesa SMS reach the app as SMS_RECEIVED broadcasts of real GSM PDUs and end in the stored
 * payment and its hand-off by mode, or in their side branch (reversal, subscription payment,
 * Safaricom confirmation, masked payer, shop chat). The shop holds an active subscription, as the
 * app records one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class SmsIntakeTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    private val settings get() = AppSettings(context)
    /**
     * Id of the Daily 1GB offer stored in setUp, which KES 99 payments are expected to match.
     */
    private var offerId = 0L

    @Before
    fun setUp() = runBlocking<Unit> {
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // One active subscription, id SIM1 in slot 0, is the only SIM the app sees.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(SIM1).setSimSlotIndex(0).buildSubscriptionInfo()))
        val telephony = context.getSystemService(TelephonyManager::class.java)
        // Requests for SIM1's TelephonyManager get back the default one.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SIM1, telephony)
        // The phone's SMS service, which SmsManager.getDefault() asks for the SIM it sends from
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISms::class.java)) { _, m, _ ->
            when (m.name) { "getPreferredSmsSubscription" -> SIM1; "asBinder" -> Binder(); else -> if (m.returnType == java.lang.Boolean.TYPE) false else null }
        } as ISms)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
        // SynchronousExecutor makes WorkManager run enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Clears DataStore preferences left by an earlier test before the switches below are set.
        context.dataStore.edit { it.clear() }
        settings.setUssdAutomationEnabled(true)
        settings.setAutoReplyEnabled(true)
        settings.setSim1AutoReply(true)
        val now = System.currentTimeMillis()
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - DAY, endDate = now + 30 * DAY, lastValidatedAt = now))
        AutoReplyTemplateRepository(context).ensureTemplatesExist()
        // Priced at 9900 cents, KES 99. The {{msisdn}} slot takes the buyer's local number, so
        // 0733444555 gives *544*1*0733444555*1#, the code checked in the paybill test.
        offerId = db.offerDao().upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*544*1*{{msisdn}}*1#", priceCents = 9900,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.ADVANCED, isChatVisible = true))
    }

    @After
    fun tearDown() {
        // Reads a static field of AccessibilityController by reflection; statics outlive a single
        // test in the same JVM.
        fun field(name: String) = AccessibilityController::class.java.getDeclaredField(name).apply { isAccessible = true }
        (field("queue").get(null) as UssdTransactionQueue?)?.let {
            (UssdTransactionQueue::class.java.getDeclaredField("running").apply { isAccessible = true }.get(it) as AtomicBoolean).set(false)
        }
        // Nulls the static queue, executor, service, session and appContext, so the next test
        // starts with none.
        listOf("queue", "executor", "service", "session", "appContext").forEach { field(it).set(null, null) }
        // Disconnects the USSD network that any test connected.
        UssdNetwork.current = null
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
        // Deletes the database file as well, so the next test's tables start empty.
        context.deleteDatabase("quabevel_next.db")
    }

    /**
     * Sets app_mode in app_settings; commit writes it synchronously, before the next SMS is sent
     * in.
     */
    private fun mode(mode: String) = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", mode).commit()

    /** The SMS as the radio delivers it: one GSM SMS-DELIVER PDU per part (UCS-2, 67 characters a part). */
    private fun receive(sender: String, body: String) {
        // 67 UCS-2 characters fill 134 bytes, which together with a 6-byte part header fits 140
        // bytes of user data. A 150-character body becomes parts of 67, 67 and 16 characters.
        val parts = body.chunked(67)
        // Only a multi-part message gets the header; its last two bytes are the part count and
        // this part's number, counted from 1.
        val pdus = parts.mapIndexed { i, part -> pdu(sender, part, if (parts.size > 1) byteArrayOf(5, 0, 3, 42, parts.size.toByte(), (i + 1).toByte()) else null) }
        context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", pdus.toTypedArray<Any>()).putExtra("format", "3gpp"))
        // Idling the main looper delivers the broadcast to the registered receivers before receive
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pdu(sender: String, text: String, header: ByteArray?): ByteArray = ByteArrayOutputStream().apply {
        write(0) // no service centre address
        write(if (header != null) 0x44 else 0x04) // SMS-DELIVER, with a user data header for a part
        val digits = sender.removePrefix("+")
        // A numeric sender is written as swapped-nibble digits, padded with F when the count is
        // odd. 0712345678 gives 0x70, 0x21, 0x43, 0x65, 0x87, and 334 gives 0x33, 0xF4.
        if (digits.all { it.isDigit() }) {
            // The length byte counts digits, not bytes: 10 for 0712345678.
            write(digits.length)
            // The type byte depends on whether the sender was given with a leading +.
            write(if (sender.startsWith("+")) 0x91 else 0x81)
            (digits + if (digits.length % 2 == 1) "F" else "").chunked(2).forEach { write(("" + it[1] + it[0]).toInt(16)) }
        } else {
            // Any other sender, such as MPESA or Safaricom, goes in as packed 7-bit characters.
            val packed = septets(sender)
            // The length is given in semi-octets: MPESA's 5 characters take 35 bits, so (35 + 3) /
            // 4 = 9.
            write((sender.length * 7 + 3) / 4)
            write(0xD0)
            write(packed)
        }
        write(0); write(0x08) // protocol, UCS-2
        write(byteArrayOf(0x52, 0x21, 0x71, 0x81.toByte(), 0x12, 0, 0)) // 2025-12-17 18:21:00
        // The optional part header comes first, then the text in UTF-16BE.
        val data = (header ?: ByteArray(0)) + text.toByteArray(Charsets.UTF_16BE)
        // The length byte counts octets here: a one-part text of 67 characters gives 134.
        write(data.size)
        write(data)
    }.toByteArray()

    /**
     * Packs each character's code after the bits already held, least significant bit first, and
     * writes a byte whenever 8 bits are ready. MPESA's 5 characters give 35 bits: four bytes are
     * written inside the loop.
     */
    private fun septets(text: String): ByteArray = ByteArrayOutputStream().apply {
        var bits = 0
        var value = 0
        for (c in text) {
            value = value or (c.code shl bits); bits += 7
            while (bits >= 8) { write(value and 0xFF); value = value ushr 8; bits -= 8 }
        }
        // Fewer than 8 leftover bits still become a final byte; for MPESA, 3 bits remain, making 5
        // bytes in all.
        if (bits > 0) write(value)
    }.toByteArray()

    private fun row(receipt: String) = runBlocking { db.parsedMessageDao().getByReceipt(receipt) }

    /**
     * Waits until SIM1's manager has last sent a text containing the given words and returns those
     * send parameters; only the most recent text sent is checked.
     */
    private fun lastSms(containing: String) =
        waitUntil("an SMS with \"$containing\"") { shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM1)).lastSentTextMessageParams?.takeIf { it.text.contains(containing) } }

    @Test
    fun aMoneyReceivedSmsIsStoredAsAPaymentAndSoldByUssd() = runBlocking<Unit> {
        // Money-received SMS are processed only with this switch on.
        settings.setProcessMpesaReceived(true)
        // Each key is a dial path, the code followed by each reply joined by >; the value is the
        // screen shown, and network.log records what the app sent.
        val network = UssdNetwork(mapOf(
            "*544#" to "Bingwa Sokoni\n1: Data Deals",
            "*544#>1" to "Enter phone number",
            "*544#>1>0712345678" to "Buy Daily 1GB @ Ksh 99 for 0712345678?\n1: Confirm",
            "*544#>1>0712345678>1" to "You have successfully purchased Daily 1GB for 0712345678.",
        ))
        network.connect(context)

        receive("MPESA", "TK12ABC3DE Confirmed.You have received Ksh99.00 from JANE WANJIRU 0712345678 on 17/12/25 at 6:21 PM New M-PESA balance is Ksh3,000.00.")
        val sold = waitUntil("the sale") { row("TK12ABC3DE")?.takeIf { it.status == "SUCCESS" } }
        // Ksh99.00 becomes 9900 cents, the payer's 0712345678 becomes 254712345678, and the amount
        // selects the Daily 1GB offer.
        assertEquals(listOf(9900L, "254712345678", "JANE WANJIRU", offerId), listOf(sold.amountCents, sold.msisdn, sold.customerName, sold.offerId))
        assertEquals(listOf("*544#", "1", "0712345678", "1"), network.log)
        // A receipt SMS quoting the M-Pesa receipt goes out once the sale succeeds.
        lastSms("Receipt: TK12ABC3DE")
    }

    @Test
    fun theSettingsDecideWhichKindsAreProcessedAndEachReceiptIsStoredOnce() = runBlocking<Unit> {
        mode("SERVER")
        val bonga = "TK12ABC3DH Confirmed. You have transferred 99 Bonga Points to MARY ATIENO 0711222333 on 1/2/26 at 9:05 AM."
        // With Bonga processing off, the SMS leaves no row; the one-second sleep gives the intake
        // time to act before the absence is checked.
        receive("MPESA", bonga)
        Thread.sleep(1_000)
        assertNull(row("TK12ABC3DH"))

        settings.setProcessBonga(true)
        // The same SMS arrives twice, yet only one payment row and one active job may result.
        receive("MPESA", bonga)
        receive("MPESA", bonga)
        waitUntil("the Bonga payment") { row("TK12ABC3DH") }
        Thread.sleep(1_000)
        assertEquals(1, db.parsedMessageDao().countAll())
        assertEquals(1, db.jobQueueDao().getActiveJobs().size)
    }

    @Test
    fun onTheMasterAPaybillPaymentBecomesAJobForAWorker() = runBlocking<Unit> {
        mode("SERVER")
        // The payer is 254722000111, but the account number 0733444555 names the line to serve.
        receive("MPESA", "TK12ABC3DF Confirmed. Ksh99.00 received from JANE WANJIKU 254722000111. Account Number 0733444555 New Utility balance is Ksh5,000.00")

        val job = waitUntil("the job") { runBlocking { db.jobQueueDao().getJobByReceipt("TK12ABC3DF") } }
        val payload = JSONObject(job.payload)
        // The USSD code uses the local account number, while msisdn is in 254 form and amount is
        // KES 99.
        assertEquals(listOf("*544*1*0733444555*1#", "254733444555", 99, offerId),
            listOf(payload.getString("ussd_code"), payload.getString("msisdn"), payload.getInt("amount"), job.offerId))
        // On the master, the payment stays PENDING with the matched offer while the job waits for
        // a worker.
        assertEquals("PENDING" to offerId, row("TK12ABC3DF")!!.let { it.status to it.offerId })
    }

    @Test
    fun aPaymentNoOfferCostsIsStoredUnmatchedAndThePayerOfferedATopUp() {
        AppSettings.setUnmatchedTopupEnabled(context, true)
        // KES 77 matches no offer.
        receive("MPESA", "TK12ABC3DG Confirmed. Ksh77.00 received from 254733444555 PETER OTIENO. Account balance is Ksh900.00.")

        val unmatched = waitUntil("the unmatched payment") { row("TK12ABC3DG")?.takeIf { it.status == "FAILED" } }
        assertEquals("UNMATCHED_OFFER", unmatched.errorType)
        // The top-up SMS to the payer quotes the 22 shillings between the 77 paid and the Daily
        // 1GB price of 99.
        assertEquals("254733444555", lastSms("Ksh 22 for Daily 1GB").destinationAddress)
    }

    @Test
    fun aChatOrderWaitingForThePaymentTakesItFirst() = runBlocking<Unit> {
        mode("SERVER")
        // The order waits for 9900 cents from 254711000222, delivers to 0722000111 and expires a
        // minute from now.
        val orderId = db.chatOrderDao().insert(ChatOrderEntity(sessionId = 1, customerMsisdn = "254711000222", recipientMsisdn = "0722000111",
            offerId = offerId, offerName = "Daily 1GB", amountCents = 9900, status = "AWAITING_PAYMENT", expiresAt = System.currentTimeMillis() + 60_000))
        db.workerDao().insertWorker(WorkerDeviceEntity(id = "w1", deviceName = "Tecno", ipAddress = "127.0.0.1"))

        receive("MPESA", "TK12ABC3DJ Confirmed. Ksh99.00 received from 254711000222 JOHN KAMAU. Account balance is Ksh900.00.")
        val order = waitUntil("the paid order") { runBlocking { db.chatOrderDao().getById(orderId) }?.takeIf { it.jobId != null } }
        assertEquals("TK12ABC3DJ", order.mpesaReceipt)
        // The order's job delivers to the recipient; the payment itself is not sold again.
        assertEquals("*544*1*0722000111*1#", JSONObject(db.jobQueueDao().getJobById(order.jobId!!)!!.payload).getString("ussd_code"))
        // No payment row is kept for a receipt that paid a chat order.
        assertNull(row("TK12ABC3DJ"))
    }

    @Test
    fun aReversalLatchesItsReceiptAndStopsAllWorkOnIt() = runBlocking<Unit> {
        mode("SERVER")
        // Builds a reversal notice naming the receipt it reverses.
        fun reversal(receipt: String) = "A reversal transaction has been initiated by Organization SHOP A for receipt number $receipt. " +
            "Amount KSH.99.00 will be sent back to JANE WANJIKU. Please await confirmation."
        receive("MPESA", "TK12ABC3DK Confirmed. Ksh99.00 received from 254722000111 JANE WANJIKU. Account balance is Ksh900.00.")
        val job = waitUntil("the job") { runBlocking { db.jobQueueDao().getJobByReceipt("TK12ABC3DK") } }

        receive("MPESA", reversal("TK12ABC3DK"))
        // The reversal marks the stored payment REVERSED and cancels its job.
        waitUntil("the reversal") { row("TK12ABC3DK")?.takeIf { it.status == "REVERSED" } }
        assertEquals("CANCELLED", db.jobQueueDao().getJobById(job.id)!!.status)

        // A payment whose reversal came first is stored reversed and goes nowhere.
        receive("MPESA", reversal("TK12ABC3DL"))
        // A reversal for a receipt not yet seen is kept in the reversed-receipt table until the
        // payment arrives.
        waitUntil("the latch") { runBlocking { db.reversedReceiptDao().getByReceipt("TK12ABC3DL") } }
        receive("MPESA", "TK12ABC3DL Confirmed. Ksh99.00 received from 254722000111 JANE WANJIKU. Account balance is Ksh900.00.")
        assertEquals("REVERSED", waitUntil("the payment") { row("TK12ABC3DL") }.status)
        assertNull(db.jobQueueDao().getJobByReceipt("TK12ABC3DL"))
    }

    @Test
    fun aMaskedPayerIsAskedOf334AndResolvedByTheReply() = runBlocking<Unit> {
        mode("SERVER")
        AppSettings.setAutoResolveMaskedEnabled(context, true)
        // The payer's number arrives masked with ***.
        receive("MPESA", "TK12ABC3DM Confirmed. Ksh99.00 received from 254733***555 PETER OTIENO. Account balance is Ksh900.00.")

        val masked = waitUntil("the masked payment") { row("TK12ABC3DM") }
        // The payment waits as PENDING_RESOLUTION, keeps the masked number and records that the
        // query was sent.
        assertEquals(listOf("PENDING_RESOLUTION", "254733***555", true), listOf(masked.status, masked.maskedMsisdn, masked.maskedAutoForwarded))
        // The query to 334 goes out as a multipart message, so it is read from the multipart
        // parameters.
        val asked = waitUntil("the 334 query") { shadowOf(SmsManager.getSmsManagerForSubscriptionId(SIM1)).lastSentMultipartTextMessageParams }
        assertEquals("334", asked.destinationAddress)

        // 334's reply pairs the receipt with the full number 0733444555.
        receive("334", "TK12ABC3DM: 0733444555 PETER OTIENO")
        val resolved = waitUntil("the resolved payer") { row("TK12ABC3DM")?.takeIf { it.msisdnResolved } }
        // The resolved number is stored in 254 form with SAFARICOM_334 as its source, and the job
        // made afterwards carries it.
        assertEquals(listOf("254733444555", "SAFARICOM_334"), listOf(resolved.msisdn, resolved.msisdnSource))
        assertEquals("254733444555", JSONObject(waitUntil("the job") { runBlocking { db.jobQueueDao().getJobByReceipt("TK12ABC3DM") } }.payload).getString("msisdn"))
    }

    @Test
    fun aSafaricomConfirmationSettlesASaleThatEndedConfirming() = runBlocking<Unit> {
        val id = db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TK12ABC3DN", amountCents = 9900, msisdn = "254712345678",
            customerName = "JANE WANJIRU", raw = "payment", status = "PROCESSING", offerId = offerId))
        // The USSD ran out after its last step: the sale waits for Safaricom's SMS.
        UssdExecutor(context).handleOutcome(id, false, "TIMEOUT_AFTER_CONFIRM", "No USSD menu within 15s", "Request is being processed")
        assertEquals("CONFIRMING", db.parsedMessageDao().getById(id)!!.status)

        // Safaricom's purchase SMS names the offer and the sale's number, 0712345678.
        receive("Safaricom", "You have bought Daily 1GB for 0712345678. Valid until 23:59.")
        waitUntil("the sale") { runBlocking { db.parsedMessageDao().getById(id) }?.takeIf { it.status == "SUCCESS" } }
        lastSms("Receipt: TK12ABC3DN")
        // The pending match is gone once it has been used.
        assertNull(SmsConfirmationStore.findPendingMatch(context, "0712345678"))

        // On a worker the master is told the job is done (cloud relay).
        mode("WORKER")
        // A pending confirmation for 254712345678 tied to job-7.
        SmsConfirmationStore.savePending(context, 7, "254712345678", "job-7", null)
        receive("Safaricom", "You have bought Daily 1GB for 0712345678.")
        // On a worker, the match is reported by starting WorkerService with
        // ACTION_REPORT_CLOUD_RESULT, carrying job_id and status.
        val report = waitUntil("the report") { shadowOf(context).nextStartedService?.takeIf { it.action == WorkerService.ACTION_REPORT_CLOUD_RESULT } }
        assertEquals("job-7" to "SUCCESS", report.getStringExtra("job_id") to report.getStringExtra("status"))
    }

    @Test
    fun aSubscriptionPaymentConfirmationResolvesThePendingPurchase() = runBlocking<Unit> {
        // The business name that a paid-to SMS must name to count as a subscription payment.
        db.appConfigDao().setValue(AppConfigEntity("mpesa_business_name", "QUABEVEL LTD"))
        // A KES 500 subscription purchase waiting for its M-Pesa SMS.
        val tx = db.subscriptionTransactionDao().insert(SubscriptionTransactionEntity(receipt = "ref-1", amountKes = 500, planType = "Monthly",
            planDetails = "1 Month Subscription", status = "AWAITING_SMS"))

        // Ksh500.00 paid to the configured name settles the purchase as SUCCESS.
        receive("MPESA", "TK12ABC3DP Confirmed. Ksh500.00 paid to QUABEVEL LTD. on 17/12/25 at 6:30 PM.New M-PESA balance is Ksh1,000.00.")
        waitUntil<Any>("the purchase") { runBlocking { db.subscriptionTransactionDao().getById(tx) }?.takeIf { it.status == "SUCCESS" } }
    }

    @Test
    fun aCustomersChatSmsGoesToTheShopOrOnAWorkerToItsMaster() = runBlocking<Unit> {
        AppSettings.setChatOrderingEnabled(context, true)
        // A customer's message from a number with a leading + asks for the chat menu.
        receive("+254711000222", "Offers")
        val reply = waitUntil("the menu") { shadowOf(SmsManager.getDefault()).lastSentTextMessageParams }
        assertEquals("+254711000222", reply.destinationAddress)
        // The offer's 9900 cents appear as KES 99 in the numbered menu.
        assertTrue(reply.text, reply.text.contains("1. Daily 1GB - KES 99"))

        mode("WORKER")
        receive("+254711000222", "1")
        // On a worker, the SMS is forwarded by starting WorkerService with
        // ACTION_FORWARD_CHAT_SMS.
        val forward = waitUntil("the forward") { shadowOf(context).nextStartedService?.takeIf { it.action == WorkerService.ACTION_FORWARD_CHAT_SMS } }
        val payload = JSONObject(forward.getStringExtra("payload")!!)
        // The forwarded payload carries the sender, the body and the chat-visible offer ids as a
        // JSON array string.
        assertEquals(listOf("+254711000222", "1", "[$offerId]"), listOf(payload.getString("sender"), payload.getString("body"), payload.getString("chat_visible_offer_ids")))
    }

    @Test
    fun theTransactionsNotificationShowsThePaymentsWaiting() = runBlocking<Unit> {
        // The service is created directly, not started, and destroyed by hand at the end.
        val service = Robolectric.buildService(SmsProcessingService::class.java).create().get()
        // A payment stored with the entity's default status, which the notification text counts.
        db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TK12ABC3DQ", amountCents = 9900, msisdn = "254712345678", raw = "payment"))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitUntil("the count") { notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TEXT) == "Pending: 1 | Idle" } }
        service.onDestroy()
    }

    companion object {
        /**
         * Subscription id of the only SIM the app sees.
         */
        private const val SIM1 = 1
        /**
         * One day in milliseconds, 86,400,000.
         */
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}
