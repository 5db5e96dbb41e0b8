/*
 * Binds the USSD settings tab. Two switches, ten retry checkboxes and three sliders go through
 * bindSetting, while the SIM radios and the four retry-delay preset buttons are wired here. Every
 * control first shows its stored AppSettings value and only then gets a listener that saves
 * changes, so filling in the initial state is never written back.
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
import com.quabevel.bingwanext.databinding.FragmentUssdSettingsBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** USSD settings tab: automation, retries (which errors, how often, how fast), SIM, step timing. */
class UssdSettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutIds.fragment_ussd_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = FragmentUssdSettingsBinding.bind(view)
        val s = AppSettings(requireContext())
        bindSetting(b.firstSwitch, "USSD automation", s.ussdAutomationEnabled) { s.setUssdAutomationEnabled(it) }
        bindSetting(b.secondSwitch, "Retry failed transactions", s.retryEnabled) { s.setRetryEnabled(it) }
        bindSetting(b.firstCheckBox, "Retry on timeout", s.retryTimeout) { s.setRetryTimeout(it) }
        bindSetting(b.secondCheckBox, "Retry on connection problem", s.retryConnection) { s.setRetryConnection(it) }
        bindSetting(b.thirdCheckBox, "Retry when service unavailable", s.retryServiceUnavailable) { s.setRetryServiceUnavailable(it) }
        bindSetting(b.fourthCheckBox, "Retry on \"try again later\"", s.retryTryAgainLater) { s.setRetryTryAgainLater(it) }
        bindSetting(b.fifthCheckBox, "Retry on insufficient airtime", s.retryInsufficientAirtime) { s.setRetryInsufficientAirtime(it) }
        bindSetting(b.sixthCheckBox, "Retry on invalid number", s.retryInvalidNumber) { s.setRetryInvalidNumber(it) }
        bindSetting(b.seventhCheckBox, "Retry when already recommended", s.retryAlreadyRecommended) { s.setRetryAlreadyRecommended(it) }
        bindSetting(b.eighthCheckBox, "Retry on application error", s.retryApplicationError) { s.setRetryApplicationError(it) }
        bindSetting(b.ninthCheckBox, "Retry when no USSD flow is defined", s.retryNoFlowDefinition) { s.setRetryNoFlowDefinition(it) }
        bindSetting(b.tenthCheckBox, "Retry on unknown result", s.retryUnknownResult) { s.setRetryUnknownResult(it) }
        // The slider ranges are 1..30 seconds in steps of 1, 0..10000 ms in steps of 100, and 0..5
        // retries. A stored delay of 1250 is labelled 1250, but the slider sits at 1200, because
        // bindSetting rounds down to the step: 0 + 1250 / 100 * 100.
        bindSetting(b.firstSlider, b.firstTextView, "Step timeout (s)", 1..30, 1, s.stepTimeoutSeconds) { s.setStepTimeoutSeconds(it) }
        bindSetting(b.secondSlider, b.secondTextView, "USSD step delay (ms)", 0..10000, 100, s.ussdSpeedDelayMs) { s.setUssdSpeedDelayMs(it) }
        bindSetting(b.thirdSlider, b.thirdTextView, "Maximum retries", 0..5, 1, s.maxRetryCount) { s.setMaxRetryCount(it) }

        // Each enum name is both the radio's label and the value compared with the stored SIM
        // string.
        val sims = mapOf(b.firstRadioButton to AppSettings.SimSelection.AUTO, b.secondRadioButton to AppSettings.SimSelection.SIM1,
            b.thirdRadioButton to AppSettings.SimSelection.SIM2)
        // Each preset string is both the button's label and the value stored.
        val presets = mapOf(b.firstButton to "fastest", b.secondButton to "fast", b.thirdButton to "normal", b.fourthButton to "patient")
        sims.forEach { (radio, sim) -> radio.text = sim.name }
        // The buttons are made checkable so they can show which preset is active. The code itself
        // makes them behave as a single-choice group.
        presets.forEach { (button, preset) -> button.text = preset; button.isCheckable = true }
        viewLifecycleOwner.lifecycleScope.launch {
            val sim = s.simSelection.first()
            // If the stored value matches no SIM option, every radio stays unchecked.
            sims.entries.firstOrNull { it.value.name == sim }?.key?.isChecked = true
            val preset = s.retryDelayPreset.first()
            // If the stored preset matches none of the four, every button ends up unchecked.
            presets.forEach { (button, value) -> button.isChecked = value == preset }
            b.radioGroup.setOnCheckedChangeListener { group, id ->
                sims[group.findViewById(id)]?.let { lifecycleScope.launch { s.setSimSelection(it) } }
            }
            // Click handlers are attached after the stored preset has been shown.
            presets.forEach { (button, value) ->
                button.setOnClickListener {
                    // Checks the clicked button and unchecks the other three, because the buttons
                    // are not in a group that would do this. The chosen preset is then saved.
                    presets.keys.forEach { it.isChecked = it == button }
                    lifecycleScope.launch { s.setRetryDelayPreset(value) }
                }
            }
        }
    }
}
