/*
 * Shows per-offer statistics and overall totals, loaded once from OfferStatisticsRepository when
 * the screen is created. Both the list and the summary cover everything from time 0 up to one
 * shared end timestamp. The adapter receives the list first, then seven text views are filled from
 * the summary object. Nothing reloads while the screen stays open.
 */
package com.quabevel.bingwanext.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.autoreply.OfferStatisticsRepository
import app.dashboard.OfferStatisticsAdapter
import com.quabevel.bingwanext.databinding.ActivityOfferStatisticsBinding
import kotlinx.coroutines.launch
import java.util.Locale

/** Per-offer statistics over all stored transactions, with the overall totals above the list. */
class OfferStatisticsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOfferStatisticsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Offer Statistics"

        val adapter = OfferStatisticsAdapter()
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        val repository = OfferStatisticsRepository(this)
        lifecycleScope.launch {
            // One end time is shared by both calls, so the list and the totals cover the same
            // window.
            val end = System.currentTimeMillis()
            adapter.submitList(repository.fetchStatistics(0L, end))
            val o = repository.summarize(0L, end)
            binding.statValueText1.text = "${o.activeOffers}/${o.totalOffers} offers active"
            binding.statValueText2.text = "${o.totalTransactions} transactions"
            binding.statValueText3.text = "${o.totalSuccessful} successful · ${o.totalFailed} failed"
            // Locale.US keeps the decimal point fixed, so a rate of 87.25 shows as 87.3% on any
            // device.
            binding.statValueText4.text = String.format(Locale.US, "%.1f%% success", o.averageSuccessRate)
            // Integer division by 100 shows whole shillings and drops the cents.
            binding.statValueText5.text = "Ksh ${o.totalRevenueCents / 100} revenue · Ksh ${o.totalCommissionCents / 100} commission"
            // A dash stands in when the summary has no top offer.
            binding.statValueText6.text = "Most sold: ${o.topPerformingOfferByVolume ?: "—"} · Top revenue: ${o.topPerformingOfferByRevenue ?: "—"}"
            binding.statValueText7.text = "Best success rate: ${o.topPerformingOfferBySuccessRate ?: "—"}"
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
