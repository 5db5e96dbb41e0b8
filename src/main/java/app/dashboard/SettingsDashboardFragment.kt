/*
 * Shows the payment-processing switches, the auto-reply switch and the processing-mode radio
 * buttons, each backed by an AppSettings value. The switches go through bindSetting. The mode
 * radios are wired here in the same order: read the stored value once, show it, then attach the
 * listener that writes the user's changes.
 */
package app.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.res.LayoutIds
import app.settings.AppSettings
import com.quabevel.bingwanext.databinding.FragmentSettingsDashboardBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Settings dashboard tab: processing mode, which M-PESA payments are processed, auto-reply. */
class SettingsDashboardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutIds.fragmentSettingsDashboard, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = FragmentSettingsDashboardBinding.bind(view)
        val s = AppSettings(requireContext())
        b.labelOne.text = "Processing mode"
        b.labelTwo.text = "Payments to process"
        // Each call pairs a stored Boolean flow with the setter that persists the switch.
        bindSetting(b.settingSwitchOne, "M-PESA money received", s.processMpesaReceived) { s.setProcessMpesaReceived(it) }
        bindSetting(b.settingSwitchTwo, "Till payments", s.processTillPayment) { s.setProcessTillPayment(it) }
        bindSetting(b.settingSwitchThree, "Paybill payments", s.processPaybill) { s.setProcessPaybill(it) }
        bindSetting(b.settingSwitchFour, "Buy goods", s.processBuyGoods) { s.setProcessBuyGoods(it) }
        bindSetting(b.settingSwitchFive, "Bonga points", s.processBonga) { s.setProcessBonga(it) }
        bindSetting(b.settingSwitchSix, "Auto-reply SMS", s.autoReplyEnabled) { s.setAutoReplyEnabled(it) }

        // Each enum name is both the radio's label and the value compared with the stored mode
        // string.
        val modes = mapOf(b.modeOptionA to AppSettings.ProcessingMode.BASIC, b.modeOptionB to AppSettings.ProcessingMode.SMART,
            b.modeOptionC to AppSettings.ProcessingMode.ADVANCED)
        modes.forEach { (radio, mode) -> radio.text = mode.name }
        viewLifecycleOwner.lifecycleScope.launch {
            val stored = s.processingMode.first()
            // If the stored string matches no mode, every radio stays unchecked.
            modes.entries.firstOrNull { it.value.name == stored }?.key?.isChecked = true
            // The listener is attached only after the stored mode is checked, so setting that
            // initial state is not written back. A checked id that is not in the map is ignored.
            b.modeGroup.setOnCheckedChangeListener { group, id ->
                modes[group.findViewById(id)]?.let { lifecycleScope.launch { s.setProcessingMode(it) } }
            }
        }
    }
}
