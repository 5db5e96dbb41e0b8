/*
 * Renders one card per worker device, covering its name, status, battery, plan, money totals, task
 * counts and assignment mode. ListAdapter diffs entities by id and rebinds changed rows through
 * the view holder. The balancesHidden flag is shared by all rows and masks the money fields when
 * set. Taps on the balance row and on the card report the entity to the two constructor callbacks.
 */
package app.dashboard

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.res.AppColors
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.databinding.ItemWorkerCardBinding
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorkerDeviceAdapter(
    private val onCheckBalanceClick: (WorkerDeviceEntity) -> Unit,
    private val onWorkerClick: (WorkerDeviceEntity) -> Unit
) : ListAdapter<WorkerDeviceEntity, WorkerDeviceAdapter.WorkerDeviceViewHolder>(WorkerDeviceDiffCallback()) {

    /**
     * The flag is not part of any entity, so DiffUtil would never see it change. The setter
     * therefore rebinds every row.
     */
    var balancesHidden: Boolean = false
        set(value) { field = value; notifyDataSetChanged() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkerDeviceViewHolder {
        val binding = ItemWorkerCardBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return WorkerDeviceViewHolder(binding)
    }

    override fun onBindViewHolder(holder: WorkerDeviceViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class WorkerDeviceViewHolder(
        private val binding: ItemWorkerCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(worker: WorkerDeviceEntity) {
            // Header
            val name = worker.displayName
            // When there is a display name, it is the main text and the device name becomes a
            // second line. Otherwise the device name is the main text and the second line is
            // hidden.
            if (!name.isNullOrBlank()) {
                binding.footerText.text = worker.displayName
                binding.countText.text = worker.deviceName
                binding.countText.visibility = View.VISIBLE
            } else {
                binding.footerText.text = worker.deviceName
                binding.countText.visibility = View.GONE
            }

            // PAUSED takes precedence. Any status other than PAUSED or ONLINE shows as Offline.
            val isOnline = worker.status == "ONLINE"
            val isPaused = worker.status == "PAUSED"
            binding.extraText.text = when {
                isPaused -> "\u25cf Paused"
                isOnline -> "\u25cf Online"
                else     -> "\u25cf Offline"
            }
            val statusColor = when {
                isPaused -> AppColors.WARNING
                isOnline -> AppColors.ONLINE
                else     -> AppColors.OFFLINE
            }
            binding.extraText.setTextColor(ContextCompat.getColor(binding.root.context, statusColor))

            // Battery
            val battery = worker.batteryLevel.coerceIn(0, 100)
            // A negative raw level shows "--". The bar and color still use the clamped value, so
            // -1 gives an empty bar in the OFFLINE color.
            binding.dateText.text = if (worker.batteryLevel >= 0) "$battery" else "--"

            // 51–100 uses ONLINE, 21–50 uses WARNING, and 0–20 uses OFFLINE.
            val batteryColorRes = when {
                battery > 50 -> AppColors.ONLINE
                battery > 20 -> AppColors.WARNING
                else -> AppColors.OFFLINE
            }
            val colorVal = ContextCompat.getColor(binding.root.context, batteryColorRes)
            // Posting defers the width change until the view is laid out, when the parent's width
            // is known.
            binding.divider.post { applyBatteryBarWidth(battery) }
            binding.divider.backgroundTintList = ColorStateList.valueOf(colorVal)
            binding.indicatorView.backgroundTintList = ColorStateList.valueOf(colorVal)

            // Plan / subscription
            val plan = worker.planName.replace(" Subscription", "", ignoreCase = true)
            // " Subscription" is removed case-insensitively, so "Weekly Subscription" shows as
            // "Weekly".
            binding.totalText.text = plan
            // Plan names containing Daily, Week or Month show an expiry; any other plan shows its
            // remaining USSD task count.
            if (plan.contains("Daily", ignoreCase = true)
                || plan.contains("Week", ignoreCase = true)
                || plan.contains("Month", ignoreCase = true)) {
                // planExpiry is read as epoch milliseconds. A value of 0 or less shows "Active"
                // instead of a date.
                if (worker.planExpiry > 0) {
                    val expiryDate = Date(worker.planExpiry)
                    val formatter = SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault())
                    binding.noteText.text = "Expires: ${formatter.format(expiryDate)}"
                } else {
                    binding.noteText.text = "Active"
                }
            } else {
                binding.noteText.text = "${worker.tasksRemaining} USSD Tasks"
            }

            // Balance and today's totals
            val balance = worker.lastKnownBalance
            // "#,##0" groups thousands and shows no decimals. A todayAirtime of 1234500 divided by
            // 100 shows "Ksh 12,345".
            val fmt = DecimalFormat("#,##0")
            // All three money fields are written in both branches, so recycled rows never keep
            // values unmasked.
            if (balancesHidden) {
                binding.amountText.text = "••••••"
                binding.titleText.text = "••••••"
                binding.timeText.text = "••••••"
            } else {
                // The stored balance text is shown unchanged, and "Unknown" appears without the
                // Ksh prefix.
                binding.amountText.text = if (balance != "Unknown") "Ksh $balance" else "Unknown"
                binding.titleText.text = "Ksh ${fmt.format(worker.todayAirtime / 100)}"
                binding.timeText.text = "Ksh ${fmt.format(worker.todayCommissions / 100)}"
            }
            // Stats
            binding.tagText.text = worker.successCount.toString()
            binding.rateText.text = worker.failureCount.toString()
            // Pending is whatever is neither a success nor a failure, floored at 0. For example,
            // 10 processed with 6 successes and 2 failures gives 2.
            val pendingCount = (worker.totalProcessed - (worker.successCount + worker.failureCount)).coerceAtLeast(0)
            binding.priceText.text = pendingCount.toString()


            // Click listeners
            binding.rowLayout2.setOnClickListener {
                onCheckBalanceClick(worker)
            }

            // Subtitle
            val modeText = when (worker.assignmentMode) {
                "BY_AMOUNT" -> "Assignment: By Amount"
                "BY_OFFER" -> "Assignment: By Offer"
                else -> "Assignment: Automatic"
            }
            binding.subtitleText.text = modeText

            // SMS capability indicator
            binding.avatarImage.visibility = if (worker.smsCapable) View.VISIBLE else View.GONE

            // Taps on rowLayout2 are handled by its own listener, so only the rest of the card
            // reaches onWorkerClick.
            binding.root.setOnClickListener {
                onWorkerClick(worker)
            }
        }

        /**
         * The width is (parentWidth − 4) × percent / 100, floored at 0. A 204 px parent at 50
         * percent gives 100 px, and a parent that is not a View counts as width 0. Reassigning
         * layoutParams makes the change take effect.
         */
        private fun applyBatteryBarWidth(percent: Int) {
            val params = binding.divider.layoutParams
            val parentWidth = (binding.divider.parent as? View)?.width ?: 0
            val targetWidth = (parentWidth - 4) * percent / 100f
            params.width = targetWidth.toInt().coerceAtLeast(0)
            binding.divider.layoutParams = params
        }
    }

    /**
     * Rows are matched by id, and a row is rebound whenever the entity's equals reports any
     * difference.
     */
    class WorkerDeviceDiffCallback : DiffUtil.ItemCallback<WorkerDeviceEntity>() {
        override fun areItemsTheSame(oldItem: WorkerDeviceEntity, newItem: WorkerDeviceEntity) =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: WorkerDeviceEntity, newItem: WorkerDeviceEntity) =
            oldItem == newItem
    }
}
