/*
 * Renders job queue entries as RecyclerView rows: ListAdapter diffs submitted lists with
 * JobDiffCallback, and each JobViewHolder.bind derives all row text, badges and visibilities from
 * one JobQueueEntity plus two adapter-level settings, the selection mode and the worker
 * display-name map. The amount and msisdn values are read by parsing the job's JSON payload
 * through the private field extension. Selection state lives with the host: bind asks isSelected
 * for the job id and reports taps through onSelectionChanged. The copy and share buttons forward
 * the job to the cancel and retry callbacks.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.res.AppColors
import app.res.AppDrawables
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import com.quabevel.bingwanext.databinding.ItemServerTransactionBinding
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class JobQueueAdapter(
    private val onCancelClick: (JobQueueEntity) -> Unit,
    private val onRetryClick: (JobQueueEntity) -> Unit,
    private val onSelectionChanged: (String, Boolean) -> Unit,
    private val isSelected: (String) -> Boolean
) : ListAdapter<JobQueueEntity, JobQueueAdapter.JobViewHolder>(JobDiffCallback()) {

    /**
     * Switches the time label between time-only and date-plus-time formats; it is read only during
     * bind.
     */
    private var selectionEnabled = false
    /**
     * Maps an assigned worker id to the name shown in the row; ids missing from the map fall back
     * to a truncated id.
     */
    private var displayNames: Map<String, String> = emptyMap()
    /**
     * Both formatters use the device locale and are shared by every row of this adapter; createdAt
     * is passed to Date, so it is read as milliseconds since the epoch.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateTimeFormat = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobViewHolder {
        // attachToParent is false because RecyclerView adds the item view itself.
        val binding = ItemServerTransactionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return JobViewHolder(binding)
    }

    override fun onBindViewHolder(holder: JobViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Only stores the flag; rows already on screen keep their old time format until they are bound
     * again, so the caller must trigger a refresh.
     */
    fun setSelectionMode(enabled: Boolean) {
        selectionEnabled = enabled
    }

    /**
     * Replaces the whole map without notifying; visible rows show the new names only after a
     * rebind.
     */
    fun updateDisplayNames(names: Map<String, String>) {
        displayNames = names
    }

    inner class JobViewHolder(
        private val binding: ItemServerTransactionBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(job: JobQueueEntity) {
            binding.timeText.text = if (selectionEnabled) {
                dateTimeFormat.format(Date(job.createdAt))
            } else {
                timeFormat.format(Date(job.createdAt))
            }
            // The customer name wins over the payload's msisdn; when both are null or blank the
            // row reads Unknown Customer.
            binding.offerNameText.text = when {
                !job.customerName.isNullOrBlank() -> job.customerName
                // field parses the payload on every call, so a payload that is not valid JSON
                // makes JSONObject throw and the bind fails.
                !job.field("msisdn").isNullOrBlank() -> job.field("msisdn")
                else -> "Unknown Customer"
            }
            // UNMATCHED and AWAITING_TOPUP share the unmatched styling below; they are told apart
            // again wherever their wording or color differs.
            val isUnmatched = job.status in listOf("UNMATCHED", "AWAITING_TOPUP")
            // SMS rows are marked only by their job type, not by status.
            val isSmsRow = job.type == "SMS"
            // For non-SMS rows the payload amount is shown as is, and a missing or blank amount
            // prints as 0, e.g. no amount key gives KES 0.
            binding.phoneNumberText.text = when {
                isSmsRow -> "SMS"
                else -> "KES ${job.field("amount") ?: 0}"
            }
            // Branch order decides the label: SMS beats any status, then AWAITING_TOPUP and
            // UNMATCHED, then offer name, then type. Example: a non-SMS AWAITING_TOPUP job with a
            // blank offer name and amount 50 shows KES 50 Request, while the same job as UNMATCHED
            // shows Unmatched Payment (KES 50).
            binding.amountText.text = when {
                isSmsRow && !job.offerName.isNullOrBlank() -> "SMS: ${job.offerName}"
                isSmsRow -> "SMS: Notification"
                isUnmatched && job.status == "AWAITING_TOPUP" -> {
                    job.offerName?.takeIf { it.isNotBlank() } ?: "KES ${job.field("amount") ?: 0} Request"
                }
                isUnmatched -> {
                    job.offerName?.takeIf { it.isNotBlank() } ?: "Unmatched Payment (KES ${job.field("amount") ?: 0})"
                }
                !job.offerName.isNullOrBlank() -> job.offerName
                job.type == "MPESA" -> "M-PESA Payment"
                !job.type.isNullOrBlank() -> job.type
                else -> "KES ${job.field("amount") ?: 0} Request"
            }
            // Each optional line sets its visibility in both branches because views are recycled;
            // without the GONE case a previous job's text would stay visible.
            if (!job.receipt.isNullOrBlank()) {
                binding.statusText.text = "Receipt: ${job.receipt}"
                binding.statusText.visibility = android.view.View.VISIBLE
            } else {
                binding.statusText.visibility = android.view.View.GONE
            }
            if (!job.field("msisdn").isNullOrBlank()) {
                binding.dateText.text = "→ ${job.field("msisdn")}"
                binding.dateText.visibility = android.view.View.VISIBLE
            } else {
                binding.dateText.visibility = android.view.View.GONE
            }
            // Example: an id absent from displayNames such as worker-abcdef123456 is cut to its
            // first 12 characters, worker-abcde.
            if (!job.assignedWorkerId.isNullOrBlank()) {
                val assignedTo = job.assignedWorkerId!!
                val name = displayNames[assignedTo] ?: assignedTo.take(12)
                binding.messageText.text = "Assigned: $name"
                binding.messageText.visibility = android.view.View.VISIBLE
            } else {
                binding.messageText.visibility = android.view.View.GONE
            }
            when {
                // Status is tested before job type, so a COMPLETED SMS job gets the success check
                // mark rather than the envelope; every branch sets both button visibilities
                // because of recycling.
                job.status == "COMPLETED" || job.status == "SUCCESS" -> {
                    binding.referenceText.text = "✓"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorSuccess))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeSuccess)
                    binding.copyButton.visibility = android.view.View.GONE
                    binding.shareButton.visibility = android.view.View.GONE
                }
                job.status == "FAILED" || job.status == "ERROR" -> {
                    binding.referenceText.text = "✕"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorError))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeError)
                    binding.copyButton.visibility = android.view.View.GONE
                    binding.shareButton.visibility = if (isSmsRow) android.view.View.GONE else android.view.View.VISIBLE
                }
                job.status == "CANCELLED" -> {
                    binding.referenceText.text = "⊘"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorNeutral))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeNeutral)
                    binding.copyButton.visibility = android.view.View.GONE
                    binding.shareButton.visibility = if (isSmsRow) android.view.View.GONE else android.view.View.VISIBLE
                }
                job.status == "RESCHEDULED" -> {
                    binding.referenceText.text = "📅"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorWarning))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeWarning)
                    binding.copyButton.visibility = android.view.View.VISIBLE
                    binding.shareButton.visibility = android.view.View.GONE
                }
                // AWAITING_TOPUP must come before the isUnmatched branch, which therefore only
                // matches UNMATCHED and uses the pending color instead of the warning color.
                job.status == "AWAITING_TOPUP" -> {
                    binding.referenceText.text = "⏳"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorWarning))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeWarning)
                    binding.copyButton.visibility = android.view.View.VISIBLE
                    binding.shareButton.visibility = android.view.View.GONE
                }
                isUnmatched -> {
                    binding.referenceText.text = "⏳"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorPending))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgePending)
                    binding.copyButton.visibility = android.view.View.VISIBLE
                    binding.shareButton.visibility = android.view.View.GONE
                }
                // Reached only by SMS jobs whose status matched none of the branches above, e.g.
                // an SMS job with status PENDING shows an envelope with both buttons hidden.
                isSmsRow -> {
                    binding.referenceText.text = "✉"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorNeutral))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeNeutral)
                    binding.copyButton.visibility = android.view.View.GONE
                    binding.shareButton.visibility = android.view.View.GONE
                }
                else -> {
                    binding.referenceText.text = "●"
                    binding.referenceText.setTextColor(binding.root.context.getColor(AppColors.colorDefault))
                    binding.referenceText.setBackgroundResource(AppDrawables.badgeNeutral)
                    binding.copyButton.visibility = android.view.View.VISIBLE
                    binding.shareButton.visibility = android.view.View.VISIBLE
                }
            }
            // Contextual status message below the row
            if (job.status == "RESCHEDULED") {
                binding.serverText.text = "Auto-rescheduled for next day"
                binding.serverText.setTextColor(binding.root.context.getColor(AppColors.colorWarning))
                binding.serverText.visibility = android.view.View.VISIBLE
            } else if (isUnmatched) {
                // A row counts as already purchased either by its AWAITING_TOPUP status or by
                // rawMessage ALREADY_RECOMMENDED; an UNMATCHED job without that message gets the
                // unmatched-payment wording.
                val isAlreadyOwned = job.status == "AWAITING_TOPUP" || job.rawMessage == "ALREADY_RECOMMENDED"
                binding.serverText.text = if (isAlreadyOwned) {
                    "Already Purchased — Awaiting top-up"
                } else {
                    "Unmatched Payment — Awaiting top-up"
                }
                val colorRes = if (job.status == "AWAITING_TOPUP") AppColors.colorWarning else AppColors.colorPending
                binding.serverText.setTextColor(binding.root.context.getColor(colorRes))
                binding.serverText.visibility = android.view.View.VISIBLE
            } else if (isSmsRow && (job.status == "COMPLETED" || job.status == "SUCCESS")) {
                binding.serverText.text = "SMS delivered"
                binding.serverText.setTextColor(binding.root.context.getColor(AppColors.colorSuccess))
                binding.serverText.visibility = android.view.View.VISIBLE
            } else if (isSmsRow) {
                binding.serverText.text = "SMS queued for delivery"
                binding.serverText.setTextColor(binding.root.context.getColor(AppColors.colorNeutral))
                binding.serverText.visibility = android.view.View.VISIBLE
            } else {
                binding.serverText.visibility = android.view.View.GONE
            }
            // Selection is queried from the host on each bind, which keeps it correct when a
            // holder is reused for another job.
            val selected = isSelected(job.id)
            if (selected) {
                // The stroke color is set only when selected; width 0 is what hides a stroke left
                // over from an earlier selected job.
                binding.root.strokeWidth = 2
                binding.root.setStrokeColor(binding.root.context.getColor(AppColors.colorSelected))
            } else {
                binding.root.strokeWidth = 0
            }
            // The click sends the opposite of the state captured at bind time, so until the host
            // rebinds the row every tap sends that same value.
            binding.root.setOnClickListener {
                onSelectionChanged(job.id, !selected)
            }
            // The copy button forwards the job to onCancelClick and the share button to
            // onRetryClick; which of them is visible per status is set in the when above.
            binding.copyButton.setOnClickListener {
                onCancelClick(job)
            }
            binding.shareButton.setOnClickListener {
                onRetryClick(job)
            }
        }
    }

    /** A job field kept in the payload a worker receives; blank reads as missing. */
    private fun JobQueueEntity.field(key: String): String? = JSONObject(payload).optString(key).ifBlank { null }

    /**
     * Rows are matched by id and contents by the entity's equals, so changes to selection mode,
     * selection or display names never cause a rebind through diffing.
     */
    class JobDiffCallback : DiffUtil.ItemCallback<JobQueueEntity>() {
        override fun areItemsTheSame(oldItem: JobQueueEntity, newItem: JobQueueEntity): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: JobQueueEntity, newItem: JobQueueEntity): Boolean {
            return oldItem == newItem
        }
    }
}
