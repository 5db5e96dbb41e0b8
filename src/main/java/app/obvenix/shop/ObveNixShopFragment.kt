/*
 * Lets the user view and edit a shop's settings and choose which active offers are switched on,
 * then upload the result. On view creation it binds any locally cached settings, attaches the
 * listeners, and starts a coroutine that loads active offers from the local database and fetches
 * remote settings, which replace the cached ones when present. Every switch, dialog and text field
 * only changes the in-memory `settings` copy, and nothing is uploaded until the save button runs
 * `saveSettings`. Per-offer choices live in `offerStates`, a map that the fragment and the list
 * adapter share and that `saveSettings` reads back.
 */
package app.obvenix.shop

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.ShopSettingsStore
import app.settings.ShopSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.databinding.FragmentObveNixShopBinding
import com.quabevel.bingwanext.databinding.ItemOfferVisibilityBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ObveNixShopFragment : Fragment() {

    private var _binding: FragmentObveNixShopBinding? = null
    /**
     * Throws if used after `onDestroyView` has cleared `_binding`, so only code that runs while
     * the view exists may use it.
     */
    private val binding get() = _binding!!

    // State
    private var settings: ShopSettings.Settings = ShopSettings.Settings()
    /**
     * Only offers marked active in the database; this is replaced on each `loadOffers` run and is
     * the list given to the adapter.
     */
    private var offers: List<OfferEntity> = emptyList()
    /**
     * Offer id to on/off. The same map instance is handed to `OffersAdapter`, so switch toggles in
     * rows write straight into it.
     */
    private val offerStates: MutableMap<Long, Boolean> = mutableMapOf()
    // Guards against recursive listener feedback when we programmatically update the Buy Goods /
    // M-Pesa Phone switches to enforce mutual exclusion.
    private var suppressListeners: Boolean = false

    // Adapter for offers list
    private lateinit var offersAdapter: OffersAdapter

    // ---------------------------------------------------------
    // LIFECYCLE
    // ---------------------------------------------------------

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passing `false` for attach lets the fragment manager add the root to `container` itself.
        _binding = FragmentObveNixShopBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Load local cache as fallback
        val cached = ShopSettingsStore.loadCachedSettings(requireContext())
        // A null result (nothing cached) leaves the default `ShopSettings.Settings()` in place and
        // the views unbound until remote settings arrive.
        if (cached != null) {
            settings = cached.settings
            bindSettings(settings)
        }

        // Listeners are attached after the first bind, so the cached values set above trigger none
        // of them.
        setupSwitchListeners()
        setupClickListeners()
        loadOffers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    // ---------------------------------------------------------
    // BINDING
    // ---------------------------------------------------------

    private fun bindSettings(s: ShopSettings.Settings) {
        // Shop Status
        binding.switch3.isChecked = s.enabled

        // Show/hide sections based on shop status
        setSectionsVisible(s.enabled)

        // Offer List Visibility
        binding.switch4.isChecked = s.offerListVisible
        binding.textView2.text = s.keyword

        // Show/hide offers list based on visibility toggle
        binding.linearLayout2.visibility = if (s.offerListVisible) View.VISIBLE else View.GONE

        // Flag-only toggle
        binding.switch2.isChecked = s.flagEnabled

        // Raised so the `switch1`/`switch5` listeners return early. Otherwise checking one switch
        // here would run its listener, which also changes the other switch and rewrites
        // `settings.paymentType`.
        suppressListeners = true
        // Exactly one payment field is shown, and it is filled with `paymentTarget`. The other
        // field keeps whatever text it already had.
        when (s.paymentType) {
            "buy_goods" -> {
                binding.switch1.isChecked = true   // Buy Goods
                binding.switch5.isChecked = false  // M-Pesa Phone
                binding.inputLayout1.visibility = View.VISIBLE
                binding.inputLayout2.visibility = View.GONE
                binding.editText1.setText(s.paymentTarget)
            }
            "mpesa_phone" -> {
                binding.switch5.isChecked = true   // M-Pesa Phone
                binding.switch1.isChecked = false  // Buy Goods
                binding.inputLayout2.visibility = View.VISIBLE
                binding.inputLayout1.visibility = View.GONE
                binding.editText2.setText(s.paymentTarget)
            }
            else -> {
                // "none" or anything else - leave both off
                binding.switch1.isChecked = false
                binding.switch5.isChecked = false
                binding.inputLayout1.visibility = View.GONE
                binding.inputLayout2.visibility = View.GONE
            }
        }
        // Must be cleared again, or every later user tap on either payment switch would be
        // ignored.
        suppressListeners = false

        // Support Contact
        binding.editText3.setText(s.supportContact)

        // Order Expiry
        binding.textView1.text = "${s.expiryMinutes} minutes"
    }

    /**
     * Used both by `bindSettings` and the shop-status switch listener, so the sections always
     * follow `enabled`.
     */
    private fun setSectionsVisible(visible: Boolean) {
        val vis = if (visible) View.VISIBLE else View.GONE
        binding.linearLayout4.visibility = vis
        binding.linearLayout5.visibility = vis  // Payment Information
        binding.linearLayout6.visibility = vis
        binding.linearLayout1.visibility = vis
        binding.linearLayout3.visibility = vis
    }

    // ---------------------------------------------------------
    // OFFERS LIST
    // ---------------------------------------------------------

    private fun loadOffers() {
        // Scoped to the view lifecycle, so the coroutine is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val database = DatabaseProvider.get(requireContext())
            // Runs on the IO dispatcher because it uses the synchronous DAO call; inactive offers
            // are dropped and never appear in the list.
            offers = withContext(Dispatchers.IO) {
                database.offerDao().getAllOffersSync().filter { it.isActive }
            }

            // Server settings override the local cache
            val serverSettings = withContext(Dispatchers.IO) {
                // If this yields null, the cached or default settings bound earlier stay in
                // effect.
                ShopSettingsStore.fetchRemoteSettings(requireContext())
            }

            if (serverSettings != null) {
                settings = serverSettings.settings
                // Rebinding with listeners already attached fires the shop-status, offer-list and
                // flag listeners, which copy the same values back into `settings`. The payment
                // switches are shielded by `suppressListeners`.
                bindSettings(settings)  // Re-bind with server settings
            }

            // Set initial states - activeOffers list defines what's ON (default: all OFF)
            offerStates.clear()
            // Example: `activeOffers` [3, 7] and loaded offers with ids 3 and 5 give {3: true, 5:
            // false}. Id 7 has no loaded offer and gets no entry.
            val activeOfferIds = settings.activeOffers.toSet()
            offers.forEach { offer ->
                offerStates[offer.id] = activeOfferIds.contains(offer.id)
            }

            // The adapter is built only here, after the map is filled, so its first bind already
            // sees the right states.
            setupOffersList()
        }
    }

    private fun setupOffersList() {
        // The callback only updates the shared map; `settings.activeOffers` is rebuilt from it at
        // save time.
        offersAdapter = OffersAdapter(offerStates) { offer, isVisible ->
            offerStates[offer.id] = isVisible
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = offersAdapter
        // The list is set after the adapter is attached; `ListAdapter` diffs it on a background
        // thread before showing rows.
        offersAdapter.submitList(offers)
    }

    // ---------------------------------------------------------
    // SAVE
    // ---------------------------------------------------------

    private fun saveSettings() {
        // Auto-fill payment target from active field based on paymentType
        val autoTarget = when (settings.paymentType) {
            "buy_goods"  -> binding.editText1.text?.toString()?.trim().orEmpty()
            "mpesa_phone" -> binding.editText2.text?.toString()?.trim().orEmpty()
            else         -> ""
        }

        // `settings` is updated before validation, so trimmed field values are kept in memory even
        // when a check below stops the save.
        settings = settings.copy(
            paymentTarget  = autoTarget,
            supportContact = binding.editText3.text?.toString()?.trim().orEmpty(),
            // Until the offers list is set up, the map is empty, so the stored list is kept.
            activeOffers   = if (::offersAdapter.isInitialized) {
                // Only ids present in the map with true are saved. With {3: true, 5: false},
                // `activeOffers` becomes [3].
                offerStates.filter { it.value }.keys.toList()  // Save which offers user enabled
            } else {
                settings.activeOffers
            }
        )

        // Validate only when shop is enabled
        if (settings.enabled) {
            // Errors from a previous attempt are cleared first, so only the current failing field
            // ends up marked.
            binding.inputLayout1.error = null
            binding.inputLayout2.error = null
            binding.inputLayout3.error = null

            // Checks run in a fixed order (payment type, then target, then support contact), and
            // the method returns at the first one that fails, so only one problem is reported per
            // tap.
            if (settings.paymentType == "none") {
                showToast("Choose a payment option (Buy Goods or M-Pesa Phone)")
                // Scrolls to the payment section (`linearLayout5`) so the user sees the switches
                // that need a choice.
                binding.scrollView.smoothScrollTo(0, binding.linearLayout5.top)
                return
            }
            // With "buy_goods" or "mpesa_phone", the matching field gets the error and the focus.
            if (settings.paymentTarget.isBlank()) {
                when (settings.paymentType) {
                    "buy_goods" -> {
                        binding.inputLayout1.error = "Till number is required"
                        binding.editText1.requestFocus()
                    }
                    "mpesa_phone" -> {
                        binding.inputLayout2.error = "Phone number is required"
                        binding.editText2.requestFocus()
                    }
                }
                return
            }
            // Support contact is required only while the shop is enabled; a disabled shop saves
            // with any of these fields blank.
            if (settings.supportContact.isBlank()) {
                binding.inputLayout3.error = "Support contact is required"
                binding.editText3.requestFocus()
                return
            }
        }

        // Show loading
        binding.frameLayout.visibility = View.VISIBLE
        // The overlay is shown and the button disabled so a second tap cannot start a parallel
        // upload; `finally` below restores both.
        binding.fab.isEnabled = false

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Get current cached settings to preserve the other fields
                val cached = ShopSettingsStore.loadCachedSettings(requireContext())
                // The whole cached object, or a default `ShopSettings()` when nothing is cached,
                // is kept and only its `settings` part is replaced by the edited copy.
                val fullSettings = (cached ?: ShopSettings()).copy(
                    settings = settings
                )

                // The code reads the result three ways: null means the upload failed, -1 means no
                // agent config exists yet, and any other number is the saved version shown in the
                // toast.
                val version = ShopSettingsStore.uploadSettings(requireContext(), fullSettings)

                if (version == null) {
                    showToast("Couldn't save \u2014 check your connection")
                } else if (version == -1L) {
                    showToast("Set up Online Shop first to create the agent config")
                } else {
                    // Success
                    showToast("Saved (v$version). Workers will pick this up on next sync.")
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so coroutine cancellation propagates instead of showing
                // a "Save failed" toast.
                if (e is CancellationException) throw e
                showToast("Save failed: ${e.message}")
            } finally {
                // Runs after success, failure or an exception, so the overlay is always hidden and
                // saving is possible again while the view still exists.
                _binding?.let {
                    it.frameLayout.visibility = View.GONE
                    it.fab.isEnabled = true
                }
            }
        }
    }

    // ---------------------------------------------------------
    // CLICK LISTENERS
    // ---------------------------------------------------------

    private fun setupClickListeners() {
        // FAB - Save
        binding.fab.setOnClickListener { saveSettings() }
    }

    private fun setupSwitchListeners() {
        // Shop Status
        binding.switch3.setOnCheckedChangeListener { _, isChecked ->
            settings = settings.copy(enabled = isChecked)
            // Hides or shows the dependent sections immediately, without waiting for a save.
            setSectionsVisible(isChecked)
        }

        // Show Offers in Menu
        binding.switch4.setOnCheckedChangeListener { _, isChecked ->
            settings = settings.copy(offerListVisible = isChecked)
            // Controls only whether the offers block is shown; the per-offer states are kept
            // either way.
            binding.linearLayout2.visibility = if (isChecked) View.VISIBLE else View.GONE
        }

        // Edit Keyword
        binding.imageView.setOnClickListener {
            showKeywordDialog()
        }

        // Flag-only toggle
        binding.switch2.setOnCheckedChangeListener { _, isChecked ->
            settings = settings.copy(flagEnabled = isChecked)
        }

        // Buy Goods ↔ M-Pesa Phone: mutual exclusion. When both end up off,
        // the payment option is cleared to "none".
        binding.switch1.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            // The flag makes the `switch5` listener return early when it is unchecked just below,
            // so it cannot reset `paymentType` to "none" right after this sets "buy_goods".
            suppressListeners = true
            if (isChecked) {
                binding.switch5.isChecked = false  // turn off M-Pesa Phone
                binding.inputLayout1.visibility = View.VISIBLE
                binding.inputLayout2.visibility = View.GONE
                settings = settings.copy(paymentType = "buy_goods")
            } else {
                binding.inputLayout1.visibility = View.GONE
                // The type is cleared only when the other switch is also off. Both payment fields
                // stay hidden, and `saveSettings` then reads an empty target for "none".
                if (!binding.switch5.isChecked) {
                    // Both off - no payment option
                    settings = settings.copy(paymentType = "none", paymentTarget = "")
                }
            }
            suppressListeners = false
        }

        binding.switch5.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            // Mirrors the `switch1` listener with the roles swapped.
            suppressListeners = true
            if (isChecked) {
                binding.switch1.isChecked = false  // turn off Buy Goods
                binding.inputLayout2.visibility = View.VISIBLE
                binding.inputLayout1.visibility = View.GONE
                settings = settings.copy(paymentType = "mpesa_phone")
            } else {
                binding.inputLayout2.visibility = View.GONE
                if (!binding.switch1.isChecked) {
                    // Both off - no payment option
                    settings = settings.copy(paymentType = "none", paymentTarget = "")
                }
            }
            suppressListeners = false
        }

        // Order Expiry
        binding.cardView.setOnClickListener {
            showExpiryPicker()
        }
    }

    private fun showExpiryPicker() {
        val options = arrayOf("5 minutes", "10 minutes", "15 minutes", "30 minutes", "60 minutes", "120 minutes")
        val values = intArrayOf(5, 10, 15, 30, 60, 120)
        // `indexOf` returns -1 for a value not in `values`, so for example 45 preselects index 0
        // ("5 minutes"). `settings` changes only when the user taps an option.
        val currentIndex = values.indexOf(settings.expiryMinutes).coerceAtLeast(0)

        AlertDialog.Builder(requireContext())
            .setTitle("Order Expiry Timeout")
            .setSingleChoiceItems(options, currentIndex) { dialog, which ->
                val newExpiry = values[which]
                // `options` and `values` are parallel arrays, so `which` picks the minutes
                // matching the tapped label.
                settings = settings.copy(expiryMinutes = newExpiry)
                binding.textView1.text = "$newExpiry minutes"
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showKeywordDialog() {
        val editText = EditText(requireContext()).apply {
            // Plain single-line text input with no extra flags.
            inputType = InputType.TYPE_CLASS_TEXT
            setText(settings.keyword)
            hint = "e.g., offers, menu, buy"
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Menu Keyword")
            .setMessage("Customers text this keyword to see your offer menu:")
            .setView(editText)
            .setPositiveButton("OK") { _, _ ->
                val newKeyword = editText.text.toString().trim().lowercase()
                // Input is trimmed and lowercased, so "  Menu " is stored as "menu". Blank input
                // leaves the old keyword unchanged.
                if (newKeyword.isNotEmpty()) {
                    settings = settings.copy(keyword = newKeyword)
                    binding.textView2.text = newKeyword
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showToast(msg: String) {
        // Uses `requireContext`, which throws if the fragment is no longer attached when a toast
        // is requested.
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }

    // ---------------------------------------------------------
    // OFFERS ADAPTER
    // ---------------------------------------------------------

    private class OffersAdapter(
        private val state: MutableMap<Long, Boolean>,
        private val onToggle: (OfferEntity, Boolean) -> Unit
    ) : ListAdapter<OfferEntity, OffersAdapter.OfferViewHolder>(OfferDiffCallback) {

        /**
         * Each row is inflated with attach set to false; the RecyclerView attaches it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
            val binding = ItemOfferVisibilityBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            return OfferViewHolder(binding)
        }

        /**
         * State is read from the shared map at bind time, so a recycled row shows the current
         * choice. An id with no entry shows as off.
         */
        override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
            val offer = getItem(position)
            holder.bind(offer, state[offer.id] ?: false, onToggle)
        }

        class OfferViewHolder(
            private val binding: ItemOfferVisibilityBinding
        ) : RecyclerView.ViewHolder(binding.root) {

            fun bind(
                offer: OfferEntity,
                isVisible: Boolean,
                onToggle: (OfferEntity, Boolean) -> Unit
            ) {
                binding.offerNameText.text = offer.name
                // Integer division drops the cents, so 15050 is shown as "KES 150".
                binding.offerDetailText.text = "KES ${offer.priceCents / 100}"

                // The old listener is removed first. Otherwise setting `isChecked` on a recycled
                // row would report a toggle for the offer that row showed before.
                binding.visibilitySwitch.setOnCheckedChangeListener(null)
                binding.visibilitySwitch.isChecked = isVisible
                binding.visibilitySwitch.setOnCheckedChangeListener { _, checked ->
                    onToggle(offer, checked)
                }

                // Tapping anywhere on the row toggles the switch, which goes through the listener
                // above and so updates the map.
                binding.root.setOnClickListener {
                    binding.visibilitySwitch.toggle()
                }
            }
        }

        /**
         * Rows match by offer id; a row is redrawn when `equals` reports the offer's contents as
         * changed.
         */
        object OfferDiffCallback : DiffUtil.ItemCallback<OfferEntity>() {
            override fun areItemsTheSame(oldItem: OfferEntity, newItem: OfferEntity): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: OfferEntity, newItem: OfferEntity): Boolean {
                return oldItem == newItem
            }
        }
    }
}
