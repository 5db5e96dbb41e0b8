/*
 * Runs scheduled data sales end to end under Robolectric. SaleBench sets up a shop in a given app
 * mode and tears all of it down in close. That shop is a subscription, one offer, a scripted USSD
 * network, the accessibility controller, a synchronous WorkManager and, for a worker, a local HTTP
 * server acting as master. Tests trigger a scheduled row through its alarm broadcast or a boot
 * broadcast. They then poll the database, the shadow AlarmManager, started services or the
 * server's captured requests. The screen test drives ScheduledTransactionsActivity through pause,
 * resume, cancel and history clearing, and the last test checks the entity's repeat arithmetic
 * directly without a bench.
 */
package com.quabevel.bingwanext.worker

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.dashboard.ScheduledTransactionAdapter
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.ui.ScheduledTransactionsActivity
import com.quabevel.bingwanext.ui.pressDialogButton
import com.quabevel.bingwanext.ui.row
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.UssdTransactionQueue
import fi.iki.elonen.NanoHTTPD
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.hosts.UssdNetwork

/**
 * A shop as the app runs it for a sale in [mode]: an active subscription recorded as the app
 * records one, the offer "Daily 1GB", the USSD network with the accessibility service bound, the
 * transaction queue started as at the app's start, WorkManager, and the master server a worker
 * reports to (on this machine, through the worker's stored server address).
 */
class SaleBench(mode: String) {
    val context: Application = ApplicationProvider.getApplicationContext()
    val db: AppDatabase get() = DatabaseProvider.get(context)
    /**
     * Scripted replies keyed by the dialled code followed by each answer sent so far, joined by
     * '>'; a sale walks all four keys, which is why each sale adds four entries to the network
     * log.
     */
    val network = UssdNetwork(mapOf(
        "*544#" to "Bingwa Sokoni\n1: Data Deals\n2: SMS Deals",
        "*544#>1" to "Enter phone number",
        "*544#>1>0712345678" to "Buy Daily 1GB @ Ksh 99 for 0712345678?\n1: Confirm\n2: Cancel",
        "*544#>1>0712345678>1" to "You have successfully purchased Daily 1GB for 0712345678.",
    ))
    /**
     * A getter so each read takes the shadow of the current AlarmManager; tests read its
     * scheduledAlarms to see what the app armed.
     */
    val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /** Path → body of the last request the master (for a worker) got. */
    val reports = ConcurrentHashMap<String, JSONObject>()
    /**
     * Listens on port 8080 of this machine once started, which init does only in WORKER mode;
     * NanoHTTPD serves requests on its own threads, hence the concurrent map above.
     */
    private val master = object : NanoHTTPD("127.0.0.1", 8080) {
        override fun serve(session: IHTTPSession): Response {
            // parseBody puts a raw, non-form request body under the key postData, and getValue
            // throws if no body was posted; each path keeps only its latest body.
            reports[session.uri] = JSONObject(HashMap<String, String>().also { session.parseBody(it) }.getValue("postData"))
            return newFixedLengthResponse(Response.Status.OK, "application/json", "{\"success\":true}")
        }
    }
    /**
     * Id of the Daily 1GB offer, taken from the upsert in init and used as the default offer of
     * each scheduled row.
     */
    val offerId: Long

    init {
        // The view-model factory keeps the first test's application; the screens get this one's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // With a SynchronousExecutor, work enqueued through WorkManager runs on the enqueuing
        // thread, so it finishes within the same polling loop.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // commit writes synchronously, so the mode and the worker's server address are stored
        // before any app code created below reads them.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", mode).commit()
        context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).edit().putString("last_server_ip", "127.0.0.1").commit()
        val now = System.currentTimeMillis()
        offerId = runBlocking {
            // A monthly subscription that began a day ago and ends 30 days from now, validated
            // just now, so sales are allowed for the whole test.
            db.subscriptionDao().insert(SubscriptionEntity(planType = "Monthly", startDate = now - DAY, endDate = now + 30 * DAY, lastValidatedAt = now))
            db.offerDao().upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*544*1*{{msisdn}}*1#", priceCents = 9900,
                category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.ADVANCED))
        }
        network.connect(context)
        AccessibilityController.initialize(context)
        // Only a worker reports to a master, so the server runs only in WORKER mode, while close
        // stops it in every mode.
        if (mode == "WORKER") master.start()
    }

    /**
     * Undoes init so the next test starts clean: stops the server, clears the queue's running
     * flag, nulls five static fields of the controller, drops the current network, and closes and
     * forgets the database singleton.
     */
    fun close() {
        master.stop()
        val field = { name: String -> AccessibilityController::class.java.getDeclaredField(name).apply { isAccessible = true } }
        (field("queue").get(null) as UssdTransactionQueue?)?.let {
            (UssdTransactionQueue::class.java.getDeclaredField("running").apply { isAccessible = true }.get(it) as AtomicBoolean).set(false)
        }
        listOf("queue", "executor", "service", "session", "appContext").forEach { field(it).set(null, null) }
        UssdNetwork.current = null
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    /**
     * Reads a scheduled row by id; the !! turns a missing row into a NullPointerException that
     * fails the test rather than a null the probe would keep polling on.
     */
    fun scheduled(id: Long) = runBlocking { db.scheduledTransactionDao().getById(id)!! }

    /**
     * Inserts a scheduled sale of the bench offer for 9900 cents at the given time and returns the
     * insert result, used as its id; status and offer can be overridden to build rows that should
     * not run.
     */
    fun schedule(at: Long, status: String = "SCHEDULED", offer: Long = offerId) = runBlocking {
        db.scheduledTransactionDao().insert(ScheduledTransactionEntity(phone = "0712345678", offerId = offer, offerName = "Daily 1GB",
            offerPrice = 9900, scheduledAt = at, status = status))
    }

    /** Fires the one alarm set, as the system does when its time comes. */
    fun fireAlarm() = alarms.fireAlarm(alarms.scheduledAlarms.single())

    /** The broadcast the alarm of scheduled sale [id] sends. */
    fun alarmFor(id: Long) = context.sendBroadcast(Intent("com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION")
        .setClass(context, ScheduledTransactionAlarmReceiver::class.java).putExtra("transaction_id", id))

    /**
     * Polls for up to 40 s of wall time: each round advances the main looper's clock by 25 ms,
     * probes, then sleeps 25 ms of real time; the first non-null probe result is returned.
     */
    fun <T> waitUntil(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < end) {
            // Main-thread delays (the sale engine's steps) run on the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            probe()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    companion object {
        /**
         * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val DAY = 86_400_000L
    }
}

/**
 * Each test builds its own SaleBench in the mode it needs; the shadows route telecom and telephony
 * calls to the scripted USSD network.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class ScheduledSalesTest {
    /**
     * The bench of the running test, kept so tearDown can close it; null when no bench was built.
     */
    private var bench: SaleBench? = null

    private fun bench(mode: String) = SaleBench(mode).also { bench = it }

    @After
    fun tearDown() {
        bench?.close()
    }

    /**
     * Sends the row's alarm broadcast at once, whatever its scheduled time, waits for the row to
     * be EXECUTED, then waits for the sale it links to reach SUCCESS, and returns that sale.
     */
    private fun sale(shop: SaleBench, id: Long) = shop.run {
        alarmFor(id)
        val done = waitUntil("scheduled sale $id run") { scheduled(id).takeIf { it.status == "EXECUTED" } }
        waitUntil("its sale") { runBlocking { db.parsedMessageDao().getById(done.linkedTransactionId!!) }?.takeIf { it.status == "SUCCESS" } }
    }

    @Test
    fun aWorkersScheduledSaleIsReportedUnderItsOwnReceiptWithItsAmountInCents() {
        val shop = bench("WORKER")
        val prefs = shop.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        // In the cloud fleet the result goes to WorkerService under the sale's own receipt.
        prefs.edit().putString("fleet_connection_mode", "cloud").commit()
        // The row is scheduled a minute ahead, so only the broadcast sent by sale runs it.
        val cloud = sale(shop, shop.schedule(System.currentTimeMillis() + 60_000))
        // Drains started services in order up to the first one aimed at WorkerService; first
        // throws if they run out without one.
        val report = generateSequence { shadowOf(shop.context).nextStartedService }.first { it.component?.className == WorkerService::class.java.name }
        assertEquals(WorkerService.ACTION_REPORT_CLOUD_RESULT to cloud.receipt, report.action to report.getStringExtra("job_id"))

        // On the LAN it goes to the master as a job the worker completed, its amount in cents.
        prefs.edit().putString("fleet_connection_mode", "offline").commit()
        val lan = sale(shop, shop.schedule(System.currentTimeMillis() + 60_000))
        // The report reaches the server on another thread, so it is polled rather than read at
        // once.
        val job = shop.waitUntil("the report") { shop.reports["/api/jobs/create"] }
        assertEquals(listOf(lan.receipt, 9900L, true), listOf(job.getString("receipt"), job.getJSONObject("transaction").getLong("amount_cents"), job.getBoolean("worker_completed")))
        // Two sales, each dialling the code and then answering 1, the number and 1.
        assertEquals(listOf("*544#", "1", "0712345678", "1", "*544#", "1", "0712345678", "1"), shop.network.log)
    }

    @Test
    fun afterARestartDueSalesRunAndLaterOnesAreArmedAgain() {
        val shop = bench("SERVER")
        // One row overdue by a minute and one due a day later, then a boot broadcast as after a
        // restart.
        val later = System.currentTimeMillis() + SaleBench.DAY
        val due = shop.schedule(System.currentTimeMillis() - 60_000)
        val future = shop.schedule(later)
        shop.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(shop.context.packageName))

        // Only the future row should be armed again, so exactly one alarm is awaited.
        val alarm = shop.waitUntil("the later sale armed") { shop.alarms.scheduledAlarms.singleOrNull() }
        assertEquals("EXECUTED", shop.scheduled(due).status)
        // In SERVER mode the overdue sale is expected as one active job whose amount is in
        // shillings: 9900 cents becomes 99.
        val job = JSONObject(runBlocking { shop.db.jobQueueDao().getActiveJobs() }.single().payload)
        assertEquals("0712345678" to 99, job.getString("msisdn") to job.getInt("amount"))
        // The alarm fires at the future row's time, and its PendingIntent request code is that
        // row's id as an Int, which ties the alarm to the row.
        assertEquals(later to future.toInt(), alarm.triggerAtMs to shadowOf(alarm.operation).requestCode)
        assertEquals("SCHEDULED", shop.scheduled(future).status)
    }

    @Test
    fun theScreenPausesResumesAndCancelsAndClearsItsHistory() {
        val shop = bench("STANDALONE")
        // One hour ahead, so the row stays in the active list until cancelled.
        val at = System.currentTimeMillis() + 3_600_000L
        val id = shop.schedule(at)
        val activity = Robolectric.buildActivity(ScheduledTransactionsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.transactionList)
        // Waits until the list shows its single row in the given status, so each click lands after
        // the previous action refreshed the row, then clicks the given button in row 0.
        val press = { status: String, button: Int ->
            shop.waitUntil("the row shown $status") { (list.adapter as ScheduledTransactionAdapter).currentList.singleOrNull()?.takeIf { it.status == status } }
            list.row(0).findViewById<View>(button).performClick()
        }

        press("SCHEDULED", R.id.buttonPause)
        shop.waitUntil("paused") { shop.scheduled(id).takeIf { it.status == "PAUSED" } }
        // The same button resumes a paused row.
        press("PAUSED", R.id.buttonPause)
        val armed = shop.waitUntil("resumed") { shop.alarms.scheduledAlarms.singleOrNull() }
        // Resuming keeps the original time: the row is SCHEDULED again at the same scheduledAt,
        // and the new alarm triggers at that time.
        assertEquals(listOf("SCHEDULED", at, at), shop.scheduled(id).let { listOf(it.status, it.scheduledAt, armed.triggerAtMs) })

        press("SCHEDULED", R.id.buttonCancel)
        pressDialogButton()
        // Cancelling must also remove the alarm, so both are checked in one probe.
        shop.waitUntil("cancelled") { shop.scheduled(id).takeIf { it.status == "CANCELLED" && shop.alarms.scheduledAlarms.isEmpty() } }
        shop.waitUntil("the empty active list") { activity.findViewById<View>(R.id.layoutEmpty).takeIf { it.visibility == View.VISIBLE } }

        // The second filter shows history, where the cancelled row is the one entry; clearing
        // history then deletes it from the table.
        activity.findViewById<View>(R.id.secondFilter).performClick()
        shop.waitUntil("the history") { list.adapter!!.itemCount.takeIf { it == 1 } }
        shadowOf(activity).clickMenuItem(R.id.action_clear_history)
        pressDialogButton()
        shop.waitUntil("history cleared") { runBlocking { shop.db.scheduledTransactionDao().getAllSync() }.takeIf { it.isEmpty() } }
    }

    @Test
    fun aScheduledSaleWhoseOfferIsGoneFailsAndIsNotArmedAgain() {
        val shop = bench("STANDALONE")
        // A row due a second ago that names offer 999 instead of the bench's offer.
        val id = shop.schedule(System.currentTimeMillis() - 1_000, offer = 999)
        shop.alarmFor(id)
        val failed = shop.waitUntil("the failure") { shop.scheduled(id).takeIf { it.status == "FAILED" } }
        // The failed row carries its reason, nothing was dialled, and no alarm is set for it
        // again.
        assertEquals("Offer no longer exists" to emptyList<String>(), failed.errorMessage to shop.network.log)
        assertEquals(0, shop.alarms.scheduledAlarms.size)
    }

    @Test
    fun aRepeatKeepsItsClockTimeAndStopsAtItsCountOrEndDate() {
        // Local time 08:30 on the last day of a 31-day month, milliseconds cleared so the times
        // compare exactly.
        val at = Calendar.getInstance().apply { set(2027, Calendar.JANUARY, 31, 8, 30, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val row = ScheduledTransactionEntity(phone = "0712345678", offerId = 1, offerName = "Daily 1GB", offerPrice = 9900, scheduledAt = at, isRecurring = true)
        // Computes the next run for an interval and an optional day count and returns month, day,
        // hour and minute; Calendar months count from 0, hence the +1.
        val next = { interval: String, days: Int? ->
            Calendar.getInstance().apply { timeInMillis = row.copy(repeatInterval = interval, repeatDays = days).calculateNextExecutionTime() }
                .let { listOf(it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH), it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
        }
        // Expected next runs, all at 08:30 in the following month: daily the 1st, weekly the 7th,
        // monthly the 28th, every 3 days the 3rd.
        assertEquals(listOf(2, 1, 8, 30), next("DAILY", null))
        assertEquals(listOf(2, 7, 8, 30), next("WEEKLY", null))
        assertEquals(listOf(2, 28, 8, 30), next("MONTHLY", null))
        assertEquals(listOf(2, 3, 8, 30), next("CUSTOM", 3))
        // The run now ending is the last when it reaches the count, or when the next would pass the end date.
        val ends = listOf(row.copy(repeatCount = 3, executionCount = 1), row.copy(repeatCount = 3, executionCount = 2),
            row.copy(repeatInterval = "DAILY", repeatEndDate = at + SaleBench.DAY), row.copy(repeatInterval = "DAILY", repeatEndDate = at + SaleBench.DAY - 1))
        // With a count of 3, one run done leaves more (false) and two done makes the ending run
        // the third (true); with a daily repeat, an end date exactly one day later still allows
        // the next run (false), one millisecond earlier does not (true).
        assertEquals(listOf(false, true, false, true), ends.map { it.shouldStopRecurring() })
    }
}
