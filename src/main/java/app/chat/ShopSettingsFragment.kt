/*
 * Shows and edits the SMS Shop settings: the enable switch, menu keyword, direct orders, payment
 * option type and number, support contact, order expiry, two further switches and per-offer chat
 * visibility. onViewCreated first binds every control to its AppSettings value and attaches
 * listeners that write changes back. renderSettings then checks EffectiveSmsShopSettings: when
 * isFleetManaged it fills the controls from those settings and locks them, and otherwise
 * restoreLocalSettings rebinds them to local values. The shared suppressListeners flag keeps
 * programmatic isChecked changes from being persisted or toasted. renderSettings runs again on
 * every CacheNotifier signal and after a remote fetch in SERVER or WORKER mode.
 */
package app.chat

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.autoreply.CacheNotifier
import app.autoreply.ShopSettingsStore
import app.settings.AppSettings
import app.settings.EffectiveSmsShopSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.databinding.FragmentShopSettingsBinding
import com.quabevel.bingwanext.databinding.ItemOfferVisibilityBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * SMS Shop settings - Fragment to configure the SMS Shop.
 * Allows enabling/disabling the shop, choosing the payment option,
 * the menu keyword, direct orders, support contact, offer visibility
 * and order expiry.
 */
class ShopSettingsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView, and the binding getter throws outside
     * that window, so coroutines that may outlive the view check _binding == null first.
     */
    private var _binding: FragmentShopSettingsBinding? = null
    private val binding: FragmentShopSettingsBinding
        get() = _binding!!

    /**
     * Replaced each time the mode flips between fleet-managed and local; observeOffers reads this
     * property on every emission, so lists always go to the current adapter.
     */
    private lateinit var adapter: OfferAdapter
    /**
     * True only while the read-only adapter from a fleet-managed render is installed, which tells
     * renderSettings that the local state has to be restored.
     */
    private var adapterBound = false
    /**
     * While true, the switch listeners return at once, so state set by code is neither saved nor
     * toasted.
     */
    private var suppressListeners = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentShopSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // In fleet-managed mode the edit fields hold the values renderSettings wrote, and saving
        // them here would copy them into the local settings.
        if (EffectiveSmsShopSettings.load(requireContext()).isFleetManaged) return

        // Save payment number when the fragment is paused
        savePaymentNumber()

        // Save support contact when the fragment is paused
        saveSupportContact()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The setup calls load local values and attach listeners before renderSettings runs, so a
        // fleet-managed render can override them; setupOffersList must come first because the
        // restore path reads adapter.
        setupSmsShopSwitch()
        setupMenuKeywordSwitch()
        setupDirectOrderSwitch()
        setupPaymentOptions()
        setupSupportContact()
        setupAutoSwitches()
        setupExpiry()
        setupOffersList()
        renderSettings()
        startWorkerSyncIfNeeded()

        // Collection is tied to the view lifecycle, so it stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            CacheNotifier.signal.collect {
                if (_binding == null) return@collect
                renderSettings()
            }
        }
    }

    // Fleet-managed settings are shown read-only; otherwise local values are restored after a fleet render
    private fun renderSettings() {
        val settings = EffectiveSmsShopSettings.load(requireContext())
        val isDisplayMode = settings.isFleetManaged
        // The extra card is shown only in fleet-managed mode.
        binding.secondCard.isVisible = isDisplayMode

        if (!isDisplayMode) {
            // On the first local render the setup calls have already shown local values, so a
            // restore is needed only after a fleet-managed render has replaced them.
            if (adapterBound) restoreLocalSettings()
            return
        }

        // setText on the edit fields fires no focus listener, so only the switch listeners need
        // suppressing here.
        suppressListeners = true
        binding.switchEnabled.isChecked = settings.enabled
        binding.switchMenuKeyword.isChecked = settings.menuKeywordEnabled
        binding.labelText.text = settings.menuKeyword
        binding.switchDirectOrder.isChecked = settings.directOrderEnabled
        binding.editSupportContact.setText(settings.supportContact)
        binding.titleText.text = "${settings.orderExpiryMinutes} minutes"

        // Exactly one payment switch and its input layout are turned on for a known type; any
        // other value clears both.
        when (settings.paymentOptionType) {
            "buy_goods" -> {
                binding.switchBuyGoods.isChecked = true
                binding.switchMpesaPhone.isChecked = false
                binding.firstInputLayout.isVisible = true
                binding.secondInputLayout.isVisible = false
                binding.editBuyGoodsNumber.setText(settings.paymentOptionNumber)
            }
            "mpesa_phone" -> {
                binding.switchMpesaPhone.isChecked = true
                binding.switchBuyGoods.isChecked = false
                binding.secondInputLayout.isVisible = true
                binding.firstInputLayout.isVisible = false
                binding.editMpesaPhoneNumber.setText(settings.paymentOptionNumber)
            }
            else -> {
                binding.switchBuyGoods.isChecked = false
                binding.switchMpesaPhone.isChecked = false
                binding.firstInputLayout.isVisible = false
                binding.secondInputLayout.isVisible = false
            }
        }
        suppressListeners = false

        // Runs after suppression ends, and only changes visibility, so no listener depends on it.
        setPaymentViewsVisible(settings.enabled)
        setControlsEditable(false)
        // The first fleet-managed render installs a read-only adapter with a no-op callback and
        // starts a collector for it; later renders only update the visible ids.
        if (!adapterBound) {
            binding.recycler.isEnabled = false
            adapter = OfferAdapter(true) { _, _ -> }
            binding.recycler.adapter = adapter
            observeOffers()
            adapterBound = true
        }
        // These ids override each offer's own isChatVisible in bind: with ids {3}, offer 3 shows
        // checked and offer 5 unchecked, whatever 5 has stored.
        adapter.submitChatVisibleIds(settings.visibleOfferIds.toSet())
    }

    /**
     * Both flags are set, so the expiry card and keyword icon cannot open their dialogs while
     * locked.
     */
    private fun setControlsEditable(editable: Boolean) {
        listOf(
            binding.switchEnabled,
            binding.switchMenuKeyword,
            binding.switchDirectOrder,
            binding.switchBuyGoods,
            binding.switchMpesaPhone,
            binding.editBuyGoodsNumber,
            binding.editMpesaPhoneNumber,
            binding.editSupportContact,
            binding.keywordEditIcon,
            binding.expiryCard,
        ).forEach { view ->
            view.isEnabled = editable
            view.isClickable = editable
        }
    }

    private fun restoreLocalSettings() {
        setControlsEditable(true)
        suppressListeners = true
        // setupPaymentOptions only checks the switch for the saved type and never unchecks the
        // other, so fleet state is cleared first; with fleet "mpesa_phone" and local "buy_goods",
        // both switches would otherwise stay on.
        binding.switchBuyGoods.isChecked = false
        binding.switchMpesaPhone.isChecked = false
        binding.firstInputLayout.isVisible = false
        binding.secondInputLayout.isVisible = false
        binding.editBuyGoodsNumber.setText("")
        binding.editMpesaPhoneNumber.setText("")
        // These re-read AppSettings and reattach listeners while suppressed, because the old
        // listeners are still attached when isChecked moves from the fleet value back to the local
        // one.
        setupSmsShopSwitch()
        setupMenuKeywordSwitch()
        setupDirectOrderSwitch()
        // setupPaymentOptions manages suppressListeners itself and clears it when done.
        suppressListeners = false
        setupPaymentOptions()
        setupSupportContact()
        setupExpiry()
        binding.recycler.isEnabled = true
        // The current list is carried over so the editable adapter shows offers at once, before
        // the database emits again.
        val offers = adapter.currentList
        adapter = OfferAdapter(false) { offer, visible ->
            viewLifecycleOwner.lifecycleScope.launch {
                val db = DatabaseProvider.get(requireContext())
                db.offerDao().setChatVisibility(offer.id, visible)
            }
        }
        binding.recycler.adapter = adapter
        adapter.submitList(offers)
        // Reset so the next fleet-managed render builds a read-only adapter again.
        adapterBound = false
    }

    private fun setupSmsShopSwitch() {
        val enabled = AppSettings.isChatOrderingEnabled(requireContext())
        binding.switchEnabled.isChecked = enabled
        // The payment section follows the stored enable state.
        setPaymentViewsVisible(enabled)

        binding.switchEnabled.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            // Validation runs only when turning the shop on; turning it off is always accepted.
            if (isChecked) {
                // Save any unsaved payment/contact fields before validating
                savePaymentNumber()
                saveSupportContact()
                // The stored values are read back for validation, which is why the fields are
                // saved just before.
                val warning = validateBeforeEnable()
                if (warning != null) {
                    // The listener is detached so unchecking does not re-enter this handler;
                    // setupSmsShopSwitch then reloads the stored state and reattaches it.
                    binding.switchEnabled.setOnCheckedChangeListener(null)
                    binding.switchEnabled.isChecked = false
                    setupSmsShopSwitch()
                    Toast.makeText(requireContext(), warning, Toast.LENGTH_LONG).show()
                    return@setOnCheckedChangeListener
                }
            }

            // Only reached with a valid configuration or when disabling.
            AppSettings.setChatOrderingEnabled(requireContext(), isChecked)
            setPaymentViewsVisible(isChecked)
            val msg = if (isChecked) "SMS Shop enabled" else "SMS Shop disabled"
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupMenuKeywordSwitch() {
        val enabled = AppSettings.isMenuKeywordEnabled(requireContext())
        val keyword = AppSettings.getOfferKeyword(requireContext())

        binding.switchMenuKeyword.isChecked = enabled
        binding.labelText.text = keyword
        // The keyword row is shown only while the keyword is enabled.
        binding.rowLayout.isVisible = enabled

        binding.switchMenuKeyword.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            AppSettings.setMenuKeywordEnabled(requireContext(), isChecked)
            binding.rowLayout.isVisible = isChecked
            val msg = if (isChecked) "Menu keyword enabled" else "Menu keyword disabled"
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }

        // Edits go through a dialog; the label itself is not editable.
        binding.keywordEditIcon.setOnClickListener { showKeywordDialog() }
    }

    private fun setupDirectOrderSwitch() {
        val enabled = AppSettings.isDirectOrderEnabled(requireContext())
        binding.switchDirectOrder.isChecked = enabled

        binding.switchDirectOrder.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            AppSettings.setDirectOrderEnabled(requireContext(), isChecked)
            val msg = if (isChecked) "Direct orders enabled" else "Direct orders disabled"
            Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
        }
    }

    private fun setupOffersList() {
        // The editable adapter passes each toggle's offer id and new state to the offer DAO in a
        // view-lifecycle coroutine.
        adapter = OfferAdapter(false) { offer, visible ->
            viewLifecycleOwner.lifecycleScope.launch {
                val db = DatabaseProvider.get(requireContext())
                db.offerDao().setChatVisibility(offer.id, visible)
            }
        }
        // Set once here; later adapter swaps reuse this layout manager.
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        binding.recycler.adapter = adapter

        observeOffers()
    }

    private fun observeOffers() {
        val db = DatabaseProvider.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops a pending list when a newer one arrives; inactive offers are
            // filtered out before submitting.
            db.offerDao().observeAll().collectLatest { list ->
                val active = list.filter { it.isActive }
                // submitList diffs against the previous list using OfferDiffCallback.
                adapter.submitList(active)
            }
        }
    }

    // In server or worker mode, fetch the remote settings and re-render when they arrive
    private fun startWorkerSyncIfNeeded() {
        // The application context is captured so the background fetch does not reference the
        // fragment's context.
        val appContext = requireContext().applicationContext
        val prefs = appContext.getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
        // A missing or null mode counts as STANDALONE; only SERVER and WORKER fetch.
        val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        if (appMode != "SERVER" && appMode != "WORKER") return

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The fetched value is only checked for null; renderSettings reloads everything
                // through EffectiveSmsShopSettings.
                val remote = withContext(Dispatchers.IO) {
                    ShopSettingsStore.fetchRemoteSettings(appContext)
                }
                // The view may have been destroyed during the fetch.
                if (_binding == null) return@launch
                if (remote != null) renderSettings()
            } catch (e: Exception) {
                // Failures are ignored
            }
        }
    }

    private fun setupExpiry() {
        val minutes = AppSettings.getOrderExpiryMinutes(requireContext())
        // Shown as "N minutes", the same form renderSettings and the picker use.
        binding.titleText.text = "$minutes minutes"

        binding.expiryCard.setOnClickListener { showExpiryPicker() }
    }

    private fun setupPaymentOptions() {
        val paymentType = AppSettings.getPaymentOptionType(requireContext())
        val paymentNumber = AppSettings.getPaymentOptionNumber(requireContext())

        // Restore saved payment state
        suppressListeners = true
        // With neither known type, both switches keep their current state.
        if (paymentType == "buy_goods") {
            binding.switchBuyGoods.isChecked = true
            binding.firstInputLayout.isVisible = true
            binding.editBuyGoodsNumber.setText(paymentNumber)
        } else if (paymentType == "mpesa_phone") {
            binding.switchMpesaPhone.isChecked = true
            binding.secondInputLayout.isVisible = true
            binding.editMpesaPhoneNumber.setText(paymentNumber)
        }
        suppressListeners = false

        // Mutual exclusion + save on switch toggle
        binding.switchBuyGoods.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            // Suppression keeps the other switch's listener from running when it is unchecked:
            // checking buy_goods while mpesa_phone is on would otherwise let the mpesa_phone
            // listener store "none" and clear the number.
            suppressListeners = true
            if (isChecked) {
                binding.switchMpesaPhone.isChecked = false
                binding.firstInputLayout.isVisible = true
                binding.secondInputLayout.isVisible = false
                AppSettings.setPaymentOptionType(requireContext(), "buy_goods")
            } else {
                binding.firstInputLayout.isVisible = false
                // Unchecking resets the type to "none" and empties the number, which makes
                // validateBeforeEnable reject enabling.
                AppSettings.setPaymentOptionType(requireContext(), "none")
                AppSettings.setPaymentOptionNumber(requireContext(), "")
            }
            suppressListeners = false
        }
        binding.switchMpesaPhone.setOnCheckedChangeListener { _, isChecked ->
            if (suppressListeners) return@setOnCheckedChangeListener
            suppressListeners = true
            if (isChecked) {
                binding.switchBuyGoods.isChecked = false
                binding.secondInputLayout.isVisible = true
                binding.firstInputLayout.isVisible = false
                AppSettings.setPaymentOptionType(requireContext(), "mpesa_phone")
            } else {
                binding.secondInputLayout.isVisible = false
                AppSettings.setPaymentOptionType(requireContext(), "none")
                AppSettings.setPaymentOptionNumber(requireContext(), "")
            }
            suppressListeners = false
        }

        // Save payment number on focus loss
        binding.editBuyGoodsNumber.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Saved trimmed when focus leaves; onPause and the enable switch also save through
                // savePaymentNumber.
                val value = binding.editBuyGoodsNumber.text.toString().trim()
                AppSettings.setPaymentOptionNumber(requireContext(), value)
            }
        }
        binding.editMpesaPhoneNumber.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val value = binding.editMpesaPhoneNumber.text.toString().trim()
                AppSettings.setPaymentOptionNumber(requireContext(), value)
            }
        }
    }

    private fun savePaymentNumber() {
        val paymentType = AppSettings.getPaymentOptionType(requireContext())
        // The field is chosen by the stored type; for "none" or any other value nothing is
        // written.
        val number = when (paymentType) {
            "buy_goods" ->
                binding.editBuyGoodsNumber.text.toString().trim()
            "mpesa_phone" ->
                binding.editMpesaPhoneNumber.text.toString().trim()
            else -> return
        }
        AppSettings.setPaymentOptionNumber(requireContext(), number)
    }

    private fun setupSupportContact() {
        val contact = AppSettings.getSupportContact(requireContext())
        // Restores the saved contact; edits are saved on focus loss, on pause and before enabling.
        binding.editSupportContact.setText(contact)

        // Save support contact on focus loss
        binding.editSupportContact.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val value = binding.editSupportContact.text.toString().trim()
                AppSettings.setSupportContact(requireContext(), value)
            }
        }
    }

    private fun saveSupportContact() {
        // Trimmed to match the focus-loss save.
        val value = binding.editSupportContact.text.toString().trim()
        AppSettings.setSupportContact(requireContext(), value)
    }

    /**
     * Returns the first failing rule's message, or null when enabling may proceed; rules are
     * checked as type, then number, then contact. With type "mpesa_phone" and number "  ",
     * trimming leaves it blank and the phone-number message is returned.
     */
    private fun validateBeforeEnable(): String? {
        val paymentType = AppSettings.getPaymentOptionType(requireContext())
        val paymentNumber = AppSettings.getPaymentOptionNumber(requireContext()).trim()
        val supportContact = AppSettings.getSupportContact(requireContext()).trim()

        if (paymentType == "none") {
            return "Choose a payment option (Buy Goods or M-Pesa Phone) before enabling the SMS Shop."
        }
        if (paymentNumber.isBlank()) {
            val label = if (paymentType == "buy_goods") "till" else "phone"
            return "Enter the $label number for your selected payment option before enabling the SMS Shop."
        }
        if (supportContact.isBlank()) {
            return "Set a support contact before enabling the SMS Shop."
        }
        return null
    }

    private fun setupAutoSwitches() {
        // Load saved values
        viewLifecycleOwner.lifecycleScope.launch {
            val settings = app.settings.AppSettings(requireContext())
            // first() reads a single current value, so the switch does not follow later changes to
            // the flow.
            binding.debugSwitch.isChecked = settings.processingPaused.first()
            binding.testSwitch.isChecked = settings.darkModeEnabled.first()
        }

        // Set up switch listeners
        binding.debugSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewLifecycleOwner.lifecycleScope.launch {
                val settings = app.settings.AppSettings(requireContext())
                settings.setProcessingPaused(isChecked)
            }
        }

        binding.testSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewLifecycleOwner.lifecycleScope.launch {
                val settings = app.settings.AppSettings(requireContext())
                settings.setDarkModeEnabled(isChecked)
            }
        }
    }

    private fun showExpiryPicker() {
        // Fixed choices; a stored value not in this list gives indexOf -1, which is coerced to 0,
        // so 45 preselects 5 minutes.
        val minutesOptions = intArrayOf(5, 10, 15, 30, 60, 120)
        val items = minutesOptions.map { "$it minutes" }.toTypedArray()
        val current = AppSettings.getOrderExpiryMinutes(requireContext())
        val currentIndex = minutesOptions.indexOf(current).coerceAtLeast(0)

        AlertDialog.Builder(requireContext())
            .setTitle("Order Expiry Timeout")
            .setSingleChoiceItems(items, currentIndex) { dialog, which ->
                val selectedMinutes = minutesOptions[which]
                // A choice is saved and the dialog closed immediately; Cancel changes nothing.
                AppSettings.setOrderExpiryMinutes(requireContext(), selectedMinutes)
                binding.titleText.text = "$selectedMinutes minutes"
                Toast.makeText(requireContext(), "Expiry set to ${selectedMinutes} minutes", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showKeywordDialog() {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT
            setText(AppSettings.getOfferKeyword(requireContext()))
            hint = "e.g., offers, menu, buy"
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Menu Keyword")
            .setMessage("Customers text this keyword to see your offer menu:")
            .setView(input)
            .setPositiveButton("Save") { dialog, which ->
                val keyword = input.text.toString().trim().lowercase()
                // The keyword is trimmed and lowercased, so "  Menu " is saved as "menu"; an empty
                // result is silently ignored.
                if (keyword.isNotEmpty()) {
                    AppSettings.setOfferKeyword(requireContext(), keyword)
                    binding.labelText.text = keyword
                    Toast.makeText(requireContext(), "Keyword updated", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setPaymentViewsVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden payment sections take no space.
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.sectionLayout.visibility = visibility
        binding.itemLayout.visibility = visibility
        binding.footerLayout.visibility = visibility
        binding.groupLayout.visibility = visibility
        binding.firstLayout.visibility = visibility
        binding.optionLayout.visibility = visibility
    }

    /**
     * Adapter for offer list with visibility toggle.
     */
    private class OfferAdapter(
        private val readOnly: Boolean,
        private val onVisibilityChanged: (OfferEntity, Boolean) -> Unit
    ) : ListAdapter<OfferEntity, OfferAdapter.OfferViewHolder>(OfferDiffCallback()) {

        /**
         * Null means each row uses its offer's own isChatVisible.
         */
        private var chatVisibleIds: Set<Long>? = null

        /**
         * Equal sets skip the rebind; otherwise every row is rebound because the set can change
         * any row's switch.
         */
        fun submitChatVisibleIds(ids: Set<Long>?) {
            if (chatVisibleIds == ids) return
            chatVisibleIds = ids
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferViewHolder {
            val binding = ItemOfferVisibilityBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // Each holder gets the adapter's mode and callback, so a mode change needs a new
            // adapter.
            return OfferViewHolder(binding, readOnly, onVisibilityChanged)
        }

        override fun onBindViewHolder(holder: OfferViewHolder, position: Int) {
            holder.bind(getItem(position), chatVisibleIds)
        }

        class OfferViewHolder(
            private val binding: ItemOfferVisibilityBinding,
            private val readOnly: Boolean,
            private val onVisibilityChanged: (OfferEntity, Boolean) -> Unit
        ) : RecyclerView.ViewHolder(binding.root) {

            fun bind(offer: OfferEntity, chatVisibleIds: Set<Long>?) {
                binding.offerNameText.text = offer.name
                // Integer division truncates cents: 9999 shows as "KES 99".
                binding.offerDetailText.text = "KES ${offer.priceCents / 100}"

                // Remove listener before setting to avoid callback
                binding.visibilitySwitch.setOnCheckedChangeListener(null)
                // The listener was removed just above, so setting the state here cannot fire a
                // stale callback for a recycled row.
                binding.visibilitySwitch.isChecked = chatVisibleIds?.contains(offer.id) ?: offer.isChatVisible

                // Read-only rows clear their click handlers too, since a recycled holder may still
                // carry them.
                if (readOnly) {
                    binding.visibilitySwitch.isEnabled = false
                    binding.visibilitySwitch.isClickable = false
                    binding.root.setOnClickListener(null)
                    binding.root.isClickable = false
                    return
                }

                binding.visibilitySwitch.isEnabled = true
                binding.visibilitySwitch.isClickable = true
                binding.visibilitySwitch.setOnCheckedChangeListener { _, isChecked ->
                    onVisibilityChanged(offer, isChecked)
                }
                // Tapping the row toggles the switch, which fires the listener above, so the
                // callback runs once per tap.
                binding.root.setOnClickListener {
                    binding.visibilitySwitch.toggle()
                }
            }
        }

        class OfferDiffCallback : DiffUtil.ItemCallback<OfferEntity>() {
            /**
             * Rows are matched by id, so an edited offer is updated in place rather than removed
             * and re-added.
             */
            override fun areItemsTheSame(oldItem: OfferEntity, newItem: OfferEntity): Boolean =
                oldItem.id == newItem.id

            /**
             * Uses OfferEntity's equals, so any difference it detects rebinds the row.
             */
            override fun areContentsTheSame(oldItem: OfferEntity, newItem: OfferEntity): Boolean =
                oldItem == newItem
        }
    }
}
