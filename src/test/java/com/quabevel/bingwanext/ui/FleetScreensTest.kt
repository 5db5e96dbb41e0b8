/*
 * Robolectric tests that drive two fleet screens against the app's real database and check the
 * rows they leave behind. Each test seeds offers, workers or jobs through repositories and DAOs
 * inside runBlocking, starts the activity, and uses waitFor to poll until the activity's
 * asynchronous load or write shows up. Then it clicks like a user and asserts on the stored rows,
 * not only on the views. forgetDatabase runs after each test, because later assertions count rows
 * and expect only what that test stored.
 */
package com.quabevel.bingwanext.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.OfferRepository
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.server.JobQueueManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FleetScreensTest {
    /**
     * A getter, so each use asks DatabaseProvider again instead of keeping one instance in a
     * field.
     */
    private val db get() = DatabaseProvider.get(appContext)

    @After
    fun reset() = forgetDatabase()

    @Test
    fun workerConfigurationLimitsAWorkerToTheTickedOffers() {
        val daily = runBlocking { OfferRepository(appContext).upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*180#", priceCents = 5000,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.EXPRESS)) }
        // The worker also holds an assigned job, so the test can check that saving a new
        // configuration leaves that job with the worker.
        runBlocking { db.workerDao().insertWorker(WorkerDeviceEntity(id = "w1", deviceName = "Tecno", ipAddress = "127.0.0.1")) }
        val jobId = runBlocking { JobQueueManager(appContext).enqueueJob(ussdCode = "*180#", receipt = "RCP1", targetWorkerId = "w1") }
        runBlocking { db.jobQueueDao().assignJob(jobId, "w1", "ASSIGNED", System.currentTimeMillis()) }

        // The worker id extra chooses which stored worker the screen loads.
        val activity = Robolectric.buildActivity(WorkerConfigActivity::class.java,
            Intent(appContext, WorkerConfigActivity::class.java).putExtra("extra_worker_id", "w1")).setup().get()
        val name = activity.findViewById<EditText>(R.id.worker_name_input)
        // The fields fill asynchronously, so the test waits for the stored name before typing over
        // it.
        waitFor("the worker") { name.text.toString() == "Tecno" }
        name.setText("Till 2")
        activity.findViewById<View>(R.id.radio_option_2).performClick()
        val chips = activity.findViewById<ChipGroup>(R.id.worker_chip_group)
        // One chip is expected, for the single offer stored above.
        waitFor("the offer chips") { chips.childCount == 1 }
        (chips.getChildAt(0) as Chip).performClick()
        activity.findViewById<View>(R.id.save_button).performClick()
        // Saving finishes the activity, so isFinishing marks the point where the write can be read
        // back.
        waitFor("the saved configuration") { activity.isFinishing }

        val worker = runBlocking { db.workerDao().getWorkerById("w1") }!!
        assertEquals("BY_OFFER" to "Till 2", worker.assignmentMode to worker.displayName)
        assertEquals(listOf(daily), runBlocking { db.workerOfferAssignmentDao().getOfferIdsByWorkerId("w1") })
        // The worker keeps the job it holds.
        assertEquals("w1", runBlocking { db.jobQueueDao().getJobById(jobId) }!!.assignedWorkerId)
    }

    /**
     * Two queued jobs; only the second is acted on, and the first must stay PENDING throughout.
     */
    @Test
    fun serverTransactionsCancelAndRetryQueuedJobs() {
        val manager = JobQueueManager(appContext)
        val first = runBlocking { manager.enqueueJob(ussdCode = "*180#", receipt = "RCP1", customerName = "JANE") }
        val second = runBlocking { manager.enqueueJob(ussdCode = "*180#", receipt = "RCP2", customerName = "PETER") }
        val activity = Robolectric.buildActivity(ServerTransactionsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        waitFor("the jobs") { list.adapter!!.itemCount == 2 }
        activity.findViewById<EditText>(R.id.searchInput).setText("peter")
        // The lower-case query matches the second job's upper-case customer name, leaving one row.
        waitFor("the search") { list.adapter!!.itemCount == 1 }
        list.row(0).findViewById<View>(R.id.copyButton).performClick()
        waitFor("the cancel") { runBlocking { db.jobQueueDao().getJobById(second) }!!.status == "CANCELLED" }
        list.row(0).findViewById<View>(R.id.shareButton).performClick()
        waitFor("the retry") { runBlocking { db.jobQueueDao().getJobById(second) }!!.status == "PENDING" }
        assertEquals("PENDING", runBlocking { db.jobQueueDao().getJobById(first) }!!.status)
    }
}
