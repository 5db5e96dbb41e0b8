/*
 * Builds the sales reports from every stored transaction, loaded once in onCreate. Rows named
 * "Subscription Payment" are dropped, and the rest are split into the last seven days and the
 * seven days before. The windows feed the overview, period comparison, category, lifetime and
 * daily models through the shared helpers volume, successRate and avgTime. The results are
 * rendered as 17 text lines and three charts, and the progress bar is hidden only after all of
 * them are set.
 */
package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.autoreply.StatisticsRepository
import app.dashboard.CategoryBreakdown
import app.dashboard.CategoryStats
import app.dashboard.MyQuabevelStats
import app.dashboard.PeriodStats
import app.dashboard.ReportsOverview
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.databinding.ActivityReportsBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Sales reports from the stored transactions: the last 7 days against the 7 before, by category,
 * day by day (volume and success rate), and lifetime figures.
 */
class ReportsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityReportsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Reports"

        lifecycleScope.launch {
            val db = DatabaseProvider.get(this@ReportsActivity)
            val now = System.currentTimeMillis()
            // The windows are rolling spans of 7 × 24 hours counted back from now, not calendar
            // weeks.
            val weekStart = now - WEEK
            val all = db.parsedMessageDao().getAllTransactionsBetween(0L, now)
                .filter { it.customerName != "Subscription Payment" }
            val week = all.filter { it.receivedAt >= weekStart }
            // The previous window is the half-open range from now minus 14 days up to weekStart.
            val before = all.filter { it.receivedAt in (weekStart - WEEK) until weekStart }
            // Maps offer id to category. A transaction whose offer is not found gets a null
            // category and falls in no breakdown.
            val categories = db.offerDao().getAll().associate { it.id to it.category }
            val today = startOfDay(now)

            val overview = ReportsOverview(
                totalVolumeCents = volume(week), successRate = successRate(week), avgProcessingTimeMillis = avgTime(week),
                airtimeTodayCents = Math.round((StatisticsRepository(this@ReportsActivity).getTotalAirtimeUsed().first() ?: 0.0) * 100),
                totalCommissionCents = week.filter { it.status == "SUCCESS" }.sumOf { it.commissionCents },
                totalTransactions = week.size, successCount = week.count { it.status == "SUCCESS" },
                failedCount = week.count { it.status == "FAILED" },
                pendingCount = week.count { it.status in listOf("PENDING", "PROCESSING", "RETRYING") }
            )
            val period = PeriodStats(
                successRate = overview.successRate,
                successRateChange = if (before.isEmpty()) null else overview.successRate - successRate(before),
                avgTimeSeconds = overview.avgProcessingTimeMillis / 1000.0,
                avgTimeChange = if (before.isEmpty()) null else (overview.avgProcessingTimeMillis - avgTime(before)) / 1000.0,
                totalVolumeCents = overview.totalVolumeCents,
                volumeChangePercent = volume(before).takeIf { it > 0 }?.let { (overview.totalVolumeCents - it) * 100f / it }
            )
            // Only successful rows are kept, so each category's count, volume and average time
            // cover completed sales alone.
            fun breakdown(category: OfferCategory) = week.filter { categories[it.offerId] == category && it.status == "SUCCESS" }
                .let { CategoryBreakdown(it.size, volume(it), avgTime(it)) }
            val byCategory = CategoryStats(breakdown(OfferCategory.DATA), breakdown(OfferCategory.MINUTES), breakdown(OfferCategory.SMS))
            // The earliest receivedAt marks the start date, and now stands in when there are no
            // rows.
            val lifetime = MyQuabevelStats(volume(all), successRate(all), all.minOfOrNull { it.receivedAt } ?: now)

            val texts = listOf(
                "Volume: ${ksh(overview.totalVolumeCents)}", "Success rate: ${pct(overview.successRate)}",
                "Average time: ${overview.avgProcessingTimeMillis / 1000}s", "Airtime today: ${ksh(overview.airtimeTodayCents)}",
                "Commission: ${ksh(overview.totalCommissionCents)}", "Transactions: ${overview.totalTransactions}",
                "Successful: ${overview.successCount}", "Failed: ${overview.failedCount}", "Pending: ${overview.pendingCount}",
                "Success rate vs last week: ${period.successRateChange?.let { pct(it) } ?: "—"}",
                "Average time vs last week: ${period.avgTimeChange?.let { String.format(Locale.US, "%+.1fs", it) } ?: "—"}",
                "Volume vs last week: ${period.volumeChangePercent?.let { pct(it) } ?: "—"}",
                "Data: ${byCategory.data.count} · ${ksh(byCategory.data.volumeCents)}",
                "Minutes: ${byCategory.minutes.count} · ${ksh(byCategory.minutes.volumeCents)}",
                "SMS: ${byCategory.sms.count} · ${ksh(byCategory.sms.volumeCents)}",
                "Lifetime sales: ${ksh(lifetime.totalSalesCents)} · ${pct(lifetime.successRate)} successful",
                "Selling since ${SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(lifetime.memberSince))}"
            )
            // Views and texts are paired by index, and both lists hold 17 entries, so adding a
            // line means adding a view too.
            listOf(binding.summaryText1, binding.summaryText2, binding.summaryText3, binding.summaryText4, binding.summaryText5,
                binding.summaryText6, binding.summaryText7, binding.summaryText8, binding.summaryText9, binding.summaryText10,
                binding.summaryText11, binding.summaryText12, binding.summaryText13, binding.summaryText14, binding.summaryText15,
                binding.summaryText16, binding.summaryText17).forEachIndexed { i, view -> view.text = texts[i] }

            // One point per day of the last 7 days, oldest first.
            val days = (6 downTo 0).map { today - it * DAY }.map { start -> week.filter { it.receivedAt in start until start + DAY } }
            // X is the bucket index from 0 to 6, and y is the volume in shillings.
            binding.lineChart1.data = LineData(LineDataSet(days.mapIndexed { i, d -> Entry(i.toFloat(), volume(d) / 100f) }, "Volume (Ksh)"))
            binding.lineChart2.data = LineData(LineDataSet(days.mapIndexed { i, d -> Entry(i.toFloat(), successRate(d)) }, "Success rate (%)"))
            // Bars run in the order data, minutes, SMS at x = 0, 1, 2.
            binding.barChart.data = BarData(BarDataSet(listOf(byCategory.data, byCategory.minutes, byCategory.sms)
                .mapIndexed { i, b -> BarEntry(i.toFloat(), b.count.toFloat()) }, "Sales by category"))
            binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * Only successful rows count, and a null amount adds 0.
     */
    private fun volume(rows: List<ParsedMessageEntity>) = rows.filter { it.status == "SUCCESS" }.sumOf { it.amountCents ?: 0L }

    private fun successRate(rows: List<ParsedMessageEntity>) =
        if (rows.isEmpty()) 0f else rows.count { it.status == "SUCCESS" } * 100f / rows.size

    private fun avgTime(rows: List<ParsedMessageEntity>): Long {
        // Rows missing either USSD timestamp are skipped. The mean uses integer division in
        // milliseconds.
        val times = rows.mapNotNull { r -> r.ussdCompletedAt?.let { c -> r.ussdDialedAt?.let { c - it } } }
        return if (times.isEmpty()) 0L else times.sum() / times.size
    }

    private fun startOfDay(time: Long) = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Whole shillings with the locale's grouping separator, so 1234500 cents shows as Ksh 12,345
     * in English locales.
     */
    private fun ksh(cents: Long) = String.format(Locale.getDefault(), "Ksh %,d", cents / 100)

    private fun pct(value: Float) = String.format(Locale.US, "%.1f%%", value)

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private companion object {
        /**
         * One day in milliseconds, treated as a fixed 24 hours.
         */
        const val DAY = 24 * 60 * 60 * 1000L
        const val WEEK = 7 * DAY
    }
}
