/*
 * Robolectric tests for the offer list, the offer editor and offer statistics, all run against
 * stored offers. The store helper writes an active EXPRESS offer through OfferRepository and
 * returns its id; names reads all stored names back in sorted order, so comparisons don't depend
 * on row order. Each test starts an activity, waits for its asynchronous load, clicks or answers
 * dialogs and file pickers, and then checks the repository. File export and import go through a
 * cache file that the test hands back as the picker's result. forgetDatabase runs after each test.
 */
package com.quabevel.bingwanext.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.OfferRepository
import app.dashboard.OfferStatisticsAdapter
import app.settings.AppSettings
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.google.android.material.switchmaterial.SwitchMaterial
import app.autoreply.TransactionRepository
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfferScreensTest {
    private val repo = OfferRepository(appContext)

    @After
    fun reset() = forgetDatabase()

    /**
     * Price is stored in cents, so 50 KES becomes 5000, and the amount also goes into the USSD
     * template; returns the id that upsert gives back.
     */
    private fun store(name: String, kes: Long, category: OfferCategory = OfferCategory.DATA, active: Boolean = true) = runBlocking {
        repo.upsert(OfferEntity(name = name, ussdTemplate = "*180*$kes#", priceCents = kes * 100, category = category,
            deliveryMethod = DeliveryMethod.EXPRESS, isActive = active))
    }

    private fun names() = runBlocking { repo.getAll().map { it.name }.sorted() }

    @Test
    fun listFiltersCountsTogglesAndDeletesStoredOffers() {
        store("Daily 1GB", 50)
        store("Talk 50", 20, OfferCategory.MINUTES, active = false)
        val activity = Robolectric.buildActivity(OffersActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("both offers") { list.adapter!!.itemCount == 2 }
        // The title sums up the stored set: two offers, one of them inactive, one data and one
        // minutes.
        assertTrue(activity.findViewById<TextView>(R.id.titleText).text.startsWith("2 offers · 1 active · 1 inactive · 1 data · 1 minutes"))

        // chipThree narrows the list to minutes offers, which is only the inactive offer.
        activity.findViewById<View>(R.id.chipThree).performClick()
        waitFor("the minutes filter") { list.adapter!!.itemCount == 1 }
        // isPressed is set before the click, as it would be under a finger; afterwards the wait
        // expects every stored offer to be active.
        list.row(0).findViewById<SwitchMaterial>(R.id.offerSwitch).apply { isPressed = true; performClick() }
        waitFor("the offer switched on") { runBlocking { repo.getAll().all { it.isActive } } }

        // chipOne shows all offers again; the long press then asks for confirmation, and
        // confirming deletes one offer.
        activity.findViewById<View>(R.id.chipOne).performClick()
        waitFor("all offers") { list.adapter!!.itemCount == 2 }
        list.row(0).performLongClick()
        pressDialogButton()
        waitFor("the delete") { names().size == 1 }
    }

    @Test
    fun offersGoOutToCsvAndComeBackAfterClearAll() {
        // A comma in a name stays in its column.
        store("Daily 1GB, 24h", 50)
        store("Weekly SMS", 30, OfferCategory.SMS)
        val activity = Robolectric.buildActivity(OffersActivity::class.java).setup().get()
        val file = File(appContext.cacheDir, "offers.csv")
        waitFor("the list") { activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }

        // Export starts a document picker; the test answers it with a file URI, as a user picking
        // a save location would.
        shadowOf(activity).clickMenuItem(OffersActivity.MENU_EXPORT)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Three lines means a header plus one line for each of the two offers.
        waitFor("the export") { file.exists() && file.readLines().size == 3 }

        // The clear-all button asks for confirmation before it empties the store.
        activity.findViewById<View>(R.id.button).performClick()
        pressDialogButton()
        waitFor("clear all") { names().isEmpty() }

        // Import reads back the file just written, so both names, including the one with a comma,
        // must come back whole.
        shadowOf(activity).clickMenuItem(OffersActivity.MENU_IMPORT)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("the import") { names() == listOf("Daily 1GB, 24h", "Weekly SMS") }
    }

    @Test
    fun editorCreatesAnOfferAndItsDeleteRemovesIt() {
        val create = Robolectric.buildActivity(OfferEditorActivity::class.java).setup().get()
        create.findViewById<EditText>(R.id.inputName).setText("Daily 1GB")
        create.findViewById<EditText>(R.id.inputUssdTemplate).setText("*180*5*2*{phone}#")
        create.findViewById<EditText>(R.id.inputPrice).setText("50")
        create.findViewById<View>(R.id.buttonCreate).performClick()
        waitFor("the saved offer") { names() == listOf("Daily 1GB") }
        val saved = runBlocking { repo.getAll().single() }
        assertEquals(5000L, saved.priceCents)
        assertTrue(create.isFinishing)

        // Passing the saved id opens the editor on that offer instead of a blank form.
        val edit = Robolectric.buildActivity(OfferEditorActivity::class.java,
            Intent(appContext, OfferEditorActivity::class.java).putExtra(OfferEditorActivity.EXTRA_OFFER_ID, saved.id)).setup().get()
        waitFor("the loaded offer") { edit.findViewById<EditText>(R.id.inputName).text.toString() == "Daily 1GB" }
        shadowOf(edit).clickMenuItem(R.id.action_delete_offer)
        pressDialogButton()
        // Deleting removes the row; switching it off would leave it stored.
        waitFor("the delete") { runBlocking { repo.getById(saved.id) } == null }
        assertNull(runBlocking { repo.getById(saved.id) })
    }

    @Test
    fun topUpChoicesAreTheOffersPricedAboveThisOneInCents() {
        // Prices are 50, 100 and 20 KES, and both others are set as top-up targets of the 50 KES
        // offer.
        val base = store("Daily 1GB", 50)
        val bigger = store("Weekly 5GB", 100)
        val smaller = store("Hourly 100MB", 20)
        AppSettings.setTopupTargets(appContext, base, listOf(bigger, smaller))
        val edit = Robolectric.buildActivity(OfferEditorActivity::class.java,
            Intent(appContext, OfferEditorActivity::class.java).putExtra(OfferEditorActivity.EXTRA_OFFER_ID, base)).setup().get()
        val info = edit.findViewById<TextView>(R.id.textTopUpInfo)
        waitFor("the top-up list") { info.visibility == View.VISIBLE }
        // Only the 100 KES offer is listed, with a top-up of 100 − 50 = 50 KES; the 20 KES offer
        // is dropped because it is cheaper than the base.
        assertEquals("Customer top-up options:\n• Weekly 5GB (KES 100) — top-up KES 50", info.text.toString())
    }

    @Test
    fun statisticsRankOffersByTheirStoredSales() {
        val data = store("Daily 1GB", 50)
        val sms = store("Weekly SMS", 30, OfferCategory.SMS)
        val transactions = TransactionRepository(appContext)
        // Receipts RCP0..RCP3 come from the index, giving four rows: three for the data offer (two
        // successful) and one successful row for the SMS offer.
        listOf(data to "SUCCESS", data to "FAILED", sms to "SUCCESS", data to "SUCCESS").forEachIndexed { i, (offer, status) ->
            runBlocking { transactions.saveMessage(ParsedMessageEntity(receipt = "RCP$i", amountCents = 5000, msisdn = "254712345678",
                raw = "RCP$i Confirmed.", status = status, offerId = offer)) }
        }
        val activity = Robolectric.buildActivity(OfferStatisticsActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerView).adapter as OfferStatisticsAdapter
        waitFor("the statistics") { adapter.currentList.size == 2 }
        // The data offer, with three rows, ranks first and the SMS offer second.
        assertEquals(listOf("Daily 1GB" to 1, "Weekly SMS" to 2), adapter.currentList.map { it.offerName to it.rank })
        // The data offer has two successes in three rows: 2 / 3 = 66.7%.
        assertEquals("66.7%", adapter.currentList[0].successRateString)
        assertEquals("4 transactions", activity.findViewById<TextView>(R.id.statValueText2).text.toString())
    }
}
