/*
 * Shows a bottom sheet with live details and actions for one worker device, found by the id passed
 * in the fragment arguments. onViewCreated sets up the recent-transactions list, then loadWorker
 * collects the worker DAO's flow for that id. Each emission redraws status, balances, job counts,
 * assignment mode and the pause button; only the first non-null emission wires the action buttons
 * and loads recent transactions. The binding lives in _binding between onCreateView and
 * onDestroyView, and the pulse animator is replaced only when status changes. Actions either
 * enqueue a job, send a setting through the cloud client, or open another activity and dismiss the
 * sheet.
 */
package com.quabevel.bingwanext.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.dashboard.WorkerTransactionAdapter
import app.res.AppColors
import app.res.AppDrawables
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.databinding.BottomSheetWorkerDetailBinding
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.server.JobQueueManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject
import subscription.SubscriptionManager2
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── Worker Detail Sheet ────────────────────────────────────────────

class WorkerDetailSheet : BottomSheetDialogFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; code that can finish after the view is
     * gone uses _binding?. instead of binding.
     */
    private var _binding: BottomSheetWorkerDetailBinding? = null
    /**
     * Throws if read outside that window, so it is only used from view callbacks and collectors
     * tied to the view's life.
     */
    private val binding get() = _binding!!

    private lateinit var txnAdapter: WorkerTransactionAdapter
    private var animator: ValueAnimator? = null

    /**
     * Set when the balance button is tapped and cleared by showBalances once the emitted balance
     * differs from previousBalance, or by a failed enqueue.
     */
    private var balanceChecking = false
    /**
     * Label text captured at tap time. If the label read "Ksh 120", a later emission of "Ksh 120"
     * keeps the indicator, while "Ksh 95" hides it.
     */
    private var previousBalance: String? = null

    companion object {
        /**
         * Stores the id under "worker_id", the key onViewCreated reads back; the sheet is shown
         * with the tag "worker_detail".
         */
        fun show(fragmentManager: FragmentManager, workerId: String) {
            WorkerDetailSheet().apply {
                arguments = Bundle().apply {
                    putString("worker_id", workerId)
                }
            }.show(fragmentManager, "worker_detail")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = BottomSheetWorkerDetailBinding
        .inflate(inflater, container, false).also {
            _binding = it
        }.root

    override fun onDestroyView() {
        // Cancel continuous animation to prevent memory leak
        animator?.cancel()
        animator = null
        super.onDestroyView()
        // Cleared after the animator is cancelled, because its update listener writes through
        // binding and would throw on a frame that runs after this.
        _binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // With no id the sheet closes before any adapter, listener or database work is set up.
        val workerId = arguments?.getString("worker_id")
            ?: return dismiss()

        // Tapping a row opens the transaction detail screen with that row's id.
        txnAdapter = WorkerTransactionAdapter(onItemClick = { txn ->
            val intent = Intent(requireContext(), TransactionDetailEnhancedActivity::class.java)
            intent.putExtra("transaction_id", txn.id)
            startActivity(intent)
        })
        binding.recyclerRecentJobs.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerRecentJobs.adapter = txnAdapter

        // firstImage acts as the close control.
        binding.firstImage.setOnClickListener {
            dismiss()
        }

        loadWorker(workerId)
    }

    private fun loadWorker(workerId: String) {
        val database = DatabaseProvider.get(requireContext())
        // Built once per load and reused for every emission; grouping and decimal symbols follow
        // the en-KE locale.
        val kshFormat = NumberFormat.getNumberInstance(Locale("en", "KE"))

        // Runs in its own coroutine, independent of the worker flow.
        loadSubscriptionInfo()

        // Locals captured by the collector, so they persist across emissions of this one load.
        var actionsBound = false
        var lastStatus: String? = null

        viewLifecycleOwner.lifecycleScope.launch {
            // flowOn moves the upstream query to IO while collection stays on the main thread;
            // distinctUntilChanged drops emissions equal to the previous one, so an unchanged row
            // neither redraws nor restarts the animation.
            database.workerDao().observeWorkerById(workerId).flowOn(Dispatchers.IO).distinctUntilChanged().collect { worker ->
                if (worker == null) {
                    // A null before any data means the worker is missing, so the sheet closes; a
                    // null after data keeps the sheet open with the last values shown.
                    if (!actionsBound) dismiss()
                    return@collect
                }

                // Bind action buttons ONCE on first data load
                if (!actionsBound) {
                    actionsBound = true
                    // The listeners capture this first snapshot, so the id and name used by every
                    // action come from the first emission and are never rebound.
                    bindActions(worker, database)
                    queryRecentTransactions(worker, database)
                }

                showWorkerStatus(worker)
                showBalances(worker, kshFormat)
                showJobCounts(worker)
                showAssignmentMode(worker)
                // Redrawn from status on each emission, which overrides any local flip made by the
                // pause button.
                updatePauseButton(worker.status == "PAUSED")


                // Restart animation only when status changes
                if (lastStatus != worker.status) {
                    lastStatus = worker.status
                    // The old animator is stopped before a new one starts so two animators never
                    // write the same view.
                    animator?.cancel()
                    animator = null
                    startStatusAnimation(worker)
                }
            }
        }
    }

    private fun bindActions(worker: WorkerDeviceEntity, db: AppDatabase) {
        // One manager per binding, used by the balance-check listener.
        val jobManager = JobQueueManager(db, requireContext())

        // Sell → open QuickSellActivity with target_worker_id extra
        binding.fifthLayout.setOnClickListener {
            val intent = Intent(requireContext(), QuickSellActivity::class.java)
            intent.putExtra("target_worker_id", worker.id)
            startActivity(intent)
            dismiss()
        }
        // Balance check — enqueue a refresh command for this worker
        binding.firstLayout.setOnClickListener {
            // Snapshot of the shown balance, compared against later emissions in showBalances.
            previousBalance = binding.sixthLabel.text?.toString()
            balanceChecking = true
            binding.textBalanceChecking.visibility = View.VISIBLE

            // Any exception from enqueueJob resets the indicator; _binding?. is used because the
            // sheet may have closed by then.
            lifecycleScope.launch {
                try {
                    jobManager.enqueueJob(
                        ussdCode = "",
                        jobType = "INTERNAL_CMD_REFRESH_BALANCE",
                        rawMessage = "Manual Balance Check",
                        targetWorkerId = worker.id
                    )
                    context?.let { Toast.makeText(it, "Checking balance...", Toast.LENGTH_SHORT).show() }
                } catch (e: Exception) {
                    balanceChecking = false
                    _binding?.textBalanceChecking?.visibility = View.GONE
                    context?.let { Toast.makeText(it, "Failed to check balance", Toast.LENGTH_SHORT).show() }
                }
            }
        }

        // Force sync
        binding.thirdLayout.setOnClickListener {
            // Only shows a toast; the name falls back to deviceName when displayName is null.
            Toast.makeText(requireContext(), "Force sync sent to ${worker.displayName ?: worker.deviceName}", Toast.LENGTH_SHORT).show()
        }

        // Pause/Resume via the cloud client
        var isPaused = worker.status == "PAUSED"
        updatePauseButton(isPaused)
        binding.fourthLayout.setOnClickListener {
            // Read fresh on each tap; a null client means nothing is sent and only a toast is
            // shown.
            val cloudClient = HttpServerService.activeCloudClient
            if (cloudClient == null) {
                Toast.makeText(requireContext(), "Cloud dispatch not running", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val workerName = worker.displayName ?: worker.deviceName
            // The state flips locally right after sending. The button is also redrawn from
            // worker.status on each emission, so the action follows what the button shows.
            isPaused = binding.eleventhLabel.text?.toString() == "Resume"
            if (isPaused) {
                // RESUME
                cloudClient.sendToWorker(worker.id, JSONObject().apply {
                    // Message shape: type "update_setting", key "pause_processing", value as the
                    // string "false" to resume or "true" to pause.
                    put("type", "update_setting"); put("key", "pause_processing"); put("value", "false")
                })
                isPaused = false
                updatePauseButton(false)
                Toast.makeText(requireContext(), "▶️ Resumed $workerName", Toast.LENGTH_SHORT).show()
            } else {
                // PAUSE
                cloudClient.sendToWorker(worker.id, JSONObject().apply {
                    put("type", "update_setting"); put("key", "pause_processing"); put("value", "true")
                })
                isPaused = true
                updatePauseButton(true)
                Toast.makeText(requireContext(), "⏸️ Paused $workerName", Toast.LENGTH_SHORT).show()
            }
        }

        // Configure — route based on connection mode
        binding.secondLayout.setOnClickListener {
            // Mode is read at tap time; a missing key defaults to "offline", so only the exact
            // value "cloud" picks the cloud config screen. Both branches pass the id as
            // "extra_worker_id".
            val prefs = requireContext().getSharedPreferences("app_settings", android.content.Context.MODE_PRIVATE)
            val isCloudMode = prefs.getString("fleet_connection_mode", "offline") == "cloud"

            if (isCloudMode) {
                // Cloud mode — navigate to cloud worker config
                val intent = Intent(requireContext(), CloudWorkerConfigActivity::class.java).apply {
                    putExtra("extra_worker_id", worker.id)
                }
                startActivity(intent)
                dismiss()
            } else {
                // Offline mode — open local worker config
                val intent = Intent(requireContext(), WorkerConfigActivity::class.java).apply {
                    putExtra("extra_worker_id", worker.id)
                }
                startActivity(intent)
                dismiss()
            }
        }

        // Full transaction list for this worker
        binding.twelfthLabel.setOnClickListener {
            // Passes both id and display name so the list screen can filter and title itself.
            val intent = Intent(requireContext(), TransactionListEnhancedActivity::class.java)
            intent.putExtra("extra_worker_id", worker.id)
            intent.putExtra("extra_worker_name", worker.displayName ?: worker.deviceName)
            startActivity(intent)
            dismiss()
        }
    }

    /**
     * The label text "Resume" is what the pause listener reads back to choose its action, so
     * changing these strings changes behaviour.
     */
    private fun updatePauseButton(isPaused: Boolean) {
        if (isPaused) {
            binding.secondImage.setImageResource(AppDrawables.play)
            binding.secondImage.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), AppColors.success))
            binding.eleventhLabel.text = "Resume"
        } else {
            binding.secondImage.setImageResource(AppDrawables.pause)
            binding.secondImage.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), AppColors.warning))
            binding.eleventhLabel.text = "Pause"
        }
    }

    private fun queryRecentTransactions(worker: WorkerDeviceEntity, database: AppDatabase) {
        // Runs once, from the first emission; later emissions do not refresh this list.
        lifecycleScope.launch {
            val transactions = withContext(Dispatchers.IO) {
                // Receipts of the worker's most recent jobs
                val httpJobs = database.jobQueueDao().getRecentJobsForWorker(worker.id, 50)
                val httpReceipts = httpJobs.mapNotNull { it.receipt }

                // Newest two transactions matching those receipts
                if (httpReceipts.isEmpty()) {
                    emptyList()
                } else {
                    // Matches are sorted newest first by receivedAt and cut to two; thirty
                    // matching transactions still show only the newest two.
                    database.parsedMessageDao()
                        .getTransactionsWithOffersByReceipts(httpReceipts)
                        .sortedByDescending { it.receivedAt }
                        .take(2)
                }
            }
            txnAdapter.submitList(transactions)
            // Exactly one of the placeholder and the list is visible.
            binding.textNoJobs.visibility = if (transactions.isEmpty()) View.VISIBLE else View.GONE
            binding.recyclerRecentJobs.visibility = if (transactions.isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun showJobCounts(worker: WorkerDeviceEntity) {
        binding.thirdLabel.text = worker.successCount.toString()
        binding.firstLabel.text = worker.failureCount.toString()
        // Pending is total minus success minus failure, floored at 0. Total 10, success 6, failure
        // 3 gives 1; total 5, success 4, failure 3 gives -2, shown as 0.
        binding.secondLabel.text = ((worker.totalProcessed - worker.successCount - worker.failureCount)
            .coerceAtLeast(0)).toString()
    }

    private fun showWorkerStatus(worker: WorkerDeviceEntity) {
        // ── Name + initials ──────────────────────────────────────
        val name = worker.displayName ?: worker.deviceName
        binding.fifteenthLabel.text = name
        // First two characters upper-cased; a one-character name gives a single letter.
        binding.ninthLabel.text = name.take(2).uppercase()

        // ── Status colour ────────────────────────────────────────
        val isOnline = worker.status == "ONLINE"
        val lineColor = if (isOnline) AppColors.success else AppColors.error
        binding.fourthDivider.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), lineColor))

        // ── Status + Battery text ────────────────────────────────
        val parts = mutableListOf<String>()
        parts.add(if (isOnline) "Online" else "Offline")
        // A negative level skips the whole battery block, leaving the indicator as it was.
        if (worker.batteryLevel >= 0) {
            parts.add("${worker.batteryLevel}% battery")
            // Show the battery indicator when battery data is available
            binding.layoutBattery.visibility = View.VISIBLE
            // Level 20 or below uses warning, 21 to 50 caution, above 50 success.
            val edgeWidgetColor = when {
                worker.batteryLevel <= 20 -> AppColors.warning
                worker.batteryLevel <= 50 -> AppColors.caution
                else -> AppColors.success
            }
            (binding.firstDivider.background as? GradientDrawable)?.setColor(ContextCompat.getColor(requireContext(), edgeWidgetColor))

            // Fill width scales an 18dp track. At density 2.0 the track is 36px; 50% gives 18px,
            // and 0% gives 0, raised to 1 so the fill never has zero width.
            val maxWidthPx = (18 * resources.displayMetrics.density).toInt()
            val fillWidth = (maxWidthPx * worker.batteryLevel / 100f).toInt().coerceAtLeast(1)
            binding.firstDivider.apply {
                val lp = layoutParams
                lp.width = fillWidth
                layoutParams = lp
            }
        }
        // Joined with a middle dot, e.g. "Online · 80% battery".
        binding.sixteenthLabel.text = parts.joinToString(" · ")
        val batteryTextColor = if (isOnline) AppColors.success else AppColors.muted
        binding.sixteenthLabel.setTextColor(ContextCompat.getColor(requireContext(), batteryTextColor))
    }

    private fun showBalances(worker: WorkerDeviceEntity, kshFormat: NumberFormat) {
        val currentBalance = worker.lastKnownBalance

        // If we were checking and the balance changed, hide the checking indicator
        if (balanceChecking && currentBalance != previousBalance) {
            balanceChecking = false
            binding.textBalanceChecking.visibility = View.GONE
        }

        // Balance
        binding.sixthLabel.text = currentBalance

        // Today's airtime
        val airtimeKsh = kshFormat.format(worker.todayAirtime / 100.0)
        // Amounts are divided by 100 before formatting, so 12345 is shown as "Ksh 123.45".
        binding.fourthLabel.text = "Ksh ${airtimeKsh}"

        // Today's commissions
        val commissionKsh = kshFormat.format(worker.todayCommissions / 100.0)
        // Same scaling as airtime: 50000 is shown as "Ksh 500".
        binding.eighthLabel.text = "Ksh ${commissionKsh}"
    }

    // ── Status indicator: continuous pulse animation ─────────────────────────────

    private fun startStatusAnimation(worker: WorkerDeviceEntity) {
        when (worker.status) {
            "ONLINE" -> {
                val color = ContextCompat.getColor(requireContext(), AppColors.success)
                // Alpha runs 0.3 to 1 and back to 0.3 over 2000 ms, restarting forever until
                // cancelled.
                animator = ValueAnimator.ofFloat(0.3f, 1f, 0.3f).apply {
                    duration = 2000
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    addUpdateListener { anim ->
                        val pulse = anim.animatedValue as Float
                        val alpha = (pulse * 255).toInt()
                        // Replaces only the alpha byte and keeps the colour's RGB; a pulse of 0.3
                        // gives alpha 76.
                        val argb = (alpha shl 24) or (color and 0x00FFFFFF)
                        binding.thirdDivider.setBackgroundColor(argb)
                    }
                }
                animator?.start()
            }
            else -> {
                // Non-online statuses get a static muted colour and leave animator null.
                val mutedCol = ContextCompat.getColor(requireContext(), AppColors.muted)
                binding.thirdDivider.setBackgroundColor(mutedCol)
            }
        }
    }

    private fun showAssignmentMode(worker: WorkerDeviceEntity) {
        // Lower-cases the mode and capitalises its first character, so "ABC" becomes "Abc".
        binding.fifthLabel.text = worker.assignmentMode.lowercase().replaceFirstChar { it.uppercase() }

        // SMS capability indicator
        binding.thirteenthLabel.text = if (worker.smsCapable) "SMS Capable ✅" else "SMS Off"
    }

    private fun loadSubscriptionInfo() {
        lifecycleScope.launch {
            // Suspending lookup on the fragment's scope; a null result shows "No active
            // subscription".
            val entity = SubscriptionManager2.findActiveEntitlement(requireContext())
            if (entity != null) {
                // endDate is passed to Date(Long), so it is read as epoch milliseconds and
                // formatted in the device's locale.
                val endDateStr = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(entity.endDate))
                binding.textSubscriptionInfo.text = "Expires on: $endDateStr"
                binding.textSubscriptionInfo.visibility = View.VISIBLE
            } else {
                binding.textSubscriptionInfo.text = "No active subscription"
                binding.textSubscriptionInfo.visibility = View.VISIBLE
            }
        }
    }
}
