/*
 * Runs ChatReplyGenerator's SMS shop through conversation, payment and delivery, with shadows that
 * record USSD dialogs and sent texts. setUp grants permissions, turns on automatic time, installs
 * a synchronous WorkManager, inserts an active Monthly subscription, enables chat ordering with a
 * buy-goods till and adds one chat-visible offer. Tests either broadcast SMS as radio PDUs or call
 * generateReply, processMessage and completePayment directly; fleet tests set app_mode SERVER, so
 * paid orders become jobs. tearDown stops any BackOffice, resets AccessibilityController's static
 * fields and its queue's running flag, and deletes the database.
 */
package app.orders

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.provider.Telephony
import android.telephony.SmsManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.cloud.DeviceInfoProvider
import app.settings.AppSettings
import com.quabevel.bingwanext.cloud.OnlineOrderPollerWorker
import com.quabevel.bingwanext.cloud.ShopConnectionModeWorker
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.ui.waitUntil
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.UssdTransactionQueue
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.hosts.BackOffice
import stubs.hosts.UssdNetwork

/**
 * The SMS shop: a customer's conversation with ChatReplyGenerator (menu, direct order, each
 * state), the paid order sold through the USSD stand-in or a fleet worker, and paid online orders
 * claimed from the back-office stand-in. The shop holds an active subscription, as the app records one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class, SimSms::class])
class ChatOrderingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use picks up the current DatabaseProvider instance.
     */
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    /**
     * A new generator on each use, so conversation state must persist outside the object for
     * multi-step replies to work.
     */
    private val shop get() = ChatReplyGenerator(context)
    private var offerId = 0L
    private var backOffice: BackOffice? = null

    private fun reply(text: String) = runBlocking { shop.generateReply(CUSTOMER, text, null) }
    private fun order(id: Long): ChatOrderEntity = runBlocking { db.chatOrderDao().getById(id)!! }

    @Before
    fun setUp() = runBlocking<Unit> {
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME, 1)
        Settings.Global.putInt(context.contentResolver, Settings.Global.AUTO_TIME_ZONE, 1)
        // SynchronousExecutor runs enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AppSettings(context).setUssdAutomationEnabled(true)
        val now = System.currentTimeMillis()
        // Started a day ago, ending in thirty days and validated now, so the shop holds an active
        // subscription.
        db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - DAY, endDate = now + 30 * DAY, lastValidatedAt = now))
        AppSettings.setChatOrderingEnabled(context, true)
        AppSettings.setPaymentOptionType(context, "buy_goods")
        AppSettings.setPaymentOptionNumber(context, "123456")
        // {{msisdn}} is filled with the recipient; for 0722000111 the code becomes
        // "*544*1*0722000111*1#", as the fleet test asserts.
        offerId = db.offerDao().upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*544*1*{{msisdn}}*1#", priceCents = 9900,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.ADVANCED, isChatVisible = true))
    }

    @After
    fun tearDown() {
        backOffice?.stop()
        val controller = AccessibilityController::class.java
        fun field(name: String) = controller.getDeclaredField(name).apply { isAccessible = true }
        (field("queue").get(null) as UssdTransactionQueue?)?.let {
            (UssdTransactionQueue::class.java.getDeclaredField("running").apply { isAccessible = true }.get(it) as AtomicBoolean).set(false)
        }
        // With these cleared, AccessibilityController.initialize in startNetwork starts from
        // nothing.
        listOf("queue", "executor", "service", "session", "appContext").forEach { field(it).set(null, null) }
        UssdNetwork.current = null
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
        context.deleteDatabase("quabevel_next.db")
    }

    /** The network sells Daily 1GB to [recipient] through *544#, as the app's USSD engine runs it. */
    private fun startNetwork(recipient: String) = UssdNetwork(mapOf(
        "*544#" to "Bingwa Sokoni\n1: Data Deals",
        "*544#>1" to "Enter phone number",
        "*544#>1>$recipient" to "Buy Daily 1GB for $recipient?\n1: Confirm",
        "*544#>1>$recipient>1" to "You have successfully purchased Daily 1GB for $recipient.",
    )).also { it.connect(context); AccessibilityController.initialize(context) }

    /** The SMS as the radio delivers it to the app's receiver: one GSM SMS-DELIVER PDU in UCS-2. */
    private fun receive(sender: String, body: String) {
        val pdu = ByteArrayOutputStream().apply {
            write(0); write(0x04)
            // Digits are swapped in pairs and padded with F when odd: "12345" becomes "12345F",
            // written as 0x21, 0x43, 0xF5; the length byte counts digits.
            if (sender.all { it.isDigit() }) {
                write(sender.length); write(0x81)
                (sender + if (sender.length % 2 == 1) "F" else "").chunked(2).forEach { write(("" + it[1] + it[0]).toInt(16)) }
            } else {
                // Alphanumeric sender: GSM 7-bit septets
                var bits = 0; var value = 0
                val packed = ByteArrayOutputStream()
                // Each character's 7 bits are appended above the bits still pending, and a byte
                // goes out whenever 8 or more are held; "MPESA" is 35 bits, giving 4 bytes here.
                for (c in sender) { value = value or (c.code shl bits); bits += 7; while (bits >= 8) { packed.write(value and 0xFF); value = value ushr 8; bits -= 8 } }
                // The 3 leftover bits from "MPESA" become a fifth byte.
                if (bits > 0) packed.write(value)
                // The length counts semi-octets: 5 characters are 35 bits, and (35 + 3) / 4 = 9.
                write((sender.length * 7 + 3) / 4); write(0xD0); write(packed.toByteArray())
            }
            write(0); write(0x08)
            write(byteArrayOf(0x52, 0x21, 0x71, 0x81.toByte(), 0x12, 0, 0))
            // UTF-16BE takes two bytes per character, so "1" has a length of 2.
            val data = body.toByteArray(Charsets.UTF_16BE)
            write(data.size); write(data)
        }.toByteArray()
        context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"))
    }

    private fun smsTo(phone: String, previous: String? = null) =
        waitUntil("an SMS to $phone") { shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.takeIf { it.destinationAddress == phone && it.text != previous } }.text

    @Test
    fun aCustomersSmsConversationEndsInAPaidOrderSoldByUssdAndTheCustomerIsToldItWasDelivered() {
        // The padded, capitalized keyword still brings up the menu.
        receive(CUSTOMER, " Offers ")
        val menu = smsTo(CUSTOMER)
        assertEquals("Reply with the number of the offer you want:\n1. Daily 1GB - KES 99\nReply with a number, e.g. 1", menu)
        receive(CUSTOMER, "1")
        val chosen = smsTo(CUSTOMER, menu)
        assertEquals("You chose Daily 1GB (KES 99). Reply with the phone number to receive it.", chosen)
        // The spaced number is stored as 0722000111, as the next reply shows.
        receive(CUSTOMER, "0722 000 111")
        val placed = smsTo(CUSTOMER, chosen)
        assertTrue(placed, placed.startsWith("Order placed!\nDaily 1GB to 0722000111\n\nSend KES 99 to complete your order. Buy goods till: 123456"))
        // The order is found by the customer's number and 9900 cents, the fields the payment below
        // matches on.
        val order = runBlocking { db.chatOrderDao().findAwaitingPayment("254711000222", 9900) }!!
        val network = startNetwork("0722000111")

        // The confirmation from MPESA pays 99.00 from 254711000222, matching the awaiting order.
        receive("MPESA", "TJK1AB2CD3 Confirmed. Ksh99.00 received from 254711000222 JOHN KAMAU. Account balance is Ksh900.00.")
        waitUntil("the order delivered") { order(order.id).takeIf { it.status == "FULFILLED" } }
        // The log holds the dialled code and then each reply: the menu option, the recipient and
        // the confirmation.
        assertEquals(listOf("*544#", "1", "0722000111", "1"), network.log)
        assertEquals("TJK1AB2CD3", order(order.id).mpesaReceipt)
        // The delivery SMS goes to the customer's number in its 07 form.
        assertEquals("Your order has been delivered! Daily 1GB sent to 0722000111. Thank you!", smsTo("0711000222"))
    }

    @Test
    fun aDirectOrderSkipsTheMenuAndAnUnknownPriceListsThePrices() = runBlocking<Unit> {
        // With no offer at 75, the reply lists the available prices and no order is created.
        assertEquals("No offer costs KES 75. Available prices: 99", reply("0722000111 75").smsReply)
        assertEquals(0, db.chatOrderDao().count())
        // Only a whole message of number and price is an order, not one that starts with them.
        assertFalse(reply("0722000111 99 asante").wasHandled)
        assertEquals(0, db.chatOrderDao().count())

        // Price first with a comma also places an order.
        val placed = reply("99, 0722000111")
        val order = order(placed.orderId!!)
        assertEquals(listOf("254711000222", "0722000111", 9900L, "AWAITING_PAYMENT"), listOf(order.customerMsisdn, order.recipientMsisdn, order.amountCents, order.status))
        // An unpaid order lapses after the shop's order expiry (30 minutes unless set).
        assertEquals(30 * 60_000.0, (order.expiresAt - order.createdAt).toDouble(), 5_000.0)
    }

    @Test
    fun eachConversationStateAnswersItsOwnWay() = runBlocking<Unit> {
        AppSettings.setChatOrderingEnabled(context, false)
        assertFalse(reply("offers").wasHandled)
        AppSettings.setChatOrderingEnabled(context, true)
        // Without a session ordinary text is left alone.
        assertFalse(reply("hello").wasHandled)

        reply("OFFERS")
        // The range reads "1-1" because one offer is chat-visible.
        assertEquals("Invalid selection. Please choose 1-1.", reply("7").smsReply)
        assertEquals(SmsTemplates.Key.INVALID_SELECTION.defaultMessage, reply("abc").smsReply)
        reply("1")
        assertEquals(SmsTemplates.Key.INVALID_PHONE.defaultMessage, reply("12345").smsReply)
        val placed = reply("0722000111")
        // Any text while an order awaits payment gets a reminder for that same order.
        val reminder = reply("did you get it?")
        assertEquals(placed.orderId, reminder.orderId)
        assertTrue(reminder.smsReply!!.startsWith("You have a pending order for Daily 1GB (KES 99) to 0722000111."))

        // A payment of another amount or from another number completes nothing.
        assertFalse(shop.completePayment("254711000222", 5000, "TJK0000001", null))
        assertFalse(shop.completePayment("254799999999", 9900, "TJK0000002", null))
        assertEquals("AWAITING_PAYMENT", order(placed.orderId!!).status)
        // The whole conversation is kept for the chat screen.
        assertEquals(15, db.chatMessageDao().getMessageCount("254711000222"))
    }

    @Test
    fun theSellersTemplatesAreWhatTheCustomerGetsAndADisabledOneIsSilent() {
        // A saved header replaces the default at the top of the menu.
        SmsTemplates.save(context, SmsTemplates.Key.OFFER_MENU_HEADER, "Bei zetu leo:")
        SmsTemplates.setEnabled(context, SmsTemplates.Key.NO_MATCHING_OFFER, false)
        assertTrue(reply("offers").smsReply!!.startsWith("Bei zetu leo:\n1. Daily 1GB - KES 99"))
        // With NO_MATCHING_OFFER disabled, an unknown price gets no answer and is not handled.
        assertFalse(reply("0722000111 75").wasHandled)
        SmsTemplates.resetAll(context)
        assertEquals(SmsTemplates.Key.OFFER_MENU_HEADER.defaultMessage, SmsTemplates.currentMessage(context, SmsTemplates.Key.OFFER_MENU_HEADER))
    }

    @Test
    fun onAFleetTheOrderIsAWorkersJobAndTheDeliveredSmsGoesOutThroughTheWorker() = runBlocking<Unit> {
        // commit writes synchronously, so the mode is in place before the next call.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").commit()
        db.workerDao().insertWorker(WorkerDeviceEntity(id = "w1", deviceName = "Tecno", ipAddress = "127.0.0.1"))
        // The worker forwarded the customer's SMS with its own shop settings.
        val placed = shop.processMessage("254711000222", "0722000111 99", "w1", emptyList(), "Mpesa Phone: 0799000111", 15, true, true, "0700 100 200")
        assertTrue(placed.smsReply!!.contains("Mpesa Phone: 0799000111"))
        // The customer's number in its 07 form still completes the order placed under
        // 254711000222.
        assertTrue(shop.completePayment("0711000222", 9900, "TJK1AB2CD4", System.currentTimeMillis()))

        val job = db.jobQueueDao().getJobById(order(placed.orderId!!).jobId!!)!!
        assertEquals("*544*1*0722000111*1#" to "TJK1AB2CD4", JSONObject(job.payload).getString("ussd_code") to job.receipt)
        // The worker's result, as the master's LAN server records it.
        JobQueueManager(context).recordResultStatus(job.id, "SUCCESS", null, "TJK1AB2CD4")
        assertEquals("FULFILLED", order(placed.orderId!!).status)
        val sms = db.jobQueueDao().getActiveJobs().single { it.type == "SMS" }
        assertEquals(listOf("w1", "0711000222", "Your order has been delivered! Daily 1GB sent to 0722000111. Thank you!"),
            listOf(sms.targetWorkerId, JSONObject(sms.payload).getString("msisdn"), sms.rawMessage))
    }

    @Test
    fun onAFleetWithNoWorkerForTheOfferThePaidOrderFailsAndTheCustomerIsTold() = runBlocking<Unit> {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").commit()
        AppSettings.setSupportContact(context, "0700 100 200")
        // No worker row exists, so no worker sells the offer.
        val placed = shop.processMessage("254711000222", "0722000111 99", "w1", emptyList(), null, null, null, null, null)
        shop.completePayment("254711000222", 9900, "TJK1AB2CD5", null)

        assertEquals("No worker is configured to handle Daily 1GB (KES 99)", order(placed.orderId!!).errorMessage)
        // The failure SMS carries the support contact set above and the order's error.
        assertEquals("Sorry, we couldn't complete your order for Daily 1GB. Please contact 0700 100 200. Error: No worker is configured to handle Daily 1GB (KES 99)",
            db.jobQueueDao().getActiveJobs().single { it.type == "SMS" }.rawMessage)
    }

    private fun onlineShop(): BackOffice {
        // The stored email selects whose online orders are polled.
        context.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).edit().putString("user_email", "agent@shop.ke").commit()
        return BackOffice("test-key").startFor(context).also { backOffice = it }.apply {
            // A PAID, PENDING row for this agent and offer, as the poller claims.
            rows("online_orders").add(JSONObject().put("id", "ord-1").put("agent_id", "agent@shop.ke").put("offer_id", offerId)
                .put("customer_phone", "254722000111").put("paying_phone", "254711000222").put("amount_cents", 9900)
                .put("offer_name", "Daily 1GB").put("mpesa_receipt", "TJK9ONLINE1").put("payment_status", "PAID").put("fulfillment_status", "PENDING"))
        }
    }

    @Test
    fun aPaidOnlineOrderIsClaimedSoldAndReportedBack() {
        val online = onlineShop().rows("online_orders").single()
        val network = startNetwork("0722000111")

        // The poller marks the row PROCESSING before selling; online is the host's own object, so
        // changes show in it.
        assertEquals(Result.success(), runBlocking { TestListenableWorkerBuilder<OnlineOrderPollerWorker>(context).build().doWork() })
        assertEquals("PROCESSING", online.getString("fulfillment_status"))
        waitUntil("the order reported") { online.takeIf { it.getString("fulfillment_status") == "COMPLETED" } }
        assertEquals(listOf("*544#", "1", "0722000111", "1"), network.log)
        assertTrue(online.isNull("fulfillment_error"))
    }

    @Test
    fun anOnlineOrderNoWorkerSellsWaitsQueuedAndTheSellerIsWarned() = runBlocking<Unit> {
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").commit()
        val online = onlineShop().rows("online_orders").single()

        // One order is claimed on this poll.
        assertEquals(1, OnlineOrderPollerWorker.poll(context, "push"))
        val order = db.chatOrderDao().findByOnlineOrderId("ord-1")!!
        // With no worker, the order stays FULFILLING behind a job that carries the receipt.
        assertEquals("FULFILLING" to "TJK9ONLINE1", order.status to db.jobQueueDao().getJobById(order.jobId!!)!!.receipt)
        assertEquals("Waiting for a worker that sells Daily 1GB", online.getString("fulfillment_error"))
        val alert = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Online order waiting for a worker", shadowOf(alert).contentTitle)
        // A second poll finds nothing more to claim.
        assertEquals(0, OnlineOrderPollerWorker.poll(context, "periodic"))
    }

    @Test
    fun theShopReportsItsConnectionModeToTheBackOffice() = runBlocking<Unit> {
        // The row's device_id is this device's id, so the worker updates this row.
        val shopRow = JSONObject().put("agent_id", "agent@shop.ke").put("device_id", DeviceInfoProvider.getAndroidId(context))
        onlineShop().rows("agent_mpesa_config").add(shopRow)
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").putString("fleet_connection_mode", "cloud").commit()

        assertEquals(Result.success(), TestListenableWorkerBuilder<ShopConnectionModeWorker>(context).build().doWork())
        assertEquals("cloud", shopRow.getString("connection_mode"))
        // The worker also remembers the mode it reported.
        assertEquals("cloud", ShopConnectionModeWorker.getReportedMode(context))
    }

    private companion object {
        const val CUSTOMER = "254711000222"
        const val DAY = 24 * 3600_000L
    }
}
