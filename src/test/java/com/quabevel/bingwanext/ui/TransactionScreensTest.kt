/*
 * Robolectric tests that drive the transaction list and detail screens against rows written
 * through TransactionRepository. Each test first stores rows with store, then launches the screen
 * with Robolectric. It then polls with waitFor, which idles the main looper, until the adapter or
 * the database reaches the expected state. The @After hook closes and deletes the database, so no
 * test sees another's rows.
 */
package com.quabevel.bingwanext.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.OfferRepository
import app.autoreply.TransactionRepository
import app.dashboard.TransactionAdapter
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TransactionScreensTest {
    private val repository = TransactionRepository(appContext)
    private val dao get() = DatabaseProvider.get(appContext).parsedMessageDao()
    /**
     * One hour before now; row i is received at start + i seconds, so a higher receipt number is
     * always newer and even RCP120 is still in the past.
     */
    private val start = System.currentTimeMillis() - 3_600_000L

    @After
    fun reset() = forgetDatabase()

    /**
     * Returns what saveMessage returns, which the detail tests use as the row id; amount is 5000 +
     * i cents, so each row differs.
     */
    private fun store(i: Int, phone: String, status: String, worker: String? = null, offerId: Long? = null, response: String? = null) =
        runBlocking {
            repository.saveMessage(ParsedMessageEntity(receipt = "RCP$i", amountCents = 5000L + i, msisdn = phone, customerName = "CUSTOMER $i",
                raw = "RCP$i Confirmed. Ksh50.00 received", receivedAt = start + i * 1000L, status = status, originalWorkerId = worker,
                offerId = offerId, finalUssdResponse = response))
        }

    @Test
    fun listPagesFiltersAndSearchesTheStoredTransactions() {
        (1..120).forEach { store(it, if (it == 7) "254711000007" else "254722000000", if (it % 10 == 0) "FAILED" else "SUCCESS") }
        val activity = Robolectric.buildActivity(TransactionListEnhancedActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.transaction_list)
        val adapter = list.adapter as TransactionAdapter
        // The first load is expected to hold 100 of the 120 rows, newest first.
        waitFor("the first page") { adapter.itemCount == 100 }
        assertEquals("RCP120", adapter.currentList.first().receipt)
        (list.parent.parent as NestedScrollView).scrollTo(0, 1_000_000)
        waitFor("the second page") { adapter.itemCount == 120 }

        activity.findViewById<View>(R.id.filter_chip_9).performClick()
        // 12 is the count of failed rows stored above.
        waitFor("failed only") { adapter.itemCount == 12 }
        activity.findViewById<View>(R.id.filter_chip_1).performClick()
        // The search uses the local form 0711000007 while the row stores 254711000007, so the
        // match must work across both forms.
        activity.findViewById<EditText>(R.id.search_input).setText("0711000007")
        activity.findViewById<View>(R.id.apply_button).performClick()
        waitFor("the phone search") { adapter.currentList.map { it.receipt } == listOf("RCP7") }
    }

    @Test
    fun aWorkersListHoldsOnlyItsTransactions() {
        store(1, "254722000000", "SUCCESS", worker = "w1")
        store(2, "254722000000", "SUCCESS", worker = "w2")
        val intent = Intent(appContext, TransactionListEnhancedActivity::class.java)
            .putExtra("extra_worker_id", "w2").putExtra("extra_worker_name", "Till 2")
        // The worker id extra limits the list to rows whose originalWorkerId matches, so only w2's
        // row shows.
        val activity = Robolectric.buildActivity(TransactionListEnhancedActivity::class.java, intent).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.transaction_list).adapter as TransactionAdapter
        waitFor("the worker's rows") { adapter.itemCount == 1 }
        assertEquals("RCP2", adapter.currentList.single().receipt)
    }

    private fun openDetail(id: Long) = Robolectric.buildActivity(TransactionDetailEnhancedActivity::class.java,
        Intent(appContext, TransactionDetailEnhancedActivity::class.java).putExtra("transaction_id", id)).setup().get()

    @Test
    fun detailCancelsBlocksAndDeletesAStoredTransaction() {
        // A PENDING row is one the detail screen offers to cancel.
        val id = store(1, "254722000000", "PENDING")
        val activity = openDetail(id)
        val cancel = activity.findViewById<TextView>(R.id.buttonCancelOrShare)
        // The button reads "Cancel" only once the row has loaded, so clicking earlier would miss
        // it.
        waitFor("the transaction") { cancel.text == "Cancel" }
        cancel.performClick()
        pressDialogButton()
        // A cancel is recorded as status FAILED with errorType CANCELLED, not as a status of its
        // own.
        waitFor("the cancel") { runBlocking { dao.getById(id) }!!.status == "FAILED" }
        assertEquals("CANCELLED", runBlocking { dao.getById(id) }!!.errorType)

        val block = activity.findViewById<TextView>(R.id.buttonBlockCustomer)
        block.performClick()
        // The reason is typed into the block dialog's field before its positive button is pressed,
        // and is then stored with the block.
        ShadowDialog.getLatestDialog().findViewById<TextInputEditText>(R.id.inputBlockReason).setText("fraud")
        pressDialogButton()
        val blocked = DatabaseProvider.get(appContext).blockedCustomerDao()
        // The button label flips once the block is saved, and flips back after an unblock.
        waitFor("the block") { block.text == "Unblock Customer" }
        assertEquals("fraud", runBlocking { blocked.getByMsisdn("254722000000") }!!.reason)
        block.performClick()
        pressDialogButton()
        waitFor("the unblock") { block.text == "Block Customer" }
        assertTrue(runBlocking { !blocked.isBlocked("254722000000") })

        activity.findViewById<View>(R.id.buttonDelete).performClick()
        pressDialogButton()
        waitFor("the delete") { runBlocking { dao.getById(id) } == null }
    }

    @Test
    fun markingSuccessfulForTheFutureLearnsTheOffersReply() {
        // upsert returns the new offer's id; commissionCents 300 is what the marked row should
        // earn.
        val offer = runBlocking { OfferRepository(appContext).upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*180#", priceCents = 5000,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.EXPRESS, commissionCents = 300)) }
        // A failed row linked to the offer, carrying the network reply that should be learned.
        val id = store(1, "254722000000", "FAILED", offerId = offer, response = "You have received 1GB valid for 24 hrs")
        val activity = openDetail(id)
        val mark = activity.findViewById<View>(R.id.buttonMarkSuccess)
        waitFor("the mark button") { mark.visibility == View.VISIBLE }
        mark.performClick()
        pressDialogButton()
        val baselines = DatabaseProvider.get(appContext).offerOutcomeBaselineDao()
        // Marking success stores this reply as the offer's SUCCESS baseline, keyed by offer id and
        // outcome.
        waitFor("the learned reply") { runBlocking { baselines.getBaseline(offer, "SUCCESS") } != null }
        // The row becomes SUCCESS and takes the offer's commission of 300 cents.
        assertEquals("SUCCESS" to 300L, runBlocking { dao.getById(id) }!!.let { it.status to it.commissionCents })
        val learned = runBlocking { baselines.getBaseline(offer, "SUCCESS") }!!
        assertEquals("You have received 1GB valid for 24 hrs", learned.sampleUssdResponse)
    }

    @Test
    fun retryPutsAFailedTransactionBackInTheQueue() {
        val id = store(1, "254722000000", "FAILED")
        val activity = openDetail(id)
        val retry = activity.findViewById<View>(R.id.buttonRetryAction)
        // The button is waited for together with the row, so the click acts on a loaded
        // transaction.
        waitFor("the retry button") { retry.visibility == View.VISIBLE && runBlocking { dao.getById(id) } != null }
        retry.performClick()
        // A retry sends the row back to PENDING, where the queue picks it up again.
        waitFor("the retry") { runBlocking { dao.getById(id) }!!.status == "PENDING" }
    }
}
