/*
 * Shows scheduled purchases as cards in a RecyclerView, one per ScheduledTransactionEntity.
 * ListAdapter diffs each submitted list with ScheduledTransactionDiffCallback and binds changed
 * rows through the view holder. bind copies the entity's fields into the card, maps its status
 * string to a label and color, and picks which action buttons appear. Button taps only report the
 * bound entity to the three constructor callbacks; the adapter never changes an entity itself.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.res.AppColors
import app.res.AppDrawables
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import com.quabevel.bingwanext.databinding.ItemScheduledTransactionBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Each callback receives the entity whose button was tapped. onPauseClick serves both Pause and
 * Resume, so its receiver tells them apart by the entity's status.
 */
class ScheduledTransactionAdapter(
    private val onPauseClick: (ScheduledTransactionEntity) -> Unit,
    private val onCancelClick: (ScheduledTransactionEntity) -> Unit,
    private val onDeleteClick: (ScheduledTransactionEntity) -> Unit
) : ListAdapter<ScheduledTransactionEntity, ScheduledTransactionAdapter.ScheduledTransactionViewHolder>(ScheduledTransactionDiffCallback()) {

    /**
     * attachToRoot is false because RecyclerView adds row views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduledTransactionViewHolder {
        val binding = ItemScheduledTransactionBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ScheduledTransactionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ScheduledTransactionViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ScheduledTransactionViewHolder(
        private val binding: ItemScheduledTransactionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Every view's visibility and text is set on both sides of each branch. Holders are
         * recycled, so a skipped branch would leave a previous item's state on screen.
         */
        fun bind(transaction: ScheduledTransactionEntity) {
            // The context resolves the color resource IDs from AppColors.
            val context = binding.root.context

            // Phone
            binding.scheduleTimeText.text = transaction.phone

            // Offer name
            binding.offerNameText.text = transaction.offerName

            // Price
            binding.amountText.text = "Ksh ${transaction.offerPrice / 100}"

            // Scheduled time
            binding.nextRunText.text = formatScheduledTime(transaction.scheduledAt)

            // Status (Scheduled / Executed / Cancelled / etc.)
            val (statusLabel, statusColor) = when (transaction.status) {
                "SCHEDULED" -> "Scheduled" to AppColors.SCHEDULED
                "EXECUTED" -> "Success" to AppColors.SUCCESS
                "FAILED" -> "Failed" to AppColors.FAILED
                "CANCELLED" -> "Cancelled" to AppColors.CANCELLED
                "PAUSED" -> "Paused" to AppColors.PAUSED
                "EXECUTING" -> "Executing" to AppColors.SCHEDULED
                else -> "Unknown" to AppColors.SCHEDULED
            }
            // statusColor is a resource ID, resolved here and reused for the divider. EXECUTING
            // and unrecognised statuses share the SCHEDULED color, and unrecognised ones are
            // labelled "Unknown".
            binding.statusText.text = statusLabel
            binding.statusText.setTextColor(ContextCompat.getColor(context, statusColor))
            binding.dividerView.setBackgroundColor(ContextCompat.getColor(context, statusColor))

            // Handle recurring info
            if (transaction.isRecurring) {
                binding.layoutRecurringInfo.visibility = View.VISIBLE

                // CUSTOM uses repeatDays, with null treated as 1. A repeatDays of 3 gives "Every 3
                // days".
                val repeatText = when (transaction.repeatInterval) {
                    "DAILY" -> "Repeats daily"
                    "WEEKLY" -> "Repeats weekly"
                    "MONTHLY" -> "Repeats monthly"
                    "CUSTOM" -> "Every ${transaction.repeatDays ?: 1} days"
                    else -> "Recurring"
                }
                binding.repeatText.text = repeatText

                // Show progress if there's a limit
                if (transaction.repeatCount != null) {
                    // With a limit, progress reads like "2/5 runs". Without a limit, the count is
                    // shown only after at least one run, as in "3 runs"; otherwise it is hidden.
                    binding.textExecutionCount.visibility = View.VISIBLE
                    binding.textExecutionCount.text = "${transaction.executionCount}/${transaction.repeatCount} runs"
                } else if (transaction.executionCount > 0) {
                    binding.textExecutionCount.visibility = View.VISIBLE
                    binding.textExecutionCount.text = "${transaction.executionCount} runs"
                } else {
                    binding.textExecutionCount.visibility = View.GONE
                }
            } else {
                binding.layoutRecurringInfo.visibility = View.GONE
            }

            // Error text
            if (transaction.status == "FAILED" && transaction.errorMessage != null) {
                // The error line appears only for FAILED rows that carry a non-null message.
                binding.textError.visibility = View.VISIBLE
                binding.textError.text = transaction.errorMessage
            } else {
                binding.textError.visibility = View.GONE
            }

            // Control visibility based on status
            val isActive = transaction.status in listOf("SCHEDULED", "PAUSED")
            // The two sets do not overlap. EXECUTING and unrecognised statuses belong to neither,
            // so their whole actions row is hidden.
            val isFinished = transaction.status in listOf("EXECUTED", "CANCELLED", "FAILED")

            // Actions row, shown when any action applies
            binding.layoutActions.visibility = if (isActive || isFinished) View.VISIBLE else View.GONE

            // Action buttons
            binding.buttonPause.visibility = if (isActive) View.VISIBLE else View.GONE
            // Cancel goes with Pause on active rows, and Delete appears only on finished ones.
            binding.buttonCancel.visibility = if (isActive) View.VISIBLE else View.GONE
            binding.buttonDelete.visibility = if (isFinished) View.VISIBLE else View.GONE

            // Update button states for PAUSED vs SCHEDULED
            if (transaction.status == "PAUSED") {
                // A paused row turns the same button into Resume, with the resume icon.
                binding.buttonPause.text = "Resume"
                binding.buttonPause.setIconResource(AppDrawables.RESUME_ICON)
            } else {
                binding.buttonPause.text = "Pause"
                binding.buttonPause.setIconResource(AppDrawables.PAUSE_ICON)
            }

            // Listeners are reassigned on every bind, so each one captures the entity currently
            // shown rather than one from an earlier use of this recycled holder.
            binding.buttonPause.setOnClickListener {
                onPauseClick(transaction)
            }
            binding.buttonCancel.setOnClickListener { onCancelClick(transaction) }
            binding.buttonDelete.setOnClickListener { onDeleteClick(transaction) }
        }

        /**
         * The branches are tried in order: the same calendar day as now, then the next day of the
         * same year, then under 7 days ahead, and otherwise a full date. For example, if it is
         * Monday 10:00 and the run is Wednesday 09:00, the result is "Wednesday at 9:00 AM".
         */
        private fun formatScheduledTime(timestamp: Long): String {
            val now = Calendar.getInstance()
            val scheduleTime = Calendar.getInstance().apply { timeInMillis = timestamp }

            // Formatters are built per call, using the device locale and the default time zone.
            val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())

            // The 7-day bound is 604,800,000 ms, which fits in an Int before it is compared with
            // the Long difference.
            return when {
                // Same day
                now.get(Calendar.YEAR) == scheduleTime.get(Calendar.YEAR) &&
                        now.get(Calendar.DAY_OF_YEAR) == scheduleTime.get(Calendar.DAY_OF_YEAR) -> {
                    "Today at ${timeFormat.format(Date(timestamp))}"
                }
                // Tomorrow
                now.get(Calendar.YEAR) == scheduleTime.get(Calendar.YEAR) &&
                        now.get(Calendar.DAY_OF_YEAR) + 1 == scheduleTime.get(Calendar.DAY_OF_YEAR) -> {
                    "Tomorrow at ${timeFormat.format(Date(timestamp))}"
                }
                // Less than 7 days ahead
                timestamp - System.currentTimeMillis() < 7 * 24 * 60 * 60 * 1000 -> {
                    // "EEEE" prints the full weekday name in the device locale.
                    val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
                    "${dayFormat.format(Date(timestamp))} at ${timeFormat.format(Date(timestamp))}"
                }
                // Further in future
                else -> {
                    "${dateFormat.format(Date(timestamp))} at ${timeFormat.format(Date(timestamp))}"
                }
            }
        }
    }

    /**
     * Rows are matched by id. Content changes are detected with the entity's equals, and any
     * difference triggers a rebind of that row.
     */
    class ScheduledTransactionDiffCallback : DiffUtil.ItemCallback<ScheduledTransactionEntity>() {
        override fun areItemsTheSame(
            oldItem: ScheduledTransactionEntity,
            newItem: ScheduledTransactionEntity
        ): Boolean = oldItem.id == newItem.id

        override fun areContentsTheSame(
            oldItem: ScheduledTransactionEntity,
            newItem: ScheduledTransactionEntity
        ): Boolean = oldItem == newItem
    }
}
