package com.quabevel.bingwanext.ui.auth

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.databinding.ActivityOnboardingBinding
import com.quabevel.bingwanext.databinding.ItemOnboardingPageBinding
import kotlinx.coroutines.launch

/** First run: what the app does, page by page; the last page's button goes on with the route. */
class OnboardingActivity : AppCompatActivity() {

    private val pages = listOf(
        "Payments in, bundles out" to "Each M-PESA payment SMS is matched to an offer and the offer is bought by USSD.",
        "Customers hear back" to "The customer gets an SMS for every sale, retry or failure.",
        "One shop, many phones" to "Run worker phones from this one over the LAN or the cloud."
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = pages.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_onboarding_page, parent, false)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val page = ItemOnboardingPageBinding.bind(holder.itemView)
                page.pageTitleText.text = pages[position].first
                page.pageDescriptionText.text = pages[position].second
            }
        }
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                binding.pageText.text = "${position + 1} / ${pages.size}"
                binding.button.text = if (position == pages.size - 1) "Get started" else "Next"
            }
        })
        binding.button.setOnClickListener {
            if (binding.pager.currentItem < pages.size - 1) binding.pager.currentItem += 1
            else {
                getSharedPreferences(SplashActivity.AUTH_STATE, MODE_PRIVATE).edit().putBoolean("onboarding_done", true).apply()
                lifecycleScope.launch { SplashActivity.proceed(this@OnboardingActivity) }
            }
        }
    }
}
