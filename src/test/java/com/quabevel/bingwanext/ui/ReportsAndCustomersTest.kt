/*
 * Robolectric tests for the reports screen, the customer list and detail screens, and the customer
 * DAO's keyset search. The sale helper stores a parsed payment in shillings as cents, 60 s before
 * a fixed now unless told otherwise, with the USSD finishing 4000 ms after dialling. The report
 * test mixes successes, a failure and an older sale, so each figure shows which rows it counts.
 * The customer test builds customers from sales and a CSV import, searches, opens a detail screen
 * from the intent that the list started, and blocks the customer. forgetDatabase runs after each
 * test.
 */
package com.quabevel.bingwanext.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.OfferRepository
import app.autoreply.StatisticsRepository
import app.autoreply.TransactionRepository
import com.github.mikephil.charting.charts.HorizontalBarChart
import com.github.mikephil.charting.charts.LineChart
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.CustomerEntity
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportsAndCustomersTest {
    private val transactions = TransactionRepository(appContext)
    /**
     * Taken once, so every sale in a test is timed relative to the same instant.
     */
    private val now = System.currentTimeMillis()

    @After
    fun reset() = forgetDatabase()

    private fun offer(name: String, category: OfferCategory) = runBlocking {
        OfferRepository(appContext).upsert(OfferEntity(name = name, ussdTemplate = "*180#", priceCents = 5000, category = category,
            deliveryMethod = DeliveryMethod.EXPRESS))
    }

    /**
     * Completion is 4000 ms after dialling, which gives the report's "Average time: 4s".
     */
    private fun sale(receipt: String, kes: Long, status: String, offerId: Long?, at: Long = now - 60_000, phone: String = "254722000000", name: String? = null) =
        runBlocking {
            transactions.saveMessage(ParsedMessageEntity(receipt = receipt, amountCents = kes * 100, msisdn = phone, customerName = name,
                raw = "$receipt Confirmed.", receivedAt = at, status = status, offerId = offerId, ussdDialedAt = at, ussdCompletedAt = at + 4000))
        }

    // The report lines fill summaryText1..17, whose ids are summary_text1 and summary_text10..25.
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * The same lookup on a RecyclerView row instead of on an activity.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun reportsSumTheWeeksSalesByDayAndCategory() {
        val data = offer("Daily 1GB", OfferCategory.DATA)
        val sms = offer("Weekly SMS", OfferCategory.SMS)
        sale("R1", 50, "SUCCESS", data)
        sale("R2", 10, "SUCCESS", sms)
        sale("R3", 20, "FAILED", data)
        // Nine days back, so R4 falls outside this week but counts toward last week's comparison
        // and lifetime totals.
        sale("R4", 99, "SUCCESS", data, at = now - 9 * 86_400_000L)
        runBlocking { StatisticsRepository(appContext).recordAirtimeUsage(45.5) }
        val activity = Robolectric.buildActivity(ReportsActivity::class.java).setup().get()
        waitFor("the report") { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // Volume counts only this week's successes: 50 + 10 = 60; failed R3 is left out.
        assertEquals("Volume: Ksh 60", text(activity, R.id.summary_text1))
        // Two successes out of the three sales this week: 66.7%.
        assertEquals("Success rate: 66.7%", text(activity, R.id.summary_text10))
        assertEquals("Average time: 4s", text(activity, R.id.summary_text11))
        // The recorded 45.5 is shown as 45.
        assertEquals("Airtime today: Ksh 45", text(activity, R.id.summary_text12))
        // (60 − 99) / 99 = −0.394, shown as −39.4%.
        assertEquals("Volume vs last week: -39.4%", text(activity, R.id.summary_text20))
        // Lifetime: 50 + 10 + 99 = 159 from three successes out of four sales, which is 75.0%.
        assertEquals("Lifetime sales: Ksh 159 · 75.0% successful", text(activity, R.id.summary_text24))
        val volume = activity.findViewById<LineChart>(R.id.lineChart1).data!!.dataSets.single().values
        // Seven daily points with only the last, today, carrying the 60.
        assertEquals(listOf(0f, 0f, 0f, 0f, 0f, 0f, 60f), volume.map { it.y })
        val byCategory = activity.findViewById<HorizontalBarChart>(R.id.barChart).data!!.dataSets.single().values
        // One successful data sale and one successful SMS sale this week, with nothing in the
        // middle bar; failed R3 is not counted.
        assertEquals(listOf(1f, 0f, 1f), byCategory.map { it.y })
    }

    @Test
    fun customersFromSalesAndImportedContactsAreListedWithTheirFiguresAndCanBeBlocked() {
        sale("R1", 50, "SUCCESS", null, phone = "254722000111", name = "JANE WANJIKU")
        sale("R2", 100, "SUCCESS", null, phone = "254722000111", name = "JANE WANJIKU")
        sale("R3", 50, "FAILED", null, phone = "254722000111", name = "JANE WANJIKU")
        sale("R4", 100, "SUCCESS", null, phone = "254733444555", name = "PETER OTIENO")
        val list = Robolectric.buildActivity(CustomerManagementActivity::class.java).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.rvCustomers)
        waitFor("the customers from the sales") { rows.adapter!!.itemCount == 2 }
        val figures = (0 until 2).associate { rows.row(it).run { text(R.id.customer_first_text_view) to text(R.id.customer_third_text_view) } }
        // The purchase count includes the failed sale (3), while the amount sums only the
        // successes: 50 + 100 = 150.
        assertEquals(mapOf("JANE WANJIKU" to "3 purchases · Ksh 150", "PETER OTIENO" to "1 purchases · Ksh 100"), figures)

        // The second CSV row has no number, so only one contact should be added.
        val csv = File(appContext.cacheDir, "contacts.csv").apply { writeText("Name,Mobile\nMary Akinyi,0711222333\nNo Phone,\n") }
        shadowOf(list).clickMenuItem(CustomerManagementActivity.MENU_IMPORT)
        shadowOf(list).receiveResult(shadowOf(list).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(csv)))
        // Confirms the import; the count then goes from two customers to three.
        pressDialogButton()
        waitFor("the imported contact") { rows.adapter!!.itemCount == 3 }
        // The local number 0711222333 is stored in its 254 form.
        assertEquals("Mary Akinyi", runBlocking { DatabaseProvider.get(appContext).importedCustomerDao().getByPhone("254711222333") }!!.name)
        // The lower-case query matches the upper-case name, so one row is left.
        list.findViewById<TextView>(R.id.etSearch).text = "Jane"
        waitFor("the search") { rows.adapter!!.itemCount == 1 }
        rows.row(0).performClick()

        // The detail screen is built from the intent the row click started, so its extras are the
        // ones the list sent.
        val open = shadowOf(list).nextStartedActivity
        val detail = Robolectric.buildActivity(CustomerDetailActivity::class.java, open).setup().get()
        val transactionsShown = detail.findViewById<RecyclerView>(R.id.rvTransactions)
        waitFor("the customer's sales") { transactionsShown.adapter!!.itemCount == 3 }
        assertEquals("JANE WANJIKU", text(detail, R.id.headerFirstLabel))
        assertEquals("Spent: Ksh 150" to "Purchases: 3", text(detail, R.id.headerThirdLabel) to text(detail, R.id.headerFourthLabel))
        detail.findViewById<View>(R.id.headerFirstButton).performClick()
        pressDialogButton()
        // The button's label switches to "Unblock customer" once the block is stored.
        waitFor("the block") { text(detail, R.id.headerFirstButton) == "Unblock customer" }
        assertEquals(true, runBlocking { DatabaseProvider.get(appContext).blockedCustomerDao().isBlocked("254722000111") })
    }

    @Test
    fun aNameSearchPagesThroughEachMatchInRankOrder() = runBlocking<Unit> {
        val customers = DatabaseProvider.get(appContext).customerDao()
        // The exact name was seen longest ago; the match in other case is newer.
        customers.upsertAll(listOf(CustomerEntity("254722000001", "Jane", lastSeen = 1_000), CustomerEntity("254722000002", "JANE", lastSeen = 3_000)))
        // Page size 1 with Long.MAX_VALUE and null as the starting keys, so the first page holds
        // the top-ranked match.
        val first = customers.searchKeyset("Jane", 0, null, null, 0, Long.MAX_VALUE, null, 1).single()
        // Passing the first row's lastSeen and phone as the keys resumes the search after that
        // row.
        val next = customers.searchKeyset("Jane", 0, null, null, 0, first.lastSeen, first.phone, 1)
        // The exact-case name comes first even though it was seen earlier, so name rank orders the
        // results before recency does.
        assertEquals(listOf("Jane", "JANE"), listOf(first.name) + next.map { it.name })
    }
}
