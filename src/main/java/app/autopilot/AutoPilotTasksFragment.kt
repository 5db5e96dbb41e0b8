/*
 * Settings screen for automation features: each collapsible section loads its values from
 * AppSettings into switches, labels and inputs, and writes user changes back through AppSettings.
 * onViewCreated reads the app mode, runs each setup method, attaches the persisting switch
 * listeners, disables the controls in worker mode, and then registers two preference listeners so
 * that changes made elsewhere appear here. The binding and those preference listeners exist only
 * from onCreateView/onViewCreated until onDestroyView. Offer selection loads offers from the local
 * database off the main thread and keeps the chosen IDs in selectedOfferIds until they are saved.
 */
package app.autopilot

import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.res.ResourceIds
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.databinding.FragmentAutoPilotTasksBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Besides views, the fragment keeps only the binding, the worker-mode flag, the sync guard and the
 * working list of selected offer ids.
 */
class AutoPilotTasksFragment : Fragment() {

    /**
     * Non-null only from onCreateView until onDestroyView; callbacks that may fire after the view
     * is gone check it for null before touching views.
     */
    private var binding: FragmentAutoPilotTasksBinding? = null
    /**
     * Throws a NullPointerException if read while binding is null, so only use it while the view
     * exists.
     */
    private val requireBinding get() = binding!!
    /**
     * True only when the stored app_mode is exactly "WORKER"; it is set once in onViewCreated and
     * decides whether disableAllControls runs.
     */
    private var isWorkerMode = false

    // ── Cross-screen prefs sync guards ──
    private var ignorePrefChanges = false
    /**
     * Mirrors changes in the auto_topup_config file onto the matching switches. It is kept in a
     * field because SharedPreferences holds registered listeners only weakly, so a lambda passed
     * inline could be garbage-collected. It returns early when the fragment is detached, the view
     * is gone, or ignorePrefChanges is set.
     */
    private val topUpPrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        val ctx = context ?: return@OnSharedPreferenceChangeListener
        if (binding == null || ignorePrefChanges) return@OnSharedPreferenceChangeListener
        when (key) {
            "auto_fallback_enabled" -> {
                // Setting isChecked fires the switch listener from bindSwitchListeners, which
                // writes the setting again; the flag makes any change callback arriving during
                // that write return early instead of looping.
                ignorePrefChanges = true
                requireBinding.firstSwitch.isChecked = AppSettings.isAutoFallbackEnabled(ctx)
                ignorePrefChanges = false
            }
            "auto_topup_enabled" -> {
                ignorePrefChanges = true
                requireBinding.fourthSwitch.isChecked = AppSettings.isAutoTopupEnabled(ctx)
                ignorePrefChanges = false
            }
            "unmatched_topup_enabled" -> {
                requireBinding.sixthSwitch.isChecked = AppSettings.isUnmatchedTopupEnabled(ctx)
            }
            "ussd_auto_switch_enabled" -> {
                requireBinding.seventhSwitch.isChecked = AppSettings.isUssdAutoSwitchEnabled(ctx)
            }
            "smart_keyword_recovery_enabled" -> {
                requireBinding.fifthSwitch.isChecked = AppSettings.isSmartKeywordRecoveryEnabled(ctx)
            }
        }
    }

    /**
     * Same pattern as topUpPrefsListener, but for the auto_reschedule_config file, where only the
     * auto_reschedule_enabled key is watched.
     */
    private val reschedulePrefsListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        val ctx = context ?: return@OnSharedPreferenceChangeListener
        if (binding == null || ignorePrefChanges) return@OnSharedPreferenceChangeListener
        when (key) {
            "auto_reschedule_enabled" -> {
                ignorePrefChanges = true
                requireBinding.secondSwitch.isChecked = AppSettings.isAutoRescheduleEnabled(ctx)
                ignorePrefChanges = false
            }
        }
    }

    /**
     * Attaches persisting listeners to the three switches that the preference listeners also
     * drive, and each change also calls markSettingsUpdated. It runs after the setup methods have
     * assigned the initial isChecked values, so loading the screen does not write those values
     * back.
     */
    private fun bindSwitchListeners() {
        val ctx = requireContext()
        requireBinding.secondSwitch.setOnCheckedChangeListener { btn, checked ->
            AppSettings.setAutoRescheduleEnabled(ctx, checked)
            AppSettings.markSettingsUpdated(ctx)
        }
        requireBinding.fourthSwitch.setOnCheckedChangeListener { btn, checked ->
            AppSettings.setAutoTopupEnabled(ctx, checked)
            AppSettings.markSettingsUpdated(ctx)
        }
        requireBinding.firstSwitch.setOnCheckedChangeListener { btn, checked ->
            AppSettings.setAutoFallbackEnabled(ctx, checked)
            AppSettings.markSettingsUpdated(ctx)
        }
    }

    /**
     * Working copy of the offer ids chosen for auto-reschedule. It is loaded in setupTopUpSection,
     * replaced on Save, emptied by Clear All in showOffersDialog, and counted by
     * updateOffersSummary.
     */
    private var selectedOfferIds: MutableList<Long> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentAutoPilotTasksBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    /**
     * Unregistering mirrors the registration at the end of onViewCreated; binding is cleared last,
     * so no views are held once the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Unregister SharedPreferences listeners to prevent leaks
        val ctx = context
        if (ctx != null) {
            ctx.getSharedPreferences(
                "auto_topup_config", Context.MODE_PRIVATE
            ).unregisterOnSharedPreferenceChangeListener(topUpPrefsListener)
            ctx.getSharedPreferences(
                "auto_reschedule_config", Context.MODE_PRIVATE
            ).unregisterOnSharedPreferenceChangeListener(reschedulePrefsListener)
        }
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing value falls back to STANDALONE, so worker mode turns on only when the stored
        // string is exactly "WORKER".
        val appMode = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        isWorkerMode = appMode == "WORKER"

        // Order matters here. The setup methods assign the initial switch states before
        // bindSwitchListeners attaches listeners. disableAllControls runs after every
        // setOnClickListener call, because setOnClickListener makes a view clickable again and
        // would undo its isClickable = false.
        setupUssdSection()
        setupSmartKeywordSection()
        setupSimSection()
        setupExpirySection()
        setupFallbackSection()
        setupRetrySection()
        setupTopUpSection()

        // Bind switch listeners so toggle clicks persist to SharedPreferences
        bindSwitchListeners()

        // Disable all controls and show footer in Worker mode
        if (isWorkerMode) {
            disableAllControls()
        }

        // Register SharedPreferences listeners for cross-screen sync
        requireContext().getSharedPreferences(
            "auto_topup_config", Context.MODE_PRIVATE
        ).registerOnSharedPreferenceChangeListener(topUpPrefsListener)
        // Registered last, once every view holds its loaded value, so callbacks only ever update a
        // fully initialised screen.
        requireContext().getSharedPreferences(
            "auto_reschedule_config", Context.MODE_PRIVATE
        ).registerOnSharedPreferenceChangeListener(reschedulePrefsListener)
    }

    // ── Shared Fallback Section ───────────────────────

    private fun setupFallbackSection() {
        // Expansion state lives in this local, which the click lambda captures, so every new view
        // starts collapsed; the arrow image is rotated 180 degrees while the section is open. The
        // other sections follow the same pattern.
        var expanded = false
        requireBinding.secondSectionLayout.setOnClickListener {
            expanded = !expanded
            if (expanded) {
                requireBinding.firstSectionLayout.visibility = View.VISIBLE
                requireBinding.firstImage.rotation = 180f
            } else {
                requireBinding.firstSectionLayout.visibility = View.GONE
                requireBinding.firstImage.rotation = 0f
            }
        }

        val ctx = requireContext()
        // First Switch controls Shared Fallback
        requireBinding.firstSwitch.isChecked = AppSettings.isAutoFallbackEnabled(ctx)
        // Listener managed in bindSwitchListeners()
    }

    /**
     * Builds the auto-reschedule section: its enable switch, the selected-offers count, the start
     * time picker and the maximum retry days picker.
     */
    private fun setupTopUpSection() {
        var expanded = false
        requireBinding.fourthSectionLayout.setOnClickListener {
            expanded = !expanded
            if (expanded) {
                requireBinding.thirdSectionLayout.visibility = View.VISIBLE
                requireBinding.secondImage.rotation = 180f
            } else {
                requireBinding.thirdSectionLayout.visibility = View.GONE
                requireBinding.secondImage.rotation = 0f
            }
        }

        val ctx = requireContext()
        // Auto Reschedule switch
        requireBinding.secondSwitch.isChecked = AppSettings.isAutoRescheduleEnabled(ctx)
        // Listener managed in bindSwitchListeners()

        // Selected offers
        selectedOfferIds = AppSettings.getRescheduleOfferIds(ctx).toMutableList()
        updateOffersSummary()

        // Start Time picker (thirdLabel)
        updateStartTimeLabel()
        requireBinding.thirdLabel.setOnClickListener {
            // The stored time is "HH:mm", and a missing or non-numeric part falls back to 0 hours
            // and 5 minutes; for example, "abc" opens the picker at 00:05 and "07:30" opens it at
            // 07:30.
            val parts = AppSettings.getRescheduleTime(ctx).split(":")
            val hour = parts.getOrNull(0)?.toIntOrNull() ?: 0
            val minute = parts.getOrNull(1)?.toIntOrNull() ?: 5

            // false selects the 12-hour picker layout. Locale.US in format keeps ASCII digits, so
            // 9 hours 5 minutes is stored as "09:05".
            TimePickerDialog(ctx, { _, selHour, selMin ->
                AppSettings.setRescheduleTime(ctx, "%02d:%02d".format(Locale.US, selHour, selMin))
                updateStartTimeLabel()
            }, hour, minute, false).show()
        }

        // Max Retry Days (secondLabel)
        val retryMax = AppSettings.getRescheduleMaxDays(ctx)
        requireBinding.secondLabel.text = "${retryMax} days"
        requireBinding.secondLabel.setOnClickListener {
            val labels = arrayOf<CharSequence>("1 day", "2 days", "3 days", "4 days", "5 days", "6 days", "7 days")
            val values = intArrayOf(1, 2, 3, 4, 5, 6, 7)
            // indexOf gives -1 for a stored value outside 1–7, and coerceAtLeast(0) then
            // preselects "1 day"; for example, a stored 10 highlights the first entry while the
            // label reads "10 days".
            val currentIdx = values.indexOf(AppSettings.getRescheduleMaxDays(ctx)).coerceAtLeast(0)
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Maximum Retry Days")
                .setSingleChoiceItems(labels, currentIdx) { dialog, which ->
                    AppSettings.setRescheduleMaxDays(ctx, values[which])
                    requireBinding.secondLabel.text = "${values[which]} days"
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Select Offers (Button)
        requireBinding.actionButton.setOnClickListener {
            showOffersDialog()
        }
    }

    // ── SIM Auto-Resolve Section ───────────────────────

    private fun setupSimSection() {
        var expanded = false
        requireBinding.sixthSectionLayout.setOnClickListener {
            expanded = !expanded
            if (expanded) {
                requireBinding.fifthSectionLayout.visibility = View.VISIBLE
                requireBinding.thirdImage.rotation = 180f
            } else {
                requireBinding.fifthSectionLayout.visibility = View.GONE
                requireBinding.thirdImage.rotation = 0f
            }
        }

        val ctx = requireContext()
        // Masked USSD auto-resolve switch
        requireBinding.thirdSwitch.isChecked = AppSettings.isAutoResolveMaskedEnabled(ctx)
        requireBinding.thirdSwitch.setOnCheckedChangeListener { _, checked ->
            AppSettings.setAutoResolveMaskedEnabled(ctx, checked)
        }

        // SIM picker (firstLabel)
        val slot = AppSettings.getAutoResolveSimSlot(ctx)
        // Slots 0 and 1 map to the two SIMs, and -1 or any other value shows System Default.
        requireBinding.firstLabel.text = when (slot) {
            0 -> "SIM 1"
            1 -> "SIM 2"
            else -> "System Default"
        }
        requireBinding.firstLabel.setOnClickListener {
            val labels = arrayOf<CharSequence>("SIM 1", "SIM 2", "System Default")
            // values is index-aligned with labels, so the chosen index maps straight to the stored
            // slot; for example, "System Default" at index 2 stores -1.
            val values = intArrayOf(0, 1, -1)
            val currentIdx = values.indexOf(AppSettings.getAutoResolveSimSlot(ctx)).coerceAtLeast(0)
            MaterialAlertDialogBuilder(ctx)
                .setTitle("SIM Card for 334 Forwarding")
                .setSingleChoiceItems(labels, currentIdx) { dialog, which ->
                    AppSettings.setAutoResolveSimSlot(ctx, values[which])
                    requireBinding.firstLabel.text = labels[which]
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    // ── Top-Up Expiry Window Section ──────────

    private fun setupExpirySection() {
        var expanded = false
        requireBinding.eighthSectionLayout.setOnClickListener {
            expanded = !expanded
            if (expanded) {
                requireBinding.seventhSectionLayout.visibility = View.VISIBLE
                requireBinding.fourthImage.rotation = 180f
            } else {
                requireBinding.seventhSectionLayout.visibility = View.GONE
                requireBinding.fourthImage.rotation = 0f
            }
        }

        val ctx = requireContext()
        // fourthSwitch toggles auto-topup
        requireBinding.fourthSwitch.isChecked = AppSettings.isAutoTopupEnabled(ctx)
        // Set default label text
        val currentHours = AppSettings.getTopupExpiryHours(ctx)
        // fourthLabel and fifthLabel both show the same expiry-hours setting, and whichever dialog
        // changes it updates both labels so the two sections agree.
        requireBinding.fourthLabel.text = "$currentHours hours"

        requireBinding.fourthLabel.setOnClickListener {
            val labels = arrayOf<CharSequence>("1 hour", "6 hours", "12 hours", "24 hours")
            val values = intArrayOf(1, 6, 12, 24)
            // A stored value not in 1, 6, 12 or 24 (say 3) still shows "3 hours" in the label but
            // preselects "1 hour" in the dialog.
            val currentIdx = values.indexOf(AppSettings.getTopupExpiryHours(ctx)).coerceAtLeast(0)
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Top-Up Expiry Window")
                .setSingleChoiceItems(labels, currentIdx) { dialog, which ->
                    AppSettings.setTopupExpiryHours(ctx, values[which])
                    requireBinding.fourthLabel.text = "${values[which]} hours"
                    requireBinding.fifthLabel.text = "${values[which]} hours"
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    // ── Smart Keyword Recovery Section ──────────────────

    private fun setupSmartKeywordSection() {
        val ctx = requireContext()
        // The initial state is assigned before the listener below is attached, so loading it does
        // not write it back.
        requireBinding.fifthSwitch.isChecked = AppSettings.isSmartKeywordRecoveryEnabled(ctx)
        requireBinding.fifthSwitch.setOnCheckedChangeListener { _, checked ->
            AppSettings.setSmartKeywordRecoveryEnabled(ctx, checked)
        }
    }

    // ── Unmatched Top-Up Section ─────────────

    private fun setupRetrySection() {
        var expanded = false
        requireBinding.extraLayout.setOnClickListener {
            expanded = !expanded
            if (expanded) {
                requireBinding.bottomLayout.visibility = View.VISIBLE
                requireBinding.fifthImage.rotation = 180f
            } else {
                requireBinding.bottomLayout.visibility = View.GONE
                requireBinding.fifthImage.rotation = 0f
            }
        }

        val ctx = requireContext()
        requireBinding.sixthSwitch.isChecked = AppSettings.isUnmatchedTopupEnabled(ctx)

        // Pre-fill amount fields
        requireBinding.thirdInput.setText(AppSettings.getUnmatchedMaxPaymentAmount(ctx).toString())
        // The fields are pre-filled with the stored numbers, and edits are saved only when a field
        // loses focus, by the shared listener below.
        requireBinding.firstInput.setText(AppSettings.getUnmatchedMaxTopupGap(ctx).toString())
        requireBinding.secondInput.setText(AppSettings.getUnmatchedMaxOptions(ctx).toString())

        // Top-up expiry hours (fifthLabel)
        val expiryHours = AppSettings.getTopupExpiryHours(ctx)
        requireBinding.fifthLabel.text = "$expiryHours hours"
        requireBinding.fifthLabel.setOnClickListener {
            val labels = arrayOf<CharSequence>("1 hour", "6 hours", "12 hours", "24 hours")
            val values = intArrayOf(1, 6, 12, 24)
            val currentIdx = values.indexOf(AppSettings.getTopupExpiryHours(ctx)).coerceAtLeast(0)
            MaterialAlertDialogBuilder(ctx)
                .setTitle("Top-up expiry window")
                .setSingleChoiceItems(labels, currentIdx) { dialog, which ->
                    AppSettings.setTopupExpiryHours(ctx, values[which])
                    requireBinding.fifthLabel.text = "${values[which]} hours"
                    requireBinding.fourthLabel.text = "${values[which]} hours"
                    dialog.dismiss()
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        // Unmatched top-up switch (sixthSwitch)
        requireBinding.sixthSwitch.setOnCheckedChangeListener { _, checked ->
            AppSettings.setUnmatchedTopupEnabled(ctx, checked)
            AppSettings.markSettingsUpdated(ctx)
        }

        // Input validators — save only on blur (onFocusLost)
        val focusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                // Empty or non-integer text returns without saving; the typed text stays in the
                // field while the stored value is unchanged.
                val text = (v as? EditText)?.text?.toString()?.toIntOrNull() ?: return@OnFocusChangeListener
                // One listener serves all three inputs, so the view id, compared against
                // ResourceIds, picks which setting to write.
                when (v.id) {
                    ResourceIds.thirdInput -> { // Max Payment Amount
                        // Zero or negative amounts are ignored; for example, "0" leaves the
                        // previous amount stored.
                        if (text > 0) AppSettings.setUnmatchedMaxPaymentAmount(ctx, text)
                    }
                    ResourceIds.firstInput -> { // Max Top-Up Gap
                        if (text > 0) AppSettings.setUnmatchedMaxTopupGap(ctx, text)
                    }
                    ResourceIds.secondInput -> { // Max Options
                        // Only values from 1 to 10 are stored; for example, "11" or "0" is
                        // dropped.
                        if (text in 1..10) AppSettings.setUnmatchedMaxOptions(ctx, text)
                    }
                }
            }
        }

        requireBinding.firstInput.onFocusChangeListener = focusChangeListener
        requireBinding.secondInput.onFocusChangeListener = focusChangeListener
        requireBinding.thirdInput.onFocusChangeListener = focusChangeListener
    }

    // ── USSD Auto-Switch Section ───────────────────────

    private fun setupUssdSection() {
        val ctx = requireContext()
        requireBinding.seventhSwitch.isChecked = AppSettings.isUssdAutoSwitchEnabled(ctx)
        requireBinding.seventhSwitch.setOnCheckedChangeListener { _, checked ->
            AppSettings.setUssdAutoSwitchEnabled(ctx, checked)
        }
    }

    // ── Disable All Controls (Worker Mode) ──────────────────────────

    private fun disableAllControls() {
        // Shows the footer. For each listed section it unchecks and disables the switch, dims the
        // header to half opacity and makes it non-clickable so it can no longer expand, and
        // disables the section's labels, button and inputs.
        requireBinding.footerLayout.visibility = View.VISIBLE

        // Disable Auto-Resolve controls
        requireBinding.thirdSwitch.isEnabled = false
        requireBinding.thirdSwitch.isChecked = false
        requireBinding.sixthSectionLayout.isClickable = false
        requireBinding.sixthSectionLayout.alpha = 0.5f
        requireBinding.firstLabel.isEnabled = false

        // Disable Auto Reschedule controls
        requireBinding.secondSwitch.isEnabled = false
        requireBinding.secondSwitch.isChecked = false
        requireBinding.fourthSectionLayout.isClickable = false
        requireBinding.fourthSectionLayout.alpha = 0.5f
        requireBinding.actionButton.isEnabled = false
        requireBinding.thirdLabel.isEnabled = false
        requireBinding.secondLabel.isEnabled = false

        // Disable Top-Up Expiry controls
        requireBinding.fourthSwitch.isEnabled = false
        requireBinding.fourthSwitch.isChecked = false
        requireBinding.eighthSectionLayout.isClickable = false
        requireBinding.eighthSectionLayout.alpha = 0.5f
        requireBinding.fourthLabel.isEnabled = false

        // Disable Shared Fallback controls
        requireBinding.firstSwitch.isEnabled = false
        requireBinding.firstSwitch.isChecked = false
        requireBinding.secondSectionLayout.isClickable = false
        requireBinding.secondSectionLayout.alpha = 0.5f

        // Disable Unmatched Top-Up controls
        requireBinding.sixthSwitch.isEnabled = false
        requireBinding.sixthSwitch.isChecked = false
        requireBinding.extraLayout.isClickable = false
        requireBinding.extraLayout.alpha = 0.5f
        requireBinding.fifthLabel.isEnabled = false
        requireBinding.thirdInput.isEnabled = false
        requireBinding.firstInput.isEnabled = false
        requireBinding.secondInput.isEnabled = false
    }

    // ── Multi-Select Offers Dialog ───────────────────────────────────

    private fun showOffersDialog() {
        val ctx = requireContext()
        // Runs in the view lifecycle scope, so the coroutine is cancelled if the view is destroyed
        // while the database query on Dispatchers.IO is still running.
        viewLifecycleOwner.lifecycleScope.launch {
            val offers = withContext(Dispatchers.IO) {
                DatabaseProvider.get(ctx).offerDao().getAllOffersSync()
            }

            // With no offers, only an explanatory dialog is shown and the current selection is
            // left unchanged.
            if (offers.isEmpty()) {
                MaterialAlertDialogBuilder(ctx)
                    .setTitle("No Offers")
                    .setMessage("You haven't created any offers yet. Create offers first in the Offers menu.")
                    .setPositiveButton("OK", null)
                    .show()
                return@launch
            }

            // Prices are stored in cents, and integer division drops the fraction; for example,
            // 15050 cents shows as Ksh 150.
            val names = offers.map { "${it.name} (Ksh ${it.priceCents / 100})" }.toTypedArray()
            val ids = offers.map { it.id }
            // Pre-checks every offer whose id is already selected; names and ids share the order
            // of offers, so index which in the callback maps to ids[which].
            val checked = BooleanArray(offers.size) { selectedOfferIds.contains(ids[it]) }
            // Edits go to this copy, so Cancel leaves selectedOfferIds untouched; ids of offers no
            // longer in the list are carried over and saved again.
            val pending = selectedOfferIds.toMutableList()

            MaterialAlertDialogBuilder(ctx)
                .setTitle("Select Offers for Auto-Reschedule")
                .setMultiChoiceItems(names, checked) { _, which, isChecked ->
                    val offerId = ids[which]
                    if (isChecked) {
                        // Prevents a duplicate id if an item is checked again.
                        if (!pending.contains(offerId)) pending.add(offerId)
                    } else {
                        pending.remove(offerId)
                    }
                }
                .setPositiveButton("Save") { _, _ ->
                    selectedOfferIds = pending
                    // Save persists the pending copy and refreshes the count shown on the button.
                    AppSettings.setRescheduleOfferIds(ctx, selectedOfferIds)
                    updateOffersSummary()
                }
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Clear All") { _, _ ->
                    selectedOfferIds.clear()
                    // Clear All empties both the in-memory list and the stored ids, whatever boxes
                    // are checked in the dialog.
                    AppSettings.setRescheduleOfferIds(ctx, emptyList())
                    updateOffersSummary()
                }
                .show()
        }
    }

    private fun updateOffersSummary() {
        val count = selectedOfferIds.size
        // The button text doubles as the selection count; for example, three saved ids show
        // "Select Offers (3 selected)".
        requireBinding.actionButton.text = if (count == 0) "Select Offers (none selected)"
        else "Select Offers (${count} selected)"
    }

    /**
     * Re-reads the stored time with the same 00:05 fallback as the picker and shows it in 12-hour
     * form; for example, "14:05" becomes "2:05 PM". Only the hour and minute of the current
     * Calendar are replaced before formatting.
     */
    private fun updateStartTimeLabel() {
        val ctx = requireContext()
        val parts = AppSettings.getRescheduleTime(ctx).split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: 5
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        val fmt = SimpleDateFormat("h:mm a", Locale.US)
        requireBinding.thirdLabel.text = fmt.format(cal.time)
    }
}
