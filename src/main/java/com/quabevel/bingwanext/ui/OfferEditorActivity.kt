/*
 * Lets the user create or edit a priced USSD offer and its per-offer automation settings: time
 * window, alternative template, keyword, top-up targets, fallback target and recovery strategy. A
 * positive offer id in the launch intent makes the view model load the offer, and each form-state
 * emission refills the fields and, for a saved offer, starts coroutines that read active offers
 * and learned menu baselines from the Room database on the IO dispatcher. Selections from the
 * dialogs live in activity fields until saveOffer writes them through AppSettings and hands the
 * core fields to the view model. Saving first checks the window, then checks time-window conflicts
 * among active offers with the same price in cents. Worker mode, read from the "app_settings"
 * preferences, disables every input and hides the save button.
 */
package com.quabevel.bingwanext.ui

import com.quabevel.bingwanext.data.local.DatabaseProvider
import android.app.TimePickerDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.OfferMenuBaselineEntity
import com.quabevel.bingwanext.databinding.ActivityOfferEditorBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import app.dashboard.OfferEditorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.offer.window.OfferWindowValidator
import app.settings.AppSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen that edits one offer; the same instance serves create mode (offerId null) and edit mode
 * (offerId set from the loaded form state).
 */
class OfferEditorActivity : AppCompatActivity() {

    /**
     * Owns the form state, loading flag, error message and saved flag observed in
     * observeViewModel; the activity only reads the form back out and calls save, loadOffer or
     * deleteOffer.
     */
    private val viewModel: OfferEditorViewModel by viewModels()
    internal lateinit var binding: ActivityOfferEditorBinding

    /**
     * Set only from the form state; controls the toolbar title, the button text and whether the
     * delete menu is inflated.
     */
    private var editing = false
    private var offerId: Long? = null
    /** Window start (minutes from midnight), or null when unset. */
    internal var windowStart: Int? = null
    /** Window end (minutes from midnight), or null when unset. */
    internal var windowEnd: Int? = null

    // ── Top-up state ──
    private var higherPricedOffers: List<OfferEntity> = emptyList()
    /**
     * The top-up dialog replaces this list when OK is pressed, and it is persisted only by
     * saveOffer.
     */
    private var topUpIds: MutableList<Long> = mutableListOf()

    // ── Fallback state ──
    private var otherOffers: List<OfferEntity> = emptyList()
    /**
     * Loaded from AppSettings and replaced by the fallback dialog with a one-element or empty
     * list; updateFallbackInfo shows only the first entry that still matches an offer in
     * otherOffers.
     */
    private var fallbackIds: MutableList<Long> = mutableListOf()
    /**
     * Holds the baseline list from the most recent loadUssdIntelligence run for this offer.
     */
    private var baselines: List<OfferMenuBaselineEntity> = emptyList()

    // ── Recovery strategy state ──
    private var recoveryStrategy: AppSettings.RecoveryStrategy = AppSettings.RecoveryStrategy.NONE

    // ── Lifecycle ──

    override fun onCreate(savedInstanceState: Bundle?) {
        // The binding must be inflated and set as the content view before any setup helper runs,
        // because every helper below dereferences the lateinit binding.
        super.onCreate(savedInstanceState)
        binding = ActivityOfferEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // LiveData observers registered here only dispatch once the activity is started, so the
        // click listeners bound on the next lines are already in place when the first form state
        // arrives.
        setupToolbar()
        populateDropdowns()
        observeViewModel()
        bindClickListeners()
        // Runs with recoveryStrategy still NONE, so only the options whose fleet master switch is
        // on are visible until a saved strategy is loaded.
        updateRecoveryOptions()

        // A missing extra yields -1, so only positive ids switch to edit mode; zero or negative
        // leaves the form in create mode.
        val id = intent.getLongExtra(EXTRA_OFFER_ID, -1L)
        if (id > 0) {
            viewModel.loadOffer(id)
            // loadTopUpOptions() is called inside observeViewModel() once the form state is known
        }
        // Called again after each form-state emission, because the observer rewrites fields and
        // labels that this locks.
        applyWorkerModeRestrictions()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the three fleet master switches each time the screen returns to the foreground,
        // so radio visibility follows changes made elsewhere while it was hidden.
        updateRecoveryOptions()
    }

    // ── Toolbar ──

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Create-mode title; the form-state observer replaces it with "Edit Offer" once an offer
        // id is known.
        supportActionBar?.title = "Create Offer"
    }

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar Up arrow through the back dispatcher, so any registered back
        // callbacks run before the activity closes.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        // Same preference file and key as applyWorkerModeRestrictions; a missing value counts as
        // "STANDALONE".
        val mode = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getString("app_mode", "STANDALONE")
        // The delete action exists only for a loaded offer outside worker mode; the form-state
        // observer calls invalidateOptionsMenu so this re-runs once editing changes.
        if (editing && mode != "WORKER") {
            menuInflater.inflate(R.menu.offer_editor_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete_offer -> {
                // Consumes the event; deletion happens only after the confirmation dialog's
                // positive button.
                confirmDeleteOffer()
                true
            }
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ── Dropdowns ──

    private fun populateDropdowns() {
        // The dropdown entries are the raw enum names, which is why the observer can select them
        // with state.category.name and save passes the chosen text back as a string.
        val categoryAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            OfferCategory.values().map { it.name }
        )
        binding.inputCategory.setAdapter(categoryAdapter)

        val deliveryMethodAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            DeliveryMethod.values().map { it.name }
        )
        binding.inputDeliveryMethod.setAdapter(deliveryMethodAdapter)
    }

    // ── ViewModel observers ──

    private fun observeViewModel() {
        // Every emission overwrites the visible fields, so unsaved edits are replaced whenever the
        // view model publishes a new state.
        viewModel.formState.observe(this) { state ->
            binding.inputName.setText(state.name)
            binding.inputUssdTemplate.setText(state.ussdTemplate)
            binding.inputPrice.setText(state.price)
            binding.inputSafPrice.setText(state.safPrice)

            // Dropdowns show the enum names directly
            binding.inputCategory.setText(state.category.name, false)
            binding.inputDeliveryMethod.setText(state.deliveryMethod.name, false)

            binding.switchActive.isChecked = state.isActive
            binding.inputCommission.setText(state.commission)

            // Restore the form's time window.
            windowStart = state.windowStartMinutes
            windowEnd = state.windowEndMinutes
            updateWindowLabels()

            // offerId is assigned here and nowhere else in this class, so every helper that reads
            // it sees null until the first state arrives.
            editing = state.offerId != null
            offerId = state.offerId
            supportActionBar?.title = if (editing) "Edit Offer" else "Create Offer"
            binding.buttonCreate.text = if (editing) "Update" else "Create"

            // Automation settings for an existing offer
            val id = offerId
            // Automation settings are keyed by the stored id, so a new offer without an id shows
            // none of these sections' saved values.
            if (id != null && id > 0) {
                val altTemplate = AppSettings.getAlternativeUssd(this, id)
                binding.inputAlternativeTemplate.setText(altTemplate ?: "")
                // Must run after offerId is assigned above, because updateActiveTemplate returns
                // early while offerId is null.
                updateActiveTemplate()
                val keyword = AppSettings.getKeyword(this, id)
                binding.inputKeyword.setText(keyword ?: "")

                // Show discovered USSD code
                val discovered = AppSettings.getDiscoveredCode(this, id)
                if (!discovered.isNullOrBlank()) {
                    binding.textKeywordDiscovered.visibility = View.VISIBLE
                    binding.textKeywordDiscovered.text = "Last auto-discovered: $discovered"
                } else {
                    binding.textKeywordDiscovered.visibility = View.GONE
                }

                // The form shows the price in shillings ("50.0"); the top-up list compares cents.
                loadTopUpOptions(id, state.price.toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0L)

                loadFallbackOptions(id)

                // Reading the strategy before updateRecoveryOptions lets a selected option stay
                // visible even when its fleet master switch is off.
                recoveryStrategy = AppSettings.getRecoveryStrategy(this, id)
                updateRecoveryOptions()
                // Show the user's previously selected recovery mode
                selectRecoveryStrategy(recoveryStrategy)

                // Load USSD intelligence (baselines + recovery events)
                loadUssdIntelligence(id)
            }

            applyWorkerModeRestrictions()
            invalidateOptionsMenu()
        }

        viewModel.loading.observe(this) {
            // Prevents a second submit while the view model is saving.
            binding.buttonCreate.isEnabled = !it
        }

        viewModel.message.observe(this) {
            // View-model messages surface as the USSD template field's error, not as a snackbar.
            binding.layoutUssdTemplate.error = it
        }
        viewModel.saved.observe(this) { done ->
            if (done == true) finish()
        }
    }

    // ── Top-up section ──

    private fun loadTopUpOptions(id: Long, currentPriceCents: Long) {
        // Runs on the activity's lifecycle scope, so the work is cancelled when the activity is
        // destroyed, and the list comes back to the main thread before views are touched.
        lifecycleScope.launch {
            val all = withContext(Dispatchers.IO) {
                DatabaseProvider.get(this@OfferEditorActivity).offerDao().getActive()
            }
            // Keeps only strictly more expensive active offers other than this one, cheapest
            // first; an equal price is excluded, so with 5000 cents an offer at 5000 is not
            // offered but one at 5001 is.
            higherPricedOffers = all
                .filter { it.id != id && it.priceCents > currentPriceCents }
                .sortedBy { it.priceCents }

            val savedIds = AppSettings.getTopupTargets(this@OfferEditorActivity, id)
            // Saved ids are kept even if they no longer match any higher-priced offer;
            // updateTopUpInfo simply does not list those, and saveOffer writes them back
            // unchanged.
            topUpIds = savedIds.toMutableList()
            updateTopUpInfo(currentPriceCents)

            // Listeners are attached only after the list is loaded, so tapping the field earlier
            // does nothing from this class.
            binding.inputTopUpOffers.setOnClickListener { showTopUpDialog(currentPriceCents) }
            binding.layoutTopUpOffers.setEndIconOnClickListener { showTopUpDialog(currentPriceCents) }
        }
    }

    // ── Fallback section ──

    private fun loadFallbackOptions(id: Long) {
        lifecycleScope.launch {
            val all = withContext(Dispatchers.IO) {
                DatabaseProvider.get(this@OfferEditorActivity).offerDao().getActive()
            }
            // Every other active offer is a fallback candidate regardless of price, most expensive
            // first.
            otherOffers = all.filter { it.id != id }.sortedByDescending { it.priceCents }

            val savedIds = AppSettings.getFallbackTargets(this@OfferEditorActivity, id)
            fallbackIds = savedIds.toMutableList()
            updateFallbackInfo()

            binding.inputFallbackOffer.setOnClickListener { showFallbackDialog() }
            binding.layoutFallbackOffer.setEndIconOnClickListener { showFallbackDialog() }
        }
    }

    private fun showFallbackDialog() {
        // Returns early so the single-choice dialog is never built with an empty list.
        if (otherOffers.isEmpty()) {
            Snackbar.make(binding.root, "No other offers available", Snackbar.LENGTH_SHORT).show()
            return
        }

        // Integer division drops the cents: 1250 cents is shown as "KES 12".
        val items = otherOffers.map { "${it.name} (KES ${it.priceCents / 100})" }.toTypedArray()
        // indexOfFirst yields -1 when the saved id is no longer among the candidates, which the
        // dialog treats as nothing checked, the same as having no saved id.
        val checkedItem = fallbackIds.firstOrNull()
            ?.let { id -> otherOffers.indexOfFirst { it.id == id } } ?: -1

        MaterialAlertDialogBuilder(this)
            .setTitle("Select Fallback Offer")
            .setSingleChoiceItems(items, checkedItem) { dialog, which ->
                fallbackIds = mutableListOf(otherOffers[which].id)
                // Choosing an item replaces the list with that single id and closes the dialog at
                // once; Cancel leaves fallbackIds untouched.
                updateFallbackInfo()
                dialog.dismiss()
            }
            .setNeutralButton("Clear") { _, _ ->
                fallbackIds = mutableListOf()
                updateFallbackInfo()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateFallbackInfo() {
        // The first candidate in otherOffers order whose id is selected wins; if the saved id
        // matches no active offer the field is cleared and the info text hidden.
        val selected = otherOffers.firstOrNull { it.id in fallbackIds }
        if (selected != null) {
            binding.inputFallbackOffer.setText(selected.name)
            val displayLines = (listOf(selected).map { "• ${it.name} (KES ${it.priceCents / 100})" })
            binding.textFallbackInfo.text = "Fallback options:\n${displayLines.joinToString("\n")}"
            binding.textFallbackInfo.visibility = View.VISIBLE
        } else {
            binding.inputFallbackOffer.setText("")
            binding.textFallbackInfo.visibility = View.GONE
        }
    }

    private fun showTopUpDialog(currentPriceCents: Long) {
        // Returns early so the multi-choice dialog is never built with an empty list.
        if (higherPricedOffers.isEmpty()) {
            Snackbar.make(binding.root, "No higher-priced offers available", Snackbar.LENGTH_SHORT).show()
            return
        }

        // Worked example: an offer at 10000 cents against a current price of 5000 shows "KES 100"
        // and "top-up KES 50"; both figures are truncated to whole shillings.
        val items = higherPricedOffers.map { offer ->
            val diff = (offer.priceCents - currentPriceCents) / 100
            "${offer.name} (KES ${offer.priceCents / 100}) — top-up KES $diff"
        }.toTypedArray()

        // Pre-checks each row whose id is already in topUpIds; ids that match no row in
        // higherPricedOffers are carried over silently.
        val checkedItems = BooleanArray(higherPricedOffers.size) { higherPricedOffers[it].id in topUpIds }
        // Edits go to this copy, so Cancel or dismissing the dialog leaves topUpIds as it was;
        // only OK swaps the copy in.
        val pendingIds = topUpIds.toMutableList()

        MaterialAlertDialogBuilder(this)
            .setTitle("Select Top-Up Offers")
            .setMultiChoiceItems(items, checkedItems) { _, which, isChecked ->
                val offer = higherPricedOffers[which]
                if (isChecked) {
                    // This guard keeps the pending list free of duplicate ids.
                    if (offer.id !in pendingIds) pendingIds.add(offer.id)
                } else {
                    // remove drops the first occurrence, which is enough because the add branch
                    // never inserts a duplicate.
                    pendingIds.remove(offer.id)
                }
            }
            .setPositiveButton("OK") { _, _ ->
                topUpIds = pendingIds
                updateTopUpInfo(currentPriceCents)
            }
            .setNeutralButton("Clear All") { _, _ ->
                topUpIds = mutableListOf()
                // Clear All empties the selection immediately, with no OK needed.
                updateTopUpInfo(currentPriceCents)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateTopUpInfo(currentPriceCents: Long) {
        // Hides the summary only when no ids are selected at all; if ids exist but none match a
        // loaded offer, the field is set to an empty string and the header still shows.
        if (topUpIds.isEmpty()) {
            binding.inputTopUpOffers.setText("")
            binding.textTopUpInfo.visibility = View.GONE
            return
        }

        // The summary follows higherPricedOffers order (cheapest first), not the order in which
        // ids were selected.
        val selected = higherPricedOffers.filter { it.id in topUpIds }
        val names = selected.joinToString(", ") { it.name }
        binding.inputTopUpOffers.setText(names)

        val displayLines = selected.map {
            "• ${it.name} (KES ${it.priceCents / 100}) — top-up KES ${(it.priceCents - currentPriceCents) / 100}"
        }
        binding.textTopUpInfo.text = "Customer top-up options:\n${displayLines.joinToString("\n")}"
        binding.textTopUpInfo.visibility = View.VISIBLE
    }

    // ── USSD Intelligence section ──

    /**
     * Load baselines and recovery events, update confidence chip,
     * step trail, recovery history, and auto-repair suggestion.
     */
    internal fun loadUssdIntelligence(id: Long) {
        // Each call starts a fresh coroutine, which re-learn also does after deleting baselines.
        lifecycleScope.launch {
            val baselines = withContext(Dispatchers.IO) {
                DatabaseProvider.get(this@OfferEditorActivity).offerMenuBaselineDao().getBaselinesForOffer(id)
            }
            // The local baselines shadows the field, so the qualified this@ is needed to store the
            // result.
            this@OfferEditorActivity.baselines = baselines

            val recoveryEvents = AppSettings.getRecoveryEvents(this@OfferEditorActivity, id)

            // With nothing learned and no recovery history the whole card is hidden and the
            // section helpers below are skipped.
            if (baselines.isEmpty() && recoveryEvents.isEmpty()) {
                binding.cardUssdIntelligence.visibility = View.GONE
                return@launch
            }

            binding.cardUssdIntelligence.visibility = View.VISIBLE

            // Confidence chip
            updateConfidenceChip(baselines)

            // Learned steps trail
            updateLearnedSteps(baselines, id)

            // Recovery history
            updateRecoveryEvents(recoveryEvents)

            // Auto-repair suggestion
            updateAutoRepairBanner(baselines, id)
        }
    }

    /**
     * Also handles an empty list, which reaches here when recovery events exist but no baselines
     * do.
     */
    private fun updateConfidenceChip(baselines: List<OfferMenuBaselineEntity>) {
        val chip = binding.chipConfidence
        if (baselines.isEmpty()) {
            chip.text = "Not learned"
            chip.setTextColor(resources.getColor(R.color.text_secondary, theme))
            chip.setBackgroundResource(R.drawable.chip_background)
            return
        }

        // Sums runs across all steps: three baselines with matchCount 2 each give 6.
        val totalMatches = baselines.sumOf { it.matchCount }
        val lastVerified = baselines.mapNotNull { it.lastVerifiedAt }.maxOrNull()
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the Long suffix keeps the product in Long
        // arithmetic.
        val ONE_WEEK = 7 * 24 * 60 * 60 * 1000L
        // A list whose baselines all lack lastVerifiedAt counts as not fresh.
        val isFresh = lastVerified != null && System.currentTimeMillis() - lastVerified <= ONE_WEEK

        // Staleness is tested first, so an offer with many runs but last verified more than a week
        // ago shows "Stale"; a fresh one shows "Learned" at 5 or more total runs, otherwise
        // "Learning".
        when {
            !isFresh -> {
                chip.text = "Stale"
                chip.setTextColor(resources.getColor(android.R.color.holo_orange_dark, theme))
            }
            totalMatches >= 5 -> {
                chip.text = "Learned ($totalMatches runs)"
                chip.setTextColor(resources.getColor(R.color.success, theme))
            }
            else -> {
                chip.text = "Learning ($totalMatches runs)"
                chip.setTextColor(resources.getColor(R.color.primary, theme))
            }
        }
    }

    private fun updateLearnedSteps(baselines: List<OfferMenuBaselineEntity>, offerId: Long) {
        // Expansion state lives in this closure and starts collapsed again each time this method
        // runs.
        var trailExpanded = false
        binding.headerLearnedPath.setOnClickListener {
            trailExpanded = !trailExpanded
            binding.contentLearnedPath.visibility = if (trailExpanded) View.VISIBLE else View.GONE
            binding.iconLearnedPath.animate().rotation(if (trailExpanded) 180f else 0f).setDuration(200).start()
        }

        // Clears rows from any earlier call, since this method runs again after re-learn and on
        // each form-state emission.
        binding.containerLearnedSteps.removeAllViews()

        if (baselines.isEmpty()) {
            val tv = TextView(this).apply {
                text = "No baselines recorded yet. Run a transaction to learn."
                setTextColor(resources.getColor(R.color.text_secondary, theme))
                textSize = 12f
                setPadding(0, dpToPx(4), 0, dpToPx(4))
            }
            binding.containerLearnedSteps.addView(tv)
            binding.textLastVerified.visibility = View.GONE
        } else {
            // Rows appear in the order the DAO returned the baselines; the index from withIndex is
            // unused.
            for ((_, baseline) in baselines.withIndex()) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setPadding(0, dpToPx(3), 0, dpToPx(3))
                }

                val stepLabel = TextView(this).apply {
                    // stepIndex is zero-based, so stepIndex 0 shows as "Step 1".
                    text = "Step ${baseline.stepIndex + 1}"
                    setTextColor(resources.getColor(R.color.text_secondary, theme))
                    textSize = 12f
                    layoutParams = LinearLayout.LayoutParams(dpToPx(48), LinearLayout.LayoutParams.WRAP_CONTENT)
                }

                val optionText = TextView(this).apply {
                    text = "${baseline.optionSent} →"
                    setTextColor(resources.getColor(R.color.accent, theme))
                    textSize = 12f
                    setTypeface(null, Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = dpToPx(4)
                    }
                }

                val labelText = TextView(this).apply {
                    text = baseline.optionLabel
                    setTextColor(resources.getColor(R.color.text_primary, theme))
                    textSize = 12f
                    // Zero width with weight 1 lets the label take the remaining row width after
                    // the fixed 48dp step column and the option text.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dpToPx(6)
                    }
                }

                row.addView(stepLabel)
                row.addView(optionText)
                row.addView(labelText)
                binding.containerLearnedSteps.addView(row)
            }

            // Last verified
            val lastVerified = baselines.mapNotNull { it.lastVerifiedAt }.maxOrNull()
            if (lastVerified != null) {
                // Gives a relative phrase such as "5 minutes ago", with minute as the smallest
                // unit reported.
                val relative = DateUtils.getRelativeTimeSpanString(
                    lastVerified, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS
                )
                binding.textLastVerified.text = "Last verified: $relative"
                binding.textLastVerified.visibility = View.VISIBLE
            } else {
                binding.textLastVerified.visibility = View.GONE
            }
        }

        // Re-learn button → confirm then clear baselines
        binding.btnRelearn.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("Re-learn Baselines")
                .setMessage("This will clear all learned data for this offer. The next transaction will learn fresh baselines.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Re-learn") { _, _ ->
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            DatabaseProvider.get(this@OfferEditorActivity)
                                .offerMenuBaselineDao().deleteBaselinesForOffer(offerId)
                        }
                        // Reloads after the delete, so with no baselines and no recovery events
                        // the card disappears.
                        loadUssdIntelligence(offerId)
                    }
                }
                .show()
        }
    }

    /**
     * Expansion state lives in this closure and starts collapsed again each time this method runs.
     */
    private fun updateRecoveryEvents(events: List<AppSettings.SettingsStore.RecoveryEvent>) {
        var historyExpanded = false
        binding.headerRecoveryLog.setOnClickListener {
            historyExpanded = !historyExpanded
            binding.contentRecoveryLog.visibility = if (historyExpanded) View.VISIBLE else View.GONE
            binding.iconRecoveryLog.animate().rotation(if (historyExpanded) 180f else 0f).setDuration(200).start()
        }

        binding.containerRecoveryEvents.removeAllViews()

        if (events.isEmpty()) {
            binding.textNoRecoveryEvents.visibility = View.VISIBLE
            binding.badgeRecoveryCount.visibility = View.GONE
            return
        }

        binding.textNoRecoveryEvents.visibility = View.GONE
        binding.badgeRecoveryCount.visibility = View.VISIBLE
        // The badge counts every event, while the list below shows at most ten.
        binding.badgeRecoveryCount.text = "${events.size}"

        // Month and day with a 24-hour time, formatted in the device locale.
        val dateFormat = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())

        // Takes the first ten in the order AppSettings returned them.
        for (event in events.take(10)) {
            val tv = TextView(this).apply {
                text = "${dateFormat.format(Date(event.timestamp))} — Step ${event.step}: option ${event.oldOption} → ${event.newOption} (${event.label})"
                setTextColor(resources.getColor(R.color.text_secondary, theme))
                textSize = 11f
                setPadding(0, dpToPx(3), 0, dpToPx(3))
            }
            binding.containerRecoveryEvents.addView(tv)
        }
    }

    private fun updateAutoRepairBanner(baselines: List<OfferMenuBaselineEntity>, offerId: Long) {
        // Reads the field as filled by the form-state observer, so the comparison uses whatever
        // the field holds when the coroutine resumes, including unsaved edits.
        val primary = binding.inputUssdTemplate.text.toString().trim()

        // No primary template to compare against
        if (primary.isEmpty() || baselines.isEmpty()) {
            binding.bannerAutoRepair.visibility = View.GONE
            return
        }

        val repaired = buildAutoRepairedUssd(primary, baselines)

        // No banner when the template is too short to rewrite or already matches every learned
        // step.
        if (repaired == null || repaired == primary) {
            binding.bannerAutoRepair.visibility = View.GONE
            return
        }

        binding.bannerAutoRepair.visibility = View.VISIBLE
        binding.textAutoRepair.text = "Update primary template to match current menu layout"

        // The rewritten template is captured when the banner is built; applying it sets the field
        // and records the discovered code, but the template itself is stored only when the user
        // saves.
        binding.btnApplyRepair.setOnClickListener {
            binding.inputUssdTemplate.setText(repaired)
            binding.bannerAutoRepair.visibility = View.GONE
            // Store the discovered code
            AppSettings.setDiscoveredCode(this, offerId, repaired)
            binding.textKeywordDiscovered.visibility = View.VISIBLE
            binding.textKeywordDiscovered.text = "Last auto-discovered: $repaired"
            Snackbar.make(binding.root, "Template updated — tap Update to save", Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Rewrites the `*`-separated segments of the primary USSD template so each
     * learned step uses the baseline's option; placeholder segments are kept.
     *
     * Returns null if the template has fewer than three segments or nothing
     * had to change.
     */
    private fun buildAutoRepairedUssd(primary: String, baselines: List<OfferMenuBaselineEntity>): String? {
        // Anything from the first '#' onward is dropped; the result always ends with a single '#'.
        val beforeHash = primary.substringBefore('#')
        // Worked example: "*544*1*2#" becomes "*544*1*2" and splits into ["", "544", "1", "2"].
        val segments = beforeHash.split("*").toMutableList()

        // A template without a leading '*' loses the empty first segment, so "544*1#" gives
        // ["544", "1"], two segments, and returns null.
        if (segments.size < 3) return null
        var dirty = false

        for (baseline in baselines) {
            // Continuing the example, a baseline with stepIndex 0 and optionSent "3" targets index
            // 2, the "1", which is replaced to give "*544*3*2#".
            val segIdx = baseline.stepIndex + 2 // skip "" and "prefix"
            // Steps past the last segment are ignored rather than appended.
            if (segIdx >= segments.size) continue // beyond what primary covers

            val seg = segments[segIdx]
            if (seg.contains("{{") || seg.contains("}}")) continue // placeholder, skip
            if (seg == baseline.optionSent) continue // already correct

            // When two baselines share a step index, the later one in the list decides the
            // segment.
            segments[segIdx] = baseline.optionSent
            dirty = true
        }

        if (!dirty) return null
        return segments.joinToString("*") + "#"
    }

    // ── Recovery Strategy section ──

    private fun updateRecoveryOptions() {
        // Master switches are read fresh on every call, which is why onResume calls this method.
        val rescheduleMaster = AppSettings.isAutoRescheduleEnabled(this)
        val fallbackMaster = AppSettings.isAutoFallbackEnabled(this)
        val topupMaster = AppSettings.isAutoTopupEnabled(this)

        val rescheduleSelected = recoveryStrategy == AppSettings.RecoveryStrategy.RESCHEDULE
        val fallbackSelected = recoveryStrategy == AppSettings.RecoveryStrategy.FALLBACK
        val topupSelected = recoveryStrategy == AppSettings.RecoveryStrategy.TOPUP

        // Visibility depends on the fleet master switch and the current selection
        binding.radioRecoveryReschedule.visibility = if (AppSettings.anyOf(rescheduleMaster, rescheduleSelected)) View.VISIBLE else View.GONE
        binding.radioRecoveryFallback.visibility = if (AppSettings.anyOf(fallbackMaster, fallbackSelected)) View.VISIBLE else View.GONE
        binding.radioRecoveryTopUp.visibility = if (AppSettings.anyOf(topupMaster, topupSelected)) View.VISIBLE else View.GONE

        // The suffix appears only on an option that is selected while its fleet switch is off,
        // telling the user it is shown only because it is the saved choice.
        binding.radioRecoveryReschedule.text = "Reschedule for later${if (!rescheduleMaster && rescheduleSelected) "  (fleet master off)" else ""}"
        binding.radioRecoveryFallback.text = "Fallback to another offer${if (!fallbackMaster && fallbackSelected) "  (fleet master off)" else ""}"
        binding.radioRecoveryTopUp.text = "Suggest top-up / upgrade${if (!topupMaster && topupSelected) "  (fleet master off)" else ""}"

        // The top-up and fallback pickers are visible only while their strategy is selected;
        // reschedule has no extra section.
        binding.sectionAutoTopUp.visibility = if (topupSelected) View.VISIBLE else View.GONE
        binding.sectionAutoFallback.visibility = if (fallbackSelected) View.VISIBLE else View.GONE
    }

    private fun selectRecoveryStrategy(strategy: AppSettings.RecoveryStrategy) {
        // NONE and any other value map to the "none" radio.
        val radioId = when (strategy) {
            AppSettings.RecoveryStrategy.RESCHEDULE -> R.id.radio_recovery_reschedule
            AppSettings.RecoveryStrategy.FALLBACK -> R.id.radio_recovery_fallback
            AppSettings.RecoveryStrategy.TOPUP -> R.id.radio_recovery_top_up
            else -> R.id.radio_recovery_none
        }
        binding.radioGroupRecovery.check(radioId)
    }

    // ── Click listeners ──

    private fun bindClickListeners() {
        // Window start: tap the field or its end icon to pick a time
        binding.inputWindowStart.setOnClickListener {
            // The field and its end icon run the same picker; the callback updates the field and
            // relabels both times.
            pickTime(windowStart) { windowStart = it; updateWindowLabels() }
        }
        binding.layoutWindowStart.setEndIconOnClickListener {
            pickTime(windowStart) { windowStart = it; updateWindowLabels() }
        }
        // Window end: tap the field or its end icon to pick a time
        binding.inputWindowEnd.setOnClickListener {
            pickTime(windowEnd) { windowEnd = it; updateWindowLabels() }
        }
        binding.layoutWindowEnd.setEndIconOnClickListener {
            pickTime(windowEnd) { windowEnd = it; updateWindowLabels() }
        }
        binding.btnClearWindow.setOnClickListener {
            // Clearing both bounds means no window; submitOffer's validator accepts that only when
            // both are null.
            windowStart = null
            windowEnd = null
            updateWindowLabels()
        }

        // Validation and the conflict check run before anything is written.
        binding.buttonCreate.setOnClickListener { submitOffer() }

        // Radio group → switch recovery strategy
        binding.radioGroupRecovery.setOnCheckedChangeListener { _, checkedId ->
            recoveryStrategy = when (checkedId) {
                R.id.radio_recovery_reschedule -> AppSettings.RecoveryStrategy.RESCHEDULE
                R.id.radio_recovery_fallback -> AppSettings.RecoveryStrategy.FALLBACK
                R.id.radio_recovery_top_up -> AppSettings.RecoveryStrategy.TOPUP
                else -> AppSettings.RecoveryStrategy.NONE
            }
            updateRecoveryOptions()
        }

        // Reset button → reset to primary USSD template
        binding.btnResetTemplate.setOnClickListener {
            // Does nothing for an offer that has not been saved yet.
            val id = offerId ?: return@setOnClickListener
            if (id > 0) {
                AppSettings.resetActiveUssdOffer(this, id)
                updateActiveTemplate()
                Snackbar.make(binding.root, "Reset to primary USSD template", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    private fun updateActiveTemplate() {
        val id = offerId ?: return
        // Guards against a non-positive id, matching the checks used wherever per-offer settings
        // are read or written.
        if (id <= 0) return

        val altTemplate = AppSettings.getAlternativeUssd(this, id)
        // Without an alternative template there is nothing to switch between, so the indicator is
        // hidden.
        if (altTemplate.isNullOrBlank()) {
            binding.layoutActiveTemplate.visibility = View.GONE
            return
        }

        binding.layoutActiveTemplate.visibility = View.VISIBLE
        val active = AppSettings.getActiveUssdOffer(this, id)
        // Any stored value other than "alternative", including null, is shown as primary.
        val label = if (active == "alternative") "Active: Alternative" else "Active: Primary"
        binding.textActiveTemplate.text = label
        binding.textActiveTemplate.setTextColor(
            if (active == "alternative")
                resources.getColor(android.R.color.holo_orange_dark, theme)
            else
                resources.getColor(R.color.primary, theme)
        )
    }

    /**
     * Shows a time picker seeded with [currentMinutes] (defaulting to noon when
     * null) and hands the chosen time back as minutes from midnight.
     */
    private fun pickTime(currentMinutes: Int?, onPicked: (minutes: Int) -> Unit) {
        // Worked example: null seeds 720 minutes, so the picker opens at 12:00; picking 21:30
        // passes 21 × 60 + 30 = 1290.
        val seed = currentMinutes ?: (12 * 60)
        // The false argument selects a 12-hour picker; the result is still minutes from midnight.
        TimePickerDialog(
            this,
            { _, hour, minute -> onPicked(hour * 60 + minute) },
            seed / 60,
            seed % 60,
            false
        ).show()
    }

    /** Shows the current window times (empty when unset). */
    internal fun updateWindowLabels() {
        val start = windowStart
        val end = windowEnd
        binding.inputWindowStart.setText(start?.let { OfferWindowValidator.formatTime(it) } ?: "")
        binding.inputWindowEnd.setText(end?.let { OfferWindowValidator.formatTime(it) } ?: "")
        // The clear button stays visible while either bound is set, so a half-filled window can be
        // cleared.
        binding.btnClearWindow.visibility =
            if (start == null && end == null) View.GONE else View.VISIBLE
    }

    private fun confirmDeleteOffer() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Delete Offer")
            .setMessage("Are you sure you want to delete this offer?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Delete") { _, _ ->
                offerId?.let { viewModel.deleteOffer(it) }
            }
            .show()
    }

    private fun applyWorkerModeRestrictions() {
        // Only worker mode changes anything; other modes leave the enabled state untouched, and
        // nothing here re-enables the controls.
        val mode = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getString("app_mode", "STANDALONE")
        if (mode == "WORKER") {
            binding.cardWorkerWarning.visibility = View.VISIBLE
            val inputs = listOf(
                binding.layoutName, binding.layoutUssdTemplate, binding.layoutAlternativeTemplate,
                binding.layoutPrice, binding.layoutSafPrice, binding.layoutCategory,
                binding.layoutDeliveryMethod, binding.layoutCommission, binding.layoutKeyword,
                binding.layoutTopUpOffers, binding.layoutFallbackOffer, binding.layoutWindowStart,
                binding.layoutWindowEnd
            )
            // Disabling the TextInputLayouts blocks the fields inside them, including the
            // dropdowns and time pickers.
            inputs.forEach { it.isEnabled = false }
            binding.btnClearWindow.isEnabled = false
            listOf(
                binding.radioGroupRecovery,
                binding.radioRecoveryNone, binding.radioRecoveryReschedule,
                binding.radioRecoveryFallback, binding.radioRecoveryTopUp
            ).forEach { it.isEnabled = false }
            binding.switchActive.isEnabled = false
            binding.btnResetTemplate.visibility = View.GONE
            // Hiding the submit button is the only thing standing between worker mode and
            // saveOffer in this class.
            binding.buttonCreate.visibility = View.GONE
        }
    }

    private fun submitOffer() {
        // Errors from a previous attempt are cleared so a successful path does not leave red
        // borders behind.
        binding.layoutWindowStart.error = null
        binding.layoutWindowEnd.error = null

        // Both bounds must be set (and differ) or both cleared.
        if (!OfferWindowValidator.isWindowValid(windowStart, windowEnd)) {
            showMessage("Set both a start and end time (or clear both for always-on), with different values.")
            return
        }

        // The price is parsed as decimal currency and rounded to cents: "50" becomes 5000 and
        // "12.5" becomes 1250.
        val priceCents = binding.inputPrice.text.toString().toDoubleOrNull()
            ?.let { Math.round(it * 100) }
        if (priceCents == null) {
            // No parseable price: skip the conflict check and save directly.
            saveOffer()
            return
        }

        lifecycleScope.launch {
            // Only active offers with exactly the same price in cents are compared for overlapping
            // windows.
            val candidates = withContext(Dispatchers.IO) {
                DatabaseProvider.get(this@OfferEditorActivity).offerDao()
                    .getActiveByPriceCents(priceCents)
            }
            val result = OfferWindowValidator.checkConflicts(
                candidate = OfferWindowValidator.Spec(
                    id = offerId ?: 0L,
                    name = binding.inputName.text.toString(),
                    priceCents = priceCents,
                    windowStartMinutes = windowStart,
                    windowEndMinutes = windowEnd
                ),
                samePriceOffers = candidates.map {
                    OfferWindowValidator.Spec(
                        id = it.id,
                        name = it.name,
                        priceCents = it.priceCents,
                        windowStartMinutes = it.windowStartMinutes,
                        windowEndMinutes = it.windowEndMinutes
                    )
                }
            )

            // Invalid and Conflict both show their message through the same red-border and
            // snackbar path; only ValidResult saves.
            when (result) {
                is OfferWindowValidator.ValidationResult.ValidResult -> saveOffer()
                is OfferWindowValidator.ValidationResult.Invalid -> showMessage(result.message)
                is OfferWindowValidator.ValidationResult.Conflict -> showMessage(result.message)
            }
        }
    }

    private fun showMessage(message: String) {
        // A blank error flags the TextInputLayout's error state (red border)
        // without duplicating the message under the field; the snackbar
        // carries the actual message.
        binding.layoutWindowEnd.error = " "
        // Both fields are marked, since the message may concern either bound or their pairing.
        binding.layoutWindowStart.error = " "
        Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
    }

    private fun saveOffer() {
        // Save per-offer automation settings
        val altTemplate = binding.inputAlternativeTemplate.text.toString().trim()
        val id = offerId
        // Per-offer settings are stored only for an offer that already has an id, so a newly
        // created offer saves none of them until it is reopened and saved again.
        if (id != null && id > 0) {
            // A blank field is stored as null.
            AppSettings.setAlternativeUssd(this, id, altTemplate.ifEmpty { null })
            // Each save switches the offer back to its primary template.
            AppSettings.resetActiveUssdOffer(this, id)
            val keywordText = binding.inputKeyword.text.toString().trim()
            AppSettings.setKeyword(this, id, keywordText.ifEmpty { null })
            AppSettings.setTopupTargets(this, id, topUpIds)
            AppSettings.setFallbackTargets(this, id, fallbackIds)
            // These settings are written before viewModel.save runs, so they are kept even if that
            // save later reports an error.
            AppSettings.setRecoveryStrategy(this, id, recoveryStrategy)
            val focusRescheduleEnabled = recoveryStrategy == AppSettings.RecoveryStrategy.RESCHEDULE
            // The reschedule flag mirrors the chosen strategy: true only for RESCHEDULE, false
            // otherwise.
            AppSettings.setOfferRescheduled(this, id, focusRescheduleEnabled)
        }

        // Fields go to the view model as raw text; parsing of price, SAF price, commission and the
        // enum names happens there.
        viewModel.save(
            name = binding.inputName.text.toString(),
            ussdTemplate = binding.inputUssdTemplate.text.toString(),
            price = binding.inputPrice.text.toString(),
            safPrice = binding.inputSafPrice.text.toString(),
            category = binding.inputCategory.text.toString(),
            deliveryMethod = binding.inputDeliveryMethod.text.toString(),
            commission = binding.inputCommission.text.toString(),
            isActive = binding.switchActive.isChecked,
            activeWindowStartMinutes = windowStart,
            activeWindowEndMinutes = windowEnd
        )
    }

    /**
     * Truncates toward zero: 4dp at density 2.75 gives 11px.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    companion object {
        // Intent extra key for the offer to edit; only a positive id opens an existing offer.
        const val EXTRA_OFFER_ID = "extra_offer_id"
    }
}
