/*
 * Edits an agent's online shop settings and decides which offers are visible online. On view
 * creation it fills the form from a SharedPreferences cache, then loads offers from the local
 * database and, when an agent ID exists, replaces the form with the remote agent_mpesa_config row
 * and the resolved connection state. Saving validates the form, writes the config and payout phone
 * remotely, applies the offer switches locally and remotely, and refreshes the cache. The
 * offerVisibility map is shared state: loadOffers rebuilds it, list toggles write into it, and
 * saveSettings reads it.
 */
package app.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.autoreply.ShopSettingsStore
import app.cloud.DeviceInfoProvider
import app.cloud.SubscriptionNotifier
import app.cloud.SupabaseClient
import app.phone.PhoneNormalizer
import app.settings.ShopSettings
import com.quabevel.bingwanext.cloud.ShopConnectionModeWorker
import com.quabevel.bingwanext.cloud.ShopConnectionState
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.databinding.FragmentShopOnlineSettingsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OnlineShopSettingsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. Coroutine callbacks check it before
     * touching views because they can finish after the view is gone.
     */
    private var binding: FragmentShopOnlineSettingsBinding? = null
    /**
     * Throws if read while binding is null, so use it only on the main thread while the view
     * exists.
     */
    private val b get() = binding!!

    /**
     * Holds all offers from the local database, including inactive ones, which populateOffers
     * filters out of the list.
     */
    private var offers: List<OfferEntity> = emptyList()
    /**
     * Maps offer id to the wanted online visibility. Inactive offers keep their loaded value and
     * are still written on save even though they are not listed.
     */
    private var offerVisibility: MutableMap<Long, Boolean> = LinkedHashMap()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentShopOnlineSettingsBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Listeners are registered before restoreCachedSettings, so its setText and isChecked calls
     * also run the slug watcher and the switch listener. Cached values appear first and loadOffers
     * later overwrites them with remote ones. setupWorkerMode runs last so that it locks the
     * fields after they are filled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSwitchListener()
        setupSlugWatcher()
        setupClickListeners()
        restoreCachedSettings()
        loadOffers()
        setupWorkerMode()
        viewLifecycleOwner.lifecycleScope.launch {
            // The collector lives in the view lifecycle scope and so stops at onDestroyView. Each
            // signal reloads offers and the remote config, and saveSettings calls
            // CacheNotifier.notifyChanged after a successful save.
            app.autoreply.CacheNotifier.signal.collect {
                if (binding != null) loadOffers()
            }
        }
    }

    private fun setupClickListeners() {
        b.saveButton.setOnClickListener {
            val slug = b.hintText.text.toString()
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Shop Link", "https://${slug}"))
            Toast.makeText(requireContext(), "Link copied!", Toast.LENGTH_SHORT).show()
        }

        // Shares the same hint-derived link through the system chooser, so it matches what the
        // copy button produces.
        b.cancelButton.setOnClickListener {
            val slug = b.hintText.text.toString()
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, "Buy bundles from my shop: https://${slug}")
            }
            startActivity(Intent.createChooser(shareIntent, "Share shop link"))
        }

        b.btnSaveOnlineSettings.setOnClickListener {
            saveSettings()
        }
    }

    private fun setupSwitchListener() {
        // Only shows or hides the detail fields. saveSettings reads the switch state directly when
        // saving.
        b.switchOnlineShopEnabled.setOnCheckedChangeListener { _, isChecked ->
            b.contentLayout.visibility = if (isChecked) View.VISIBLE else View.GONE
        }
    }

    private fun setupSlugWatcher() {
        b.editShopSlug.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Lowercases the slug and drops everything except a-z and 0-9, the same rule
                // saveSettings applies. For example, "My-Shop 1" becomes "myshop1".
                val slug = s?.toString()?.lowercase()?.replace(Regex("[^a-z0-9]"), "") ?: ""
                b.hintText.text = "shop.example/shop/$slug"
            }
        })
    }

    /**
     * Validation stops at the first failing field and leaves its error shown, clearing each
     * earlier layout's error as that field passes. Slug, payout phone and support contact are
     * required only when the shop is active. A non-empty payout phone must still normalize even
     * when the shop is off.
     */
    private fun saveSettings() {
        val shopName = b.editShopName.text?.toString()?.trim() ?: ""
        val shopSlug = b.editShopSlug.text?.toString()?.trim()?.lowercase()?.replace(Regex("[^a-z0-9]"), "") ?: ""
        val payoutPhone = b.editPayoutPhone.text?.toString()?.trim() ?: ""
        val supportContact = b.editSupportContact.text?.toString()?.trim() ?: ""
        val isActive = b.switchOnlineShopEnabled.isChecked

        // Validate
        if (isActive && shopSlug.isEmpty()) {
            b.amountLayout.error = "Shop link ID is required"
            return
        }
        // Length is checked after stripping, so "ab-cd" counts as 4 characters and passes.
        if (isActive && shopSlug.length > 12) {
            b.amountLayout.error = "Max 12 characters"
            return
        }
        b.amountLayout.error = null

        if (isActive && payoutPhone.isEmpty()) {
            b.nameLayout.error = "Payout M-Pesa number is required"
            b.editPayoutPhone.requestFocus()
            return
        }
        // A null result from PhoneNormalizer.normalize is treated as an invalid number.
        if (payoutPhone.isNotEmpty() && PhoneNormalizer.normalize(payoutPhone) == null) {
            b.nameLayout.error = "Enter a number like 0712 000 000 or 0112 000 000"
            b.editPayoutPhone.requestFocus()
            return
        }
        b.nameLayout.error = null

        if (isActive && supportContact.isEmpty()) {
            b.noteLayout.error = "Support contact is required"
            b.editSupportContact.requestFocus()
            return
        }
        b.noteLayout.error = null

        // Show loading
        b.btnSaveOnlineSettings.isEnabled = false
        b.btnSaveOnlineSettings.text = "Saving..."
        b.container.visibility = View.VISIBLE

        // Any exception in this block skips the cache update and shows the failure toast,
        // including the two thrown below when a remote write reports failure. The finally block
        // restores the button only if the view still exists.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val agentId = DeviceInfoProvider.getAgentContactId(requireContext())
                if (agentId != null) {
                    val deviceId = DeviceInfoProvider.getAndroidId(requireContext())
                    withContext(Dispatchers.IO) {
                        // Builds a UTC ISO-8601 timestamp with milliseconds and a literal Z, using
                        // a new formatter on each save.
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
                        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                        val now = sdf.format(java.util.Date())

                        val settingsData = PhoneNormalizer.settingsPayload(
                            agentId = agentId,
                            deviceId = deviceId,
                            isActive = isActive,
                            shopName = shopName,
                            shopSlug = shopSlug,
                            supportContact = supportContact,
                            now = now
                        )
                        // The config row is upserted on agent_id. Any result other than true
                        // aborts the save before the payout number is sent.
                        val settingsSaved = SupabaseClient.upsertMinimal("agent_mpesa_config", settingsData, "agent_id")
                        if (settingsSaved != true) {
                            throw IllegalStateException("Settings were not saved")
                        }

                        val payoutData = PhoneNormalizer.payoutPayload(agentId, payoutPhone)
                        // The payout phone goes through a separate set_payout_phone RPC, and
                        // isPayoutSaved decides from its response whether the save continues.
                        val payoutResponse = SupabaseClient.rpc("set_payout_phone", payoutData, rawBytes = false)
                        if (!PhoneNormalizer.isPayoutSaved(payoutResponse)) {
                            throw IllegalStateException("Payout number was not saved")
                        }

                        ShopConnectionModeWorker.enqueueWork(requireContext())
                        val db = DatabaseProvider.get(requireContext())

                        // The map is split into two disjoint id lists, so each offer gets exactly
                        // one local update. For example, {3=true, 5=false} gives visible [3] and
                        // hidden [5].
                        val visibleOfferIds = offerVisibility.filterValues { it }.keys.toList()
                        val hiddenOfferIds = offerVisibility.filterValues { !it }.keys.toList()

                        db.offerDao().setOnlineVisibility(visibleOfferIds, true)
                        db.offerDao().setOnlineVisibility(hiddenOfferIds, false)

                        // Hide all of this agent's offers in the remote offers table.
                        SupabaseClient.patchWhere(
                            "offers",
                            "agent_id=eq.$agentId",
                            JSONObject().put("is_online_visible", false)
                        )

                        // Failures here are ignored.
                        try {
                            SubscriptionNotifier(requireContext()).syncOffers()
                        } catch (_: Exception) {}

                        // Mirror the online visibility into the shared fleet shop settings.
                        try {
                            // Builds new pushTargets from the current ones and the switched-on ids
                            // via withIds. copy keeps every other field of the cached settings, or
                            // of a default ShopSettings when nothing is cached.
                            val onlineOfferIds = offerVisibility.filterValues { it }.keys.toList()
                            val current =
                                ShopSettingsStore.loadCachedSettings(requireContext()) ?: ShopSettings()
                            val next = current.copy(
                                pushTargets = current.pushTargets.withIds(onlineOfferIds)
                            )
                            ShopSettingsStore.uploadSettings(requireContext(), next)
                            Log.i(
                                "OnlineShopSettings",
                                "Fleet shop_settings updated: online visibleOfferIds=${onlineOfferIds.size}"
                            )
                        } catch (e: Exception) {
                            Log.w(
                                "OnlineShopSettings",
                                "Failed to mirror online visibility into fleet shop_settings: ${e.message}"
                            )
                        }
                    }
                    // Update cache
                    val orderExpiryMinutes = b.statusText.text?.toString()
                        ?.filter { c -> c.isDigit() }
                        ?.toIntOrNull() ?: 15
                    // Back on the main thread, the expiry is recovered from the status text's
                    // digits: "30 minutes" gives 30, and text with no digits falls back to 15. The
                    // cache is written only after the remote config and payout steps succeeded.
                    cacheSettings(isActive, shopName, shopSlug, payoutPhone, supportContact, orderExpiryMinutes)
                    // Tells listeners that cached data changed, including this fragment's own
                    // collector from onViewCreated.
                    app.autoreply.CacheNotifier.notifyChanged()
                    Toast.makeText(requireContext(), "Settings saved!", Toast.LENGTH_SHORT).show()
                } else {
                    // Without an agent contact ID nothing is sent and the cache is left unchanged.
                    Toast.makeText(requireContext(), "Agent ID not available", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), "Failed to save: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                if (binding != null) {
                    b.btnSaveOnlineSettings.isEnabled = true
                    b.btnSaveOnlineSettings.text = "Save settings"
                    b.container.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Works in two phases. First it builds and shows the local offers and the visibility map.
     * Then, only when an agent ID exists, it fetches remote data on IO and refreshes the form.
     * Without an agent ID it stops after the list.
     */
    private fun loadOffers() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val db = DatabaseProvider.get(requireContext())
                offers = withContext(Dispatchers.IO) { db.offerDao().getAllOffersSync() }
                val appMode = requireContext()
                    .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                    .getString("app_mode", "STANDALONE")
                val isWorker = appMode == "WORKER"
                // Workers take visibility from the cached fleet shop settings when available.
                val visibleIds = if (isWorker) {
                    app.autoreply.ShopSettingsStore.loadCachedSettings(requireContext())?.pushTargets?.ids?.toSet()
                } else {
                    null
                }
                offerVisibility = offers.associate {
                    it.id to (if (visibleIds != null) it.id in visibleIds else it.isOnlineVisible)
                }.toMutableMap()

                populateOffers()

                val agentId = DeviceInfoProvider.getAgentContactId(requireContext()) ?: return@launch
                withContext(Dispatchers.IO) {
                    if (isWorker) {
                        try {
                            // Fetches the remote fleet settings for workers. Failures are
                            // swallowed so that fetchAgentConfig still runs.
                            app.autoreply.ShopSettingsStore.fetchRemoteSettings(requireContext())
                        } catch (_: Exception) {}
                    }
                    fetchAgentConfig(agentId)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine instead
                // of showing an error toast.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.w("OnlineShopSettings", "Failed to load online shop settings: ${e.message}")
                // Reads the nullable context because the fragment may be detached by the time the
                // error arrives.
                val ctx = context
                if (binding != null && ctx != null) {
                    Toast.makeText(ctx, "Failed to load: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns silently when Supabase is not configured, when the fetch yields null, when there is
     * no row, or when the fragment has no context. Only the first row is read. It is called on IO
     * and switches to Main to update the views.
     */
    private suspend fun fetchAgentConfig(agentId: String) {
        if (!SupabaseClient.isConfigured()) return
        val rows = SupabaseClient.fetchRows(
            table = "agent_mpesa_config",
            query = "agent_id=eq.$agentId&select=*"
        ) ?: return
        if (rows.length() == 0) return

        val obj = rows.getJSONObject(0)
        val isActive = obj.optBoolean("is_active", false)
        val shopName = obj.optString("shop_name", "")
        val shopSlug = obj.optString("shop_slug", "")
        val payoutPhone = obj.optString("payout_phone", "")
        // A blank support contact falls back to the payout phone.
        val supportContact = obj.optString("support_contact", "").ifBlank { payoutPhone }
        val orderExpiryMinutes = obj.optInt("order_expiry_minutes", 15)
        // A JSON null is mapped to Kotlin null instead of being read through optString.
        val desiredMode = if (obj.isNull("connection_mode")) null else obj.optString("connection_mode")

        val appCtx = context?.applicationContext ?: return
        val fetched = ShopConnectionState.fetchBySlug(shopSlug, desiredMode)
        val wifiScanned = ShopConnectionModeWorker.resolveConnectionMode(appCtx)
        val reported = ShopConnectionModeWorker.getReportedMode(appCtx)
        // Combines the state fetched by slug with the scanned and the reported connection modes.
        // If resolve yields null, the state comes from the row's connection_mode alone.
        val combined = ShopConnectionState.resolve(fetched, wifiScanned, reported)
        val resolved = combined ?: ShopConnectionState.stateForMode(desiredMode)

        withContext(Dispatchers.Main) {
            if (binding == null) return@withContext

            // As in restoreCachedSettings, these setters fire the switch listener and slug
            // watcher, and the hint is then set explicitly from the stored slug.
            b.switchOnlineShopEnabled.isChecked = isActive
            b.contentLayout.visibility = if (isActive) View.VISIBLE else View.GONE
            b.editShopName.setText(shopName)
            b.editShopSlug.setText(shopSlug)
            b.editPayoutPhone.setText(payoutPhone)
            b.editSupportContact.setText(supportContact)
            b.statusText.text = "$orderExpiryMinutes minutes"
            b.hintText.text = "shop.example/shop/$shopSlug"
            showConnectionStatus(resolved)

            // Caches the remote values so the next open shows them before the network responds.
            cacheSettings(isActive, shopName, shopSlug, payoutPhone, supportContact, orderExpiryMinutes)
        }
    }

    private fun showConnectionStatus(status: ShopConnectionState) {
        // UNKNOWN_NO_INTERNET gets the open colours and message, so a device without internet
        // still shows the shop as open.
        val isOpen = (status == ShopConnectionState.OPEN || status == ShopConnectionState.UNKNOWN_NO_INTERNET)
        b.secondaryCard.visibility = View.VISIBLE
        b.secondaryCard.setCardBackgroundColor(Color.parseColor(if (isOpen) "#E8F5E9" else "#FFEBEE"))
        b.secondaryCard.strokeColor = Color.parseColor(if (isOpen) "#66BB6A" else "#E57373")
        b.titleText.setTextColor(Color.parseColor(if (isOpen) "#2E7D32" else "#C62828"))

        // The when has no else branch, so these five states must cover every ShopConnectionState
        // value, and adding a state requires a branch here.
        val message = when (status) {
            ShopConnectionState.OPEN, ShopConnectionState.UNKNOWN_NO_INTERNET -> "Your online shop is open."
            ShopConnectionState.CLOSED_SERVER_SILENT -> "Your online shop is closed because the server phone hasn't been online for over 25 minutes."
            ShopConnectionState.CLOSED_OFFLINE, ShopConnectionState.CLOSING_NO_INTERNET -> "Your online shop is closed because the fleet is in offline mode. Switch to cloud mode to open it."
        }
        b.titleText.text = message
    }

    private fun populateOffers() {
        val appMode = requireContext()
            .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE")
        val isWorker = appMode == "WORKER"

        b.recycler.layoutManager = LinearLayoutManager(requireContext())
        // The adapter gets the live offerVisibility map and writes toggles back into the field, so
        // saveSettings sees each change. Only active offers are listed.
        b.recycler.adapter = OfferAdapter(
            offers.filter { it.isActive },
            offerVisibility,
            isWorker,
            onToggle = { offerId, visible -> offerVisibility[offerId] = visible }
        )
    }

    /**
     * Only WORKER mode changes the UI. Other modes, including a missing preference that defaults
     * to STANDALONE, stay editable.
     */
    private fun setupWorkerMode() {
        val appMode = requireContext()
            .getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE")
        if (appMode != "WORKER") return

        b.card.visibility = View.VISIBLE

        // Disable all settings fields
        for (v in listOf(
            b.switchOnlineShopEnabled,
            b.editShopName,
            b.editShopSlug,
            b.editPayoutPhone,
            b.editSupportContact,
            b.btnSaveOnlineSettings
        )) {
            v.isEnabled = false
            v.isClickable = false
        }
        // Besides being disabled, the save button is removed from the layout, so workers have no
        // path into saveSettings.
        b.btnSaveOnlineSettings.visibility = View.GONE
    }

    private fun cacheSettings(
        isActive: Boolean,
        shopName: String,
        shopSlug: String,
        payoutPhone: String,
        supportContact: String,
        orderExpiryMinutes: Int
    ) {
        // apply() updates the in-memory values at once and writes to disk asynchronously. The keys
        // match those read by restoreCachedSettings.
        requireContext()
            .getSharedPreferences("online_shop_settings_cache", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("is_active", isActive)
            .putString("shop_name", shopName)
            .putString("shop_slug", shopSlug)
            .putString("payout_phone", payoutPhone)
            .putString("support_contact", supportContact)
            .putInt("order_expiry_minutes", orderExpiryMinutes)
            .apply()
    }

    /**
     * The defaults match fetchAgentConfig's: inactive, empty strings and 15 minutes.
     */
    private fun restoreCachedSettings() {
        val prefs = requireContext()
            .getSharedPreferences("online_shop_settings_cache", Context.MODE_PRIVATE)
        val isActive = prefs.getBoolean("is_active", false)
        val shopName = prefs.getString("shop_name", "") ?: ""
        val shopSlug = prefs.getString("shop_slug", "") ?: ""
        val payoutPhone = prefs.getString("payout_phone", "") ?: ""
        val supportContact = prefs.getString("support_contact", "") ?: ""
        val orderExpiryMinutes = prefs.getInt("order_expiry_minutes", 15)
        
        b.switchOnlineShopEnabled.isChecked = isActive
        b.contentLayout.visibility = if (isActive) View.VISIBLE else View.GONE
        b.editShopName.setText(shopName)
        b.editShopSlug.setText(shopSlug)
        b.editPayoutPhone.setText(payoutPhone)
        b.editSupportContact.setText(supportContact)
        b.statusText.text = "$orderExpiryMinutes minutes"
        b.hintText.text = "shop.example/shop/$shopSlug"
        
        // The status card is set from the local mode only when resolveConnectionMode returns one.
        // Otherwise it keeps its layout state until fetchAgentConfig resolves a state.
        val status = ShopConnectionModeWorker.resolveConnectionMode(requireContext())
        if (status != null) {
            val state = ShopConnectionState.stateForMode(status)
            showConnectionStatus(state)
        }
    }

    companion object
}
