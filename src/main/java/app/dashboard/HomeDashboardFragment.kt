/*
 * Draws the home screen from HomeDashboardViewModel's uiState while the view is started. It lists
 * recent sales through HomeTransactionAdapter, whose row clicks open transaction details. It also
 * shows a banner for the first stored in-app notification. A local broadcast receiver, registered
 * in onViewCreated and unregistered in onDestroyView, redraws that banner whenever a new
 * notification is announced. Pull-to-refresh reloads the data and the balance.
 */
package app.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import com.quabevel.bingwanext.databinding.FragmentHomeDashboardBinding
import com.quabevel.bingwanext.databinding.ItemNotificationBannerBinding
import com.quabevel.bingwanext.notification.InAppNotificationStore
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The main screen's home: greeting, today's sales by status, the week's commission, airtime used
 * and left, the plan and the mode, the latest sales, and a banner for the newest in-app
 * notification. Its buttons open the app's other screens.
 */
class HomeDashboardFragment : Fragment() {

    /**
     * This is non-null only between onCreateView and onDestroyView. Using binding outside that
     * span throws, so showBanner reads _binding to bail out instead.
     */
    private var _binding: FragmentHomeDashboardBinding? = null
    private val binding get() = _binding!!
    private val viewModel: HomeDashboardViewModel by viewModels()

    /**
     * Any local broadcast with the new-notification action rebuilds the banner from the store.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showBanner()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val main = requireActivity() as MainActivity
        // The mode is locked only when the stored app_mode is exactly "WORKER". A missing value
        // reads as STANDALONE. The adapter then makes manual-sale rows unclickable.
        val lockedMode = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE") == "WORKER"
        val adapter = HomeTransactionAdapter({ id -> main.openScreen(MainActivity.TRANSACTION_DETAIL, "transaction_id" to id) }, lockedMode)
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter
        // One pull starts both a data reload and a balance refresh. The spinner follows
        // isRefreshingBalance in the collector below.
        binding.swipeRefreshLayout.setOnRefreshListener { viewModel.load(); viewModel.refreshBalance() }
        binding.button.text = "Menu"
        binding.button.setOnClickListener { main.showScreens(it) }
        binding.fab.setOnClickListener { main.openScreen(MainActivity.QUICK_SELL) }
        binding.cardView1.setOnClickListener { main.openScreen(MainActivity.SUBSCRIPTION) }
        binding.cardView2.setOnClickListener { main.openScreen(MainActivity.SETTINGS) }
        binding.imageView1.setOnClickListener { main.openScreen(MainActivity.NOTIFICATIONS) }
        // Collection runs only while the view is STARTED and restarts on each start. It is tied to
        // the view lifecycle, so it stops before _binding is cleared.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { state ->
                    binding.progressBar.isVisible = !state.isDataLoaded
                    binding.swipeRefreshLayout.isRefreshing = state.isRefreshingBalance
                    binding.textView1.text = "${state.greeting}, ${state.userName}"
                    // A plus sign is added only for zero or positive changes, e.g. 12 gives "+12%"
                    // and -5 gives "-5%".
                    binding.textView2.text = "Commission this week: ${ksh(state.weeklyCommissionCents)} (${if (state.commissionChangePercent >= 0) "+" else ""}${state.commissionChangePercent}%)"
                    binding.textView3.text = "Airtime used today: ${ksh(state.airtimeUsedCents)} · Balance: Ksh ${state.airtimeBalance}" +
                        (state.balanceRefreshError?.let { " ($it)" } ?: "")
                    binding.textView4.text = "Successful today: ${state.todaySuccessCount}"
                    binding.textView5.text = "Pending: ${state.todayPendingCount}"
                    binding.textView6.text = "Failed: ${state.todayFailedCount}"
                    binding.textView7.text = "${state.planName} · ${state.planDetails}"
                    binding.textView8.text = "${state.modeName} · ${state.modeStatus}"
                    // Only TransactionWithOffer items reach the adapter.
                    adapter.submitList(state.recentTransactions.filterIsInstance<TransactionWithOffer>())
                }
            }
        }
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(notificationReceiver, IntentFilter("com.quabevel.bingwanext.NEW_IN_APP_NOTIFICATION"))
        // The banner is drawn once right away, so it is shown before any broadcast arrives.
        showBanner()
    }

    /** The newest in-app notification above the figures: its button opens it, the cross dismisses it. */
    private fun showBanner() {
        val container = _binding?.linearLayout1 ?: return
        val notification = InAppNotificationStore.getNotifications(requireContext()).firstOrNull()
        // The old banner is cleared first, so at most one is ever shown. With an empty store, the
        // area stays empty.
        container.removeAllViews()
        if (notification == null) return
        ItemNotificationBannerBinding.inflate(layoutInflater, container, true).apply {
            firstText.text = notification.title
            secondText.text = notification.message
            actionButton.text = "Open"
            actionButton.setOnClickListener {
                (requireActivity() as MainActivity).openNotification(notification.type, notification.url, notification.version, notification.changeLog, notification.promotionId)
            }
            closeImage.setOnClickListener {
                // The notification is dismissed in the store, then the banner is redrawn so the
                // next stored one appears.
                InAppNotificationStore.dismiss(requireContext(), notification.id)
                showBanner()
            }
        }
    }

    /**
     * Amounts are formatted from cents in the device locale, e.g. 123456 gives "Ksh 1,234.56".
     */
    private fun ksh(cents: Long) = "Ksh " + String.format(Locale.getDefault(), "%,.2f", cents / 100.0)

    override fun onDestroyView() {
        // This is paired with the registration in onViewCreated, so each new view registers the
        // receiver once.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(notificationReceiver)
        super.onDestroyView()
        _binding = null
    }
}
