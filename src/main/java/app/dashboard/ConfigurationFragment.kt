/*
 * Shows the configuration tab. It inflates its layout, then ties five switches and two sliders to
 * AppSettings. Each control gets a label, its stored value and a lambda that passes changes to the
 * matching setter. The other listed controls are hidden.
 */
package app.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.res.LayoutIds
import app.settings.AppSettings
import com.quabevel.bingwanext.databinding.FragmentConfigurationBinding

/** Configuration tab: SMS intake and confirmations, background work, verbose logs, carrier retries. */
class ConfigurationFragment : Fragment() {

    /**
     * The layout is inflated by resource id, and the binding is attached to the finished view in
     * onViewCreated. The binding is kept only as a local there.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutIds.fragmentConfiguration, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = FragmentConfigurationBinding.bind(view)
        val s = AppSettings(requireContext())
        bindSetting(b.switch1, "Read payment SMS", s.smsIntakeEnabled) { s.setSmsIntakeEnabled(it) }
        bindSetting(b.switch2, "SMS confirmations", s.smsConfirmationsEnabled) { s.setSmsConfirmationsEnabled(it) }
        bindSetting(b.switch3, "Background processing (WorkManager)", s.workManagerEnabled) { s.setWorkManagerEnabled(it) }
        bindSetting(b.switch4, "Background work on unmetered networks only", s.workManagerUnmeteredOnly) { s.setWorkManagerUnmeteredOnly(it) }
        bindSetting(b.switch5, "Verbose logs", s.verboseLogsEnabled) { s.setVerboseLogsEnabled(it) }
        // The sliders take their ranges from here: 1..5 retries and 1..10 seconds of delay.
        bindSetting(b.slider1, b.textView1, "Carrier retries", 1..5, 1, s.carrierMaxRetries) { s.setCarrierMaxRetries(it) }
        bindSetting(b.slider2, b.textView2, "Carrier retry delay (s)", 1..10, 1, s.carrierRetryDelaySeconds) { s.setCarrierRetryDelaySeconds(it) }
        // These controls are in the layout but get no values or listeners here, so they are
        // hidden.
        listOf(b.chipGroup, b.radioGroup, b.toggleGroup1, b.toggleGroup2, b.button1, b.button2, b.button3, b.button4, b.button5,
            b.button6, b.button7, b.button8, b.button9, b.button10, b.button11, b.button12, b.button13, b.button14)
            .forEach { it.visibility = View.GONE }
    }
}
