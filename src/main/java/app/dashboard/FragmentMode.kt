package app.dashboard

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.diagnostics.AppLogger
import app.res.ResourceIds
import app.settings.AppSettings
import com.quabevel.bingwanext.cloud.OnlineOrderPollerWorker
import com.quabevel.bingwanext.cloud.ShopConnectionModeWorker
import com.quabevel.bingwanext.cloud.ShopConnectionState
import com.quabevel.bingwanext.databinding.FragmentModeBinding
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.ui.ServerDashboardFragment
import com.quabevel.bingwanext.ui.worker.WorkerDashboardFragment
import com.quabevel.bingwanext.worker.WorkerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FragmentMode : Fragment() {
    private var _binding: FragmentModeBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Code that may run outside that window
     * checks _binding instead.
     */
    private val binding get() = _binding!!
    /**
     * Resolved on first use, which must happen while the fragment is attached.
     */
    private val sharedPrefsLazy by lazy {
        requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    }
    private val sharedPrefs: SharedPreferences get() = sharedPrefsLazy
    private lateinit var preferences: AppSettings

    private var refreshCounter = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentModeBinding.inflate(inflater, container, false)
        preferences = AppSettings(requireContext())
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        refreshShopStatus()
    }

    /**
     * Resolves the online-shop status off the main thread and shows it in
     * the status banner.
     *
     * [refreshCounter] ignores stale results: without it a slow earlier
     * call could overwrite the result of a more recent one when more than
     * one refresh is in flight (e.g. onResume plus a mode switch).
     */
    private fun refreshShopStatus() {
        // Returns without refreshing when the fragment is detached. The application context is
        // what reaches the IO work, so the resolver never holds the fragment's context.
        val ctx = context?.applicationContext ?: return
        // Generation number for this refresh. Any later refresh or recordShopStatus increments the
        // counter, which makes this result stale.
        val gen = ++refreshCounter
        viewLifecycleOwner.lifecycleScope.launch {
            val state = withContext(Dispatchers.IO) { ShopConnectionState.resolveState(ctx) }
            // A result is shown only if the view still exists and no newer refresh or
            // recordShopStatus call has bumped refreshCounter since this one started.
            if (_binding != null && gen == refreshCounter) showShopStatus(state)
        }
    }

    /**
     * Apply an already-resolved shop status to the status banner.
     * [status] == null hides the banner.
     */
    private fun showShopStatus(status: ShopConnectionState?) {
        val banner = binding.textShopOpenStatus
        if (status == null) {
            banner.visibility = View.GONE
            return
        }
        // A missing app_mode counts as STANDALONE. The offline and server-silence suffixes appear
        // only outside STANDALONE.
        val isStandalone = (sharedPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE") == "STANDALONE"

        val (message, color) = when (status) {
            ShopConnectionState.OPEN ->
                "Online shop: open" to "#2E7D32"

            ShopConnectionState.CLOSED_OFFLINE ->
                ("Online shop: closed" + if (!isStandalone) " (offline mode)" else "") to "#C62828"

            ShopConnectionState.CLOSING_NO_INTERNET ->
                "Online shop: will close automatically within about 25 minutes (no internet)" to "#E65100"

            ShopConnectionState.CLOSED_SERVER_SILENT ->
                ("Online shop: closed" + if (!isStandalone) " (server not seen for over 25 min)" else "") to "#C62828"

            ShopConnectionState.UNKNOWN_NO_INTERNET ->
                "Online shop: status unknown (no internet). It will close within about 25 minutes if this continues." to "#E65100"
        }
        banner.text = message
        // The colour strings above are "#RRGGBB", a format Color.parseColor accepts.
        banner.setTextColor(Color.parseColor(color))
        banner.visibility = View.VISIBLE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupModeToggle()
        setupConnectionToggle()
        setupSwitchListeners()
        observePreferences()
    }

    // ----------------------------------------------------------
    // 🔀 SECTION 1 — Mode Toggle (Standalone / Server / Worker)
    // ----------------------------------------------------------

    private fun setupModeToggle() {
        val currentMode = sharedPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

        // An unrecognised stored mode leaves no button checked.
        when (currentMode) {
            "STANDALONE" -> binding.firstToggleGroup.check(ResourceIds.buttonStandalone)
            "SERVER"     -> binding.firstToggleGroup.check(ResourceIds.buttonServer)
            "WORKER"     -> binding.firstToggleGroup.check(ResourceIds.buttonWorker)
        }

        updateModeDescription(currentMode)
        showModeFragment(currentMode)

        // The listener is added after the initial check above, so restoring the saved mode does
        // not call changeMode.
        binding.firstToggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener

            val newMode = when (checkedId) {
                ResourceIds.buttonStandalone -> "STANDALONE"
                ResourceIds.buttonServer     -> "SERVER"
                ResourceIds.buttonWorker     -> "WORKER"
                else                         -> "STANDALONE"
            }
            changeMode(newMode)
        }
    }

    // ---------------------------------------------------------------
    // 📡 SECTION 2 — Connection Mode Toggle (Offline Mode / Cloud Mode)
    // ---------------------------------------------------------------

    // ─── Connection-mode toggle ────────────────────────────────────
    //
    // Only one mode-switch at a time: [switching] is set while we wait
    // for the shop report to finish.  While true, taps on the other
    // button just show a hint and revert the visual state.
    companion object {
        /**
         * Kept in the companion object, so it is shared by every FragmentMode instance and
         * outlives a recreated view. It is cleared only in applyConnectionMode.
         */
        @Volatile
        private var switching = false
    }

    private fun setupConnectionToggle() {
        val currentMode = sharedPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        val connMode    = sharedPrefs.getString("fleet_connection_mode", "offline") ?: "offline"

        // The connection-mode card is visible only for SERVER and WORKER. STANDALONE hides it.
        binding.cardView.visibility =
            if (currentMode in listOf("SERVER", "WORKER")) View.VISIBLE else View.GONE

        if (connMode == "cloud") binding.secondToggleGroup.check(ResourceIds.buttonCloud)
        else binding.secondToggleGroup.check(ResourceIds.buttonOffline)

        updateConnectionHint(connMode)

        // The listener is added after the initial check, so restoring the saved connection mode
        // does not trigger a switch.
        binding.secondToggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener

            val newConnMode = if (checkedId == ResourceIds.buttonCloud) "cloud" else "offline"
            val oldConnMode = sharedPrefs.getString("fleet_connection_mode", "offline") ?: "offline"
            // This also absorbs the callback caused by the programmatic revert below.
            if (oldConnMode == newConnMode) return@addOnButtonCheckedListener

            // A switch is already in progress — revert to the current
            // mode and explain in a toast.
            if (switching) {
                Toast.makeText(
                    requireContext(),
                    "Please wait, switching…",
                    Toast.LENGTH_SHORT
                ).show()
                // Re-checking the old button fires this listener again. The equality check at the
                // top then returns early, so the revert does not start a second switch.
                binding.secondToggleGroup.check(
                    if (oldConnMode == "cloud") ResourceIds.buttonCloud else ResourceIds.buttonOffline
                )
                return@addOnButtonCheckedListener
            }

            val currentMode = sharedPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
            val app = requireContext().applicationContext

            // Only SERVER reports the connection-mode change to the online
            // shop; other modes apply it directly.
            if (currentMode != "SERVER") {
                // Switches outside SERVER finish synchronously and never set the switching lock.
                applyConnectionMode(app, currentMode, oldConnMode, newConnMode, shopMessage = null, shownStatus = null)
                return@addOnButtonCheckedListener
            }

            // From here on, SERVER mode.  Lock the toggle until the
            // report finishes so the user can't queue a second switch.
            switching = true
            setSwitchesEnabled(false)
            // This text stays until applyConnectionMode restores the hint, which happens only if
            // the view still exists.
            binding.firstTextView.text = "Updating your online shop…"

            // This coroutine does not run in the view's lifecycle scope, and it runs on Main so
            // applyConnectionMode touches views on the UI thread. The view may be gone by the time
            // it resumes, so applyConnectionMode checks _binding and isAdded first.
            ShopConnectionModeWorker.scope.launch(Dispatchers.Main) {
                val fleetMode = ShopConnectionModeWorker.computeConnectionMode(currentMode, newConnMode)
                val reportResult = ShopConnectionModeWorker.sendReportIfEnabled(app, fleetMode)
                val confirmedOwner = ShopConnectionModeWorker.isOnlineShopOwner(app)
                val message = ShopConnectionModeWorker.buildMessage(newConnMode, reportResult, confirmedOwner)
                // Show the "closing" state right away only when the report
                // could not be sent while going offline.
                val shownStatus = if (
                    reportResult == ShopConnectionModeWorker.ShopReportResult.NOT_SENT &&
                    newConnMode != "cloud" &&
                    confirmedOwner
                ) {
                    // Reaching this state requires all three conditions: the report was not sent,
                    // the switch is going offline, and the device is confirmed as shop owner.
                    ShopConnectionState.CLOSING_NO_INTERNET
                } else {
                    null
                }

                applyConnectionMode(app, currentMode, oldConnMode, newConnMode, message, shownStatus)
            }
        }
    }

    // ─── Opt-in switches ───────────────────────────────────────────

    private fun setupSwitchListeners() {
        val mode = sharedPrefs.getString("app_mode", "STANDALONE")
        applyModeToggles(mode ?: "STANDALONE")

        binding.thirdSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!binding.thirdSwitch.isEnabled) return@setOnCheckedChangeListener
            viewLifecycleOwner.lifecycleScope.launch { preferences.setSim1RunUssd(isChecked) }
        }

        binding.secondSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!binding.secondSwitch.isEnabled) return@setOnCheckedChangeListener
            viewLifecycleOwner.lifecycleScope.launch { preferences.setSim2RunUssd(isChecked) }
        }

        binding.firstSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!binding.firstSwitch.isEnabled) return@setOnCheckedChangeListener
            viewLifecycleOwner.lifecycleScope.launch { preferences.setRetryEnabled(isChecked) }
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Private helpers
    // ────────────────────────────────────────────────────────────────

    /**
     * Shows [status] and invalidates any status refresh still in flight.
     */
    private fun recordShopStatus(status: ShopConnectionState?) {
        // Bumping the counter drops any refresh already in flight, so its older result cannot
        // replace this status. A refresh started after this call can still replace it.
        refreshCounter++
        showShopStatus(status)
    }

    /**
     * Enables/disables both connection-mode buttons.  Used to lock the
     * toggle while a SERVER-mode switch is mid-flight and to release the
     * lock once the switch completes.
     */
    private fun setSwitchesEnabled(enabled: Boolean) {
        binding.firstButton.isEnabled = enabled
        binding.fifthButton.isEnabled = enabled
    }

    /** Updates hint text shown under firstTextView. */
    private fun updateConnectionHint(connMode: String) {
        binding.firstTextView.text = when (connMode) {
            "cloud" -> "Devices can be anywhere with internet. Uses cloud relay."
            else    -> "Devices must be on the same WiFi network."
        }
    }

    /** Updates the mode description text. */
    private fun updateModeDescription(mode: String) {
        binding.secondTextView.text = when (mode) {
            "STANDALONE" -> "This device handles everything independently."
            "WORKER"     -> "This device processes tasks assigned by the server."
            "SERVER"     -> "This device acts as the central server, delegating tasks to workers."
            else         -> ""
        }
    }

    /** Sets the checked and enabled state of the USSD toggles for the current mode. */
    private fun applyModeToggles(mode: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            when (mode) {
                "STANDALONE" -> {
                    binding.thirdSwitch.isEnabled  = true
                    binding.secondSwitch.isEnabled = true
                    binding.firstSwitch.isEnabled  = true
                }
                "WORKER" -> {
                    // The checked state is set before the switch is disabled. If the switch was
                    // enabled before, its listener saves this value, which matches what
                    // persistModePreferences writes.
                    binding.thirdSwitch.isChecked    = false
                    binding.thirdSwitch.isEnabled    = false
                    binding.secondSwitch.isChecked   = true
                    binding.secondSwitch.isEnabled   = false
                    binding.firstSwitch.isEnabled    = true
                }
                "SERVER" -> {
                    binding.thirdSwitch.isChecked    = true
                    binding.thirdSwitch.isEnabled    = false
                    binding.secondSwitch.isChecked   = false
                    binding.secondSwitch.isEnabled   = false
                    binding.firstSwitch.isChecked    = true
                    binding.firstSwitch.isEnabled    = false
                }
            }
        }
    }

    /**
     * Commit a connection-mode switch: stop the running server or worker
     * service, persist the new connection mode, re-enqueue
     * [ShopConnectionModeWorker], re-enable the toggle UI, and (optionally)
     * show the resolved shop status in the banner.  Every branch of the
     * toggle handler funnels through here so the "finalise" steps stay in
     * one place.
     *
     * @param shownStatus the state to show in the status banner, or null
     *   to leave the banner to the following refresh.
     */
    private fun applyConnectionMode(
        app: Context,
        currentMode: String,
        oldConnMode: String,
        newConnMode: String,
        shopMessage: String?,
        shownStatus: ShopConnectionState?
    ) {
        // The stored mode is read again, since it may have changed while the report was pending.
        val mode = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: currentMode
        if (mode == "SERVER") {
            AppLogger.info(
                "FragmentMode",
                "LIFECYCLE-CALLER FragmentMode.connectionModeToggle($oldConnMode -> $newConnMode) " +
                    "-> startService(HttpServerService ACTION_STOP)",
                "NETWORK"
            )
            // The running service is stopped before the new connection mode is persisted.
            app.startService(Intent(app, HttpServerService::class.java).apply {
                action = "com.quabevel.bingwanext.server.STOP"
            })
        } else if (mode == "WORKER") {
            app.startService(Intent(app, WorkerService::class.java).apply {
                action = "com.quabevel.bingwanext.worker.STOP"
            })
        }

        // Writes the same "app_settings" file as sharedPrefs, through the application context,
        // because the fragment may already be detached.
        app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit { putString("fleet_connection_mode", newConnMode) }

        ShopConnectionModeWorker.enqueueWork(app)
        // The lock is released before the UI checks below, so it clears even when the view is
        // gone.
        switching = false
        val base = if (newConnMode == "cloud") "Cloud Mode enabled" else "Offline Mode enabled"
        // Uses the application context so the toast can still show after the fragment is detached.
        // The toast is long only when a shop message is appended.
        Toast.makeText(app, shopMessage?.let { "$base\n$it" } ?: base,
            if (shopMessage != null) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

        // Views are touched only if the view still exists. The persisted mode, the worker enqueue
        // and the lock release above happen either way.
        if (_binding != null && isAdded) {
            setSwitchesEnabled(true)
            updateConnectionHint(newConnMode)
            // Always refresh the banner afterwards — not just when the
            // shop is moving to "closing".
            if (shownStatus != null) recordShopStatus(shownStatus)
            refreshShopStatus()
            // Replaces the mode dashboard with a new instance after the service was stopped above.
            showModeFragment(mode)
        }
    }

    /**
     * Persists the per-mode defaults of the USSD and retry toggles.
     */
    private fun persistModePreferences(mode: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            when (mode) {
                "SERVER" -> {
                    preferences.setSim1RunUssd(true)
                    preferences.setSim2RunUssd(false)
                    preferences.setRetryEnabled(true)
                }
                "WORKER" -> {
                    preferences.setSim1RunUssd(false)
                    preferences.setSim2RunUssd(true)
                }
                "STANDALONE" -> {
                    preferences.setSim1RunUssd(true)
                    preferences.setSim2RunUssd(true)
                    preferences.setRetryEnabled(true)
                }
            }
        }
    }

    private fun changeMode(newMode: String) {
        val oldMode = sharedPrefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        // Re-selecting the current mode does nothing, so no service is stopped and no work is
        // enqueued.
        if (oldMode == newMode) return

        // ── Cleanup old mode ──────────────────────────────────────────────
        if (oldMode == "SERVER") {
            AppLogger.info(
                "FragmentMode",
                "LIFECYCLE-CALLER FragmentMode.handleModeChange($oldMode -> $newMode) " +
                    "-> startService(HttpServerService ACTION_STOP)",
                "NETWORK"
            )
            val stopIntent = Intent(requireContext(), HttpServerService::class.java).apply {
                action = "com.quabevel.bingwanext.server.STOP"
            }
            // The old mode's service is stopped before app_mode is overwritten.
            requireContext().startService(stopIntent)
        } else if (oldMode == "WORKER") {
            val stopIntent = Intent(requireContext(), WorkerService::class.java).apply {
                action = "com.quabevel.bingwanext.worker.STOP"
            }
            requireContext().startService(stopIntent)
        }

        // ── Persist new mode ──────────────────────────────────────────────
        sharedPrefs.edit { putString("app_mode", newMode) }

        ShopConnectionModeWorker.enqueueWork(requireContext())
        OnlineOrderPollerWorker.schedule(requireContext())

        // ── Update UI ─────────────────────────────────────────────────────
        updateModeDescription(newMode)
        // STANDALONE only re-enables the switches. Their checked state then comes from the stored
        // flags mirrored by observePreferences.
        applyModeToggles(newMode)
        showModeFragment(newMode)
        // Recompute the shop status for the new mode: CLOSED_OFFLINE's
        // "(offline mode)" suffix depends on app_mode.
        refreshShopStatus()
        // Connection-mode card is shown only for SERVER/WORKER.
        binding.cardView.visibility =
            if (newMode in listOf("SERVER", "WORKER")) View.VISIBLE else View.GONE

        // ── Persist the per-mode toggle defaults ──
        persistModePreferences(newMode)

        Toast.makeText(requireContext(), "Switched to $newMode mode", Toast.LENGTH_SHORT).show()
    }

    private fun showModeFragment(mode: String) {
        val modeFragment: Fragment? = when (mode) {
            "SERVER" -> ServerDashboardFragment()
            "WORKER" -> WorkerDashboardFragment()
            else     -> null
        }

        if (modeFragment != null) {
            // Every call creates a new dashboard instance, including the call from onViewCreated.
            // That call replaces any child fragment the manager restored.
            childFragmentManager.beginTransaction()
                .replace(ResourceIds.modeFragmentContainer, modeFragment)
                .commitAllowingStateLoss()
            binding.frameLayout.visibility = View.VISIBLE
        } else {
            // STANDALONE has no dashboard, so any existing child is removed and the frame is
            // hidden.
            childFragmentManager.findFragmentById(ResourceIds.modeFragmentContainer)?.let {
                childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
            binding.frameLayout.visibility = View.GONE
        }
    }

    // ── Reactive flow collection ──────────────────────────────────────────────

    private fun observePreferences() {
        // Stored flags are mirrored only into enabled switches; disabled
        // switches keep the state set for their mode.
        preferences.sim1RunUssd
            .onEach { if (binding.thirdSwitch.isEnabled) binding.thirdSwitch.isChecked = it }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        preferences.sim2RunUssd
            .onEach { if (binding.secondSwitch.isEnabled) binding.secondSwitch.isChecked = it }
            .launchIn(viewLifecycleOwner.lifecycleScope)

        preferences.retryEnabled
            .onEach { if (binding.firstSwitch.isEnabled) binding.firstSwitch.isChecked = it }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }
}
