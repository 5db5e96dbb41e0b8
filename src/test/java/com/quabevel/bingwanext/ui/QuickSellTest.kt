/*
 * Robolectric tests for the quick sell screen in the STANDALONE, SERVER and WORKER modes given to
 * SaleBench, with telecom and telephony shadowed so that dialled USSD steps are recorded in the
 * bench's network log. The quickSell helper builds a fresh bench, runs an optional setup step,
 * opens the screen, picks the first offer, enters the phone number, can choose the scheduling
 * chip, and confirms. The tests then poll the bench's database, alarms, network log and server
 * reports. A sale started now must dial, a scheduled one must arm an alarm and dial only when the
 * alarm fires, a server must queue a job, and a worker must report its sale. The bench is closed
 * after each test.
 */
package com.quabevel.bingwanext.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.settings.AppSettings
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.worker.SaleBench
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.hosts.UssdNetwork

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UssdNetwork.Telecom::class, UssdNetwork.Telephony::class])
class QuickSellTest {
    private var bench: SaleBench? = null

    @After
    fun tearDown() {
        // Null-safe, since a test can fail before quickSell has created a bench.
        bench?.close()
    }

    /** Opens quick sell (for [worker], as the worker sheet does), picks the offer and types the number. */
    private fun quickSell(mode: String, worker: String? = null, schedule: Boolean = false, before: () -> Unit = {}): QuickSellActivity {
        // The bench is created first so that before() runs against it, as the paused test does,
        // before the activity starts.
        bench = SaleBench(mode)
        before()
        val intent = Intent(appContext, QuickSellActivity::class.java).apply { worker?.let { putExtra("target_worker_id", it) } }
        val activity = Robolectric.buildActivity(QuickSellActivity::class.java, intent).setup().get()
        val offers = activity.findViewById<ChipGroup>(R.id.firstChipGroup)
        // waitUntil polls until the block gives a non-null value; the chip counts as ready only
        // once its tag is set, and it is then clicked.
        bench!!.waitUntil("the offers") { (offers.getChildAt(0) as Chip).takeIf { it.tag != null } }.performClick()
        activity.findViewById<EditText>(R.id.amountInput).setText("0712345678")
        // fourthChip chooses scheduling, after which the confirm click opens the scheduling
        // dialog.
        if (schedule) activity.findViewById<Chip>(R.id.fourthChip).performClick()
        activity.findViewById<View>(R.id.confirmButton).performClick()
        return activity
    }

    /**
     * Reads the bench from quickSell, so it is usable only after quickSell has run.
     */
    private val shop get() = bench!!

    /**
     * Asks the DAO for a single page of transactions; singleOrNull gives null until a sale exists,
     * so waitUntil keeps polling.
     */
    private fun lastSale() = runBlocking { shop.db.parsedMessageDao().getAllTransactions(1, 0) }.singleOrNull()

    @Test
    fun aSaleStartedNowRunsThroughTheSaleEngine() {
        val activity = quickSell("STANDALONE")
        val sold = shop.waitUntil("the sale") { lastSale()?.takeIf { it.status == "SUCCESS" } }
        // The sale records the typed number, the bench's offer and 9900 cents.
        assertEquals(listOf("0712345678", shop.offerId, 9900L), listOf(sold.msisdn, sold.offerId, sold.amountCents))
        // The log holds the dialled code followed by the three replies, the typed number being the
        // third entry.
        assertEquals(listOf("*544#", "1", "0712345678", "1"), shop.network.log)
        shop.waitUntil("the screen closed") { activity.isFinishing.takeIf { it } }
    }

    @Test
    fun aSaleScheduledFromQuickSellFiresItsAlarmAndRunsThroughTheSaleEngine() {
        quickSell("STANDALONE", schedule = true)
        pressDialogButton()
        val alarm = shop.waitUntil("the alarm") { shop.alarms.scheduledAlarms.singleOrNull() }
        // The alarm's PendingIntent request code is the scheduled row's id, and the row's
        // scheduledAt must equal the alarm's trigger time.
        val id = shadowOf(alarm.operation).requestCode.toLong()
        assertEquals(listOf("SCHEDULED", alarm.triggerAtMs), shop.scheduled(id).let { listOf(it.status, it.scheduledAt) })
        // Nothing is dialled until the alarm fires.
        assertTrue(shop.network.log.isEmpty())

        shop.fireAlarm()
        shop.waitUntil("the scheduled sale") { shop.scheduled(id).takeIf { it.status == "EXECUTED" } }
        val sold = shop.waitUntil("the sale") { lastSale()?.takeIf { it.status == "SUCCESS" } }
        // The executed schedule row points at the sale it produced.
        assertEquals(sold.id, shop.scheduled(id).linkedTransactionId)
        assertEquals(listOf("*544#", "1", "0712345678", "1"), shop.network.log)
    }

    @Test
    fun aRecurringSaleIsArmedAgainAfterEachRunAndStopsAfterItsCount() {
        quickSell("SERVER", schedule = true)
        val dialog = ShadowDialog.getLatestDialog()
        // These dialog settings, with the count typed as 2, turn the schedule into a recurring one
        // that runs twice.
        dialog.findViewById<CheckBox>(R.id.resourceId2131231075).isChecked = true
        dialog.findViewById<RadioButton>(R.id.resourceId2131231642).isChecked = true
        dialog.findViewById<EditText>(R.id.resourceId2131231349).setText("2")
        pressDialogButton()
        val first = shop.waitUntil("the alarm") { shop.alarms.scheduledAlarms.singleOrNull() }
        val id = shadowOf(first.operation).requestCode.toLong()

        shop.fireAlarm()
        // After the first run a new alarm is armed, and the row stays SCHEDULED with
        // executionCount 1 and the later trigger time.
        val next = shop.waitUntil("the next run armed") { shop.alarms.scheduledAlarms.singleOrNull() }
        val row = shop.scheduled(id)
        assertEquals(listOf("SCHEDULED", 1, next.triggerAtMs), listOf(row.status, row.executionCount, row.scheduledAt))
        assertTrue(next.triggerAtMs > first.triggerAtMs)

        shop.fireAlarm()
        shop.waitUntil("the last run") { shop.scheduled(id).takeIf { it.status == "EXECUTED" } }
        assertEquals(2, shop.scheduled(id).executionCount)
        // After the second run the row is EXECUTED with a count of 2 and no alarm is left.
        assertTrue(shop.alarms.scheduledAlarms.isEmpty())
        // In SERVER mode each run queues a job instead of dialling, so the two runs leave two
        // active jobs.
        assertEquals(2, runBlocking { shop.db.jobQueueDao().getActiveJobs() }.size)
        val notices = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
        // Compared as a set of titles, so order and repeats of the notifications do not matter.
        assertEquals(setOf("Scheduled Transaction Executed", "Scheduled Transaction Completed"), notices.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
    }

    @Test
    fun aServerQueuesTheSaleForTheTargetWorkerInShillings() {
        quickSell("SERVER", worker = "worker-7")
        val job = shop.waitUntil("the job") { runBlocking { shop.db.jobQueueDao().getActiveJobs() }.singleOrNull() }
        val payload = JSONObject(job.payload)
        // The job's payload carries the amount in whole shillings: 9900 cents / 100 = 99.
        assertEquals(listOf("worker-7", "0712345678", 99), listOf(job.targetWorkerId, payload.getString("msisdn"), payload.getInt("amount")))
        // The payment waits under the job's receipt for the worker's result.
        assertEquals("PENDING" to job.receipt, lastSale()!!.let { it.status to it.receipt })
        // A server only queues the sale and dials nothing itself.
        assertTrue(shop.network.log.isEmpty())
    }

    @Test
    fun aWorkerSellsLocallyAndReportsTheSaleToItsServer() {
        quickSell("WORKER")
        val sold = shop.waitUntil("the sale") { lastSale()?.takeIf { it.status == "SUCCESS" } }
        // The bench records what the worker posted to its server, keyed by path; waitUntil waits
        // until this path shows up.
        val job = shop.waitUntil("the report") { shop.reports["/api/jobs/create"] }
        // The report echoes the local sale's receipt and its 9900 cents, and marks the job as
        // already completed by the worker.
        assertEquals(listOf(sold.receipt, 9900L, true), listOf(job.getString("receipt"), job.getJSONObject("transaction").getLong("amount_cents"), job.getBoolean("worker_completed")))
    }

    @Test
    fun nothingIsSoldWhileProcessingIsPaused() {
        // Processing is paused before the screen opens, so confirming must be refused.
        val activity = quickSell("STANDALONE") { runBlocking { AppSettings(appContext).setProcessingPaused(true) } }
        val status = activity.findViewById<TextView>(R.id.statusText)
        shop.waitUntil("the refusal") { status.text.toString().takeIf { it.isNotEmpty() } }
        assertEquals("Cannot start transaction: Processing is paused", status.text.toString())
        // Neither a sale row nor a dialled step may exist.
        assertEquals(null to listOf<String>(), lastSale() to shop.network.log)
    }
}
