package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.databinding.ActivityAutoPilotBinding
import com.quabevel.bingwanext.databinding.FragmentAutoPilotContainerBinding

/** The auto-pilot screen: its container's tabs under a toolbar. */
class AutoPilotActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAutoPilotBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Auto-pilot"
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(binding.contentFrame.id, AutoPilotContainerFragment()).commit()
    }

    override fun onSupportNavigateUp(): Boolean = true.also { finish() }
}

/** The auto-pilot tasks and their recovery SMS templates as tabs. */
class AutoPilotContainerFragment : Fragment(R.layout.fragment_auto_pilot_container) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentAutoPilotContainerBinding.bind(view)
        showTabs(binding.tabLayout, binding.viewPager, listOf("Tasks" to "app.autopilot.AutoPilotTasksFragment", "SMS" to "app.autopilot.AutoPilotSmsFragment"))
    }
}
