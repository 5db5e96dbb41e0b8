package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.databinding.ActivitySettingsBinding
import com.quabevel.bingwanext.databinding.FragmentSettingsContainerBinding

/** The settings screen: its container's tabs under a toolbar. */
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Settings"
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(binding.contentFrame.id, SettingsContainerFragment()).commit()
    }

    override fun onSupportNavigateUp(): Boolean = true.also { finish() }
}

/** Operating mode, general, USSD, auto-reply, configuration and backup settings as tabs. */
class SettingsContainerFragment : Fragment(R.layout.fragment_settings_container) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentSettingsContainerBinding.bind(view)
        showTabs(binding.tabLayout, binding.viewPager, listOf(
            "Mode" to "app.dashboard.FragmentMode",
            "General" to "app.dashboard.SettingsDashboardFragment",
            "USSD" to "app.dashboard.UssdSettingsFragment",
            "Auto-reply" to "app.dashboard.AutoReplySettingsFragment",
            "Configuration" to "app.dashboard.ConfigurationFragment",
            "Backup" to "app.dashboard.OverviewFragment"
        ))
    }
}

/** A container's tabs: each page pairs its title with the class name of the fragment it shows. */
internal fun Fragment.showTabs(tabs: TabLayout, pager: ViewPager2, pages: List<Pair<String, String>>) {
    pager.adapter = object : FragmentStateAdapter(this) {
        override fun getItemCount(): Int = pages.size
        override fun createFragment(position: Int): Fragment =
            childFragmentManager.fragmentFactory.instantiate(requireContext().classLoader, pages[position].second)
    }
    TabLayoutMediator(tabs, pager) { tab, position -> tab.text = pages[position].first }.attach()
}
