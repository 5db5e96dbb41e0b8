package com.quabevel.bingwanext.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.quabevel.bingwanext.databinding.ActivityCloudWorkerConfigBinding
import com.quabevel.bingwanext.server.HttpServerService

/**
 * A cloud worker's settings ([EXTRA_WORKER_ID]), read from the worker through the relay and changed
 * one at a time (the worker's update_setting keys).
 */
class CloudWorkerConfigActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCloudWorkerConfigBinding
    private lateinit var switches: Map<String, SwitchMaterial>
    private val workerId get() = intent.getStringExtra(EXTRA_WORKER_ID).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCloudWorkerConfigBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = "Cloud worker settings"
        binding.toolbar.setNavigationOnClickListener { finish() }
        switches = linkedMapOf(
            "auto_reply_enabled" to binding.switchEnable, "sim1_receive_payments" to binding.switchEnableFallback,
            "sim2_receive_payments" to binding.switchEnableSecurityGateway, "sim1_run_ussd" to binding.switchForceProxy,
            "sim2_run_ussd" to binding.switchLeASINs, "sim1_auto_reply" to binding.switchPerDestinationIpProfiles,
            "sim2_auto_reply" to binding.switchProfile1
        )
        val labels = listOf("Auto-reply", "SIM1 receives payments", "SIM2 receives payments", "SIM1 runs USSD",
            "SIM2 runs USSD", "SIM1 auto-reply", "SIM2 auto-reply")
        switches.values.forEachIndexed { i, switch -> switch.text = labels[i]; switch.isEnabled = false }
        binding.switchProfile2.visibility = View.GONE
        binding.btnTestConnection.setOnClickListener { loadSettings() }
        binding.btnSaveConfig.setOnClickListener { finish() }
        loadSettings()
    }

    /** Asks the worker for its current settings; the switches stay disabled until it answers. */
    private fun loadSettings() {
        val client = HttpServerService.activeCloudClient
        if (client == null) {
            binding.tvConfigCardDesc.text = "Cloud server is not running"
            return
        }
        binding.loader.visibility = View.VISIBLE
        client.requestSettings(workerId) { settings ->
            runOnUiThread {
                binding.loader.visibility = View.GONE
                binding.tvConfigCardDesc.text = if (settings == null) "Worker not connected" else "Worker connected"
                if (settings != null) switches.forEach { (key, switch) ->
                    switch.setOnCheckedChangeListener(null)
                    switch.isChecked = settings.optBoolean(key)
                    switch.isEnabled = true
                    switch.setOnCheckedChangeListener { _, on -> update(key, on) }
                }
            }
        }
    }

    private fun update(key: String, on: Boolean) {
        val client = HttpServerService.activeCloudClient ?: return
        client.updateSetting(workerId, key, on.toString()) { success, message ->
            runOnUiThread {
                Toast.makeText(this, message ?: if (success) "Setting updated" else "Update failed", Toast.LENGTH_SHORT).show()
                if (!success) loadSettings()
            }
        }
    }

    companion object {
        const val EXTRA_WORKER_ID = "extra_worker_id"
    }
}
