/*
 * Renders TransactionWithOffer rows, each with a coloured status bar, a status badge, an optional
 * error line and an upgrade label. All of these are derived from the status string and from
 * markers in the offer name. bind maps the raw status to bar colour, text and badge in three when
 * blocks, and in each block the top-up and fallback checks must stay ahead of plain SUCCESS or
 * they would never match. Lists are diffed by id and then by equality, and a row click hands its
 * transaction to the adapter's callback.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import app.res.AppColors
import app.res.AppDrawables
import app.res.LayoutIds
import app.res.ResourceIds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WorkerTransactionAdapter(
    private val onItemClick: (TransactionWithOffer) -> Unit
) : ListAdapter<TransactionWithOffer, WorkerTransactionAdapter.TransactionViewHolder>(
    TransactionDiffCallback()
) {

    class TransactionViewHolder(
        itemView: View,
        private val onItemClick: (TransactionWithOffer) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        private val customerNameView: TextView = itemView.findViewById(ResourceIds.customerName)
        private val msisdnView: TextView = itemView.findViewById(ResourceIds.phoneNumber)
        private val amountView: TextView = itemView.findViewById(ResourceIds.amount)
        private val offerView: TextView = itemView.findViewById(ResourceIds.offerName)
        private val statusView: TextView = itemView.findViewById(ResourceIds.status)
        private val upgradeView: TextView = itemView.findViewById(ResourceIds.upgradeLabel)
        private val dateView: TextView = itemView.findViewById(ResourceIds.date)
        private val errorView: TextView = itemView.findViewById(ResourceIds.errorType)
        private val statusBar: View = itemView.findViewById(ResourceIds.statusBar)

        fun bind(transaction: TransactionWithOffer) {
            // Normalize MSISDN for customer name fallback
            fun normalizeMsisdn(msisdn: String): String {
                // Only a value starting with 254 and at least 12 characters long is rewritten, so
                // 254712345678 becomes 0712345678; shorter values and the "Unknown" placeholder
                // pass through unchanged.
                return if (msisdn.startsWith("254") && msisdn.length >= 12) {
                    "0" + msisdn.substring(3)
                } else {
                    msisdn
                }
            }

            // Set data
            val msisdn = transaction.msisdn ?: "Unknown"
            // A null or blank name falls back to the normalised number, so a missing msisdn also
            // shows "Unknown" as the name.
            customerNameView.text = transaction.customerName?.takeIf { it.isNotBlank() } ?: normalizeMsisdn(msisdn)
            msisdnView.text = msisdn
            // The amount is not fixed to two decimals here: 12350 cents prints as "Ksh 123.5" and
            // 10000 as "Ksh 100.0".
            amountView.text = "Ksh ${(transaction.amountCents ?: 0) / 100.0}"
            // The receipt stands in only when offerName is null, not when it is blank.
            offerView.text = transaction.offerName ?: transaction.receipt ?: "No offer"

            // Date formatting: "Tuesday, 03:15 PM"
            val formatter = SimpleDateFormat("EEEE, hh:mm a", Locale.getDefault())
            // A new formatter is created on each bind. The pattern gives only the weekday and
            // 12-hour time in the device locale, so entries a week apart look alike. Date reads
            // receivedAt as epoch milliseconds.
            dateView.text = formatter.format(Date(transaction.receivedAt))

            // Both markers are matched as case-sensitive substrings of offerName, and a null name
            // counts as neither.
            val isTopUp = transaction.offerName?.contains("(Topped Up)") == true
            val isFallback = transaction.offerName?.contains("(Fallback)") == true

            // Top-up and fallback successes share the upgraded colour, and a null or unlisted
            // status gets the unknown colour.
            val statusColorRes = when {
                transaction.status == "SUCCESS" && isTopUp -> AppColors.statusUpgraded
                transaction.status == "SUCCESS" && isFallback -> AppColors.statusUpgraded
                transaction.status == "SUCCESS" -> AppColors.statusSuccess
                transaction.status == "FAILED" -> AppColors.statusFailed
                transaction.status in listOf("PENDING", "PROCESSING", "RETRYING") -> AppColors.statusPending
                else -> AppColors.statusUnknown
            }

            val statusColor = ContextCompat.getColor(itemView.context, statusColorRes)
            statusBar.setBackgroundColor(statusColor)

            // Friendly status text
            val statusText = when {
                transaction.status == "SUCCESS" && isTopUp -> "Upgraded"
                transaction.status == "SUCCESS" && isFallback -> "Fallback"
                transaction.status == "SUCCESS" -> "Success"
                transaction.status == "FAILED" -> "Failed"
                transaction.status == "PENDING" -> "Pending"
                transaction.status == "PROCESSING" -> "Processing"
                // Past this branch, any other status is shown as its raw string and a null one as
                // "Unknown".
                transaction.status == "RETRYING" -> "Retrying"
                else -> transaction.status ?: "Unknown"
            }
            statusView.text = statusText

            // Styling: background + text
            when {
                // Badge styling differs from the bar: every status other than SUCCESS and FAILED,
                // including null and unknown ones, gets the pending badge and text colour.
                transaction.status == "SUCCESS" && isTopUp -> {
                    statusView.setBackgroundResource(AppDrawables.badgeUpgraded)
                    statusView.setTextColor(ContextCompat.getColor(itemView.context, AppColors.statusUpgraded))
                }
                transaction.status == "SUCCESS" && isFallback -> {
                    statusView.setBackgroundResource(AppDrawables.badgeUpgraded)
                    statusView.setTextColor(ContextCompat.getColor(itemView.context, AppColors.statusUpgraded))
                }
                transaction.status == "SUCCESS" -> {
                    statusView.setBackgroundResource(AppDrawables.badgeSuccess)
                    statusView.setTextColor(ContextCompat.getColor(itemView.context, AppColors.statusSuccess))
                }
                transaction.status == "FAILED" -> {
                    statusView.setBackgroundResource(AppDrawables.badgeFailed)
                    statusView.setTextColor(ContextCompat.getColor(itemView.context, AppColors.statusFailed))
                }
                else -> {
                    statusView.setBackgroundResource(AppDrawables.badgePending)
                    statusView.setTextColor(ContextCompat.getColor(itemView.context, AppColors.statusPending))
                }
            }

            // Error type display (if available)
            val errorType = transaction.errorType
            // The error line appears only for FAILED with a non-blank errorType; the else branch
            // hides it again on recycled rows.
            if (transaction.status == "FAILED" && !errorType.isNullOrBlank()) {
                errorView.visibility = View.VISIBLE
                errorView.text = formatErrorType(errorType)
            } else {
                errorView.visibility = View.GONE
            }

            // Upgrade label
            upgradeView.visibility = if (isTopUp) View.VISIBLE else View.GONE

            // Replaced on every bind, so the callback receives the transaction this holder
            // currently shows.
            itemView.setOnClickListener { onItemClick(transaction) }
        }

        private fun formatErrorType(errorType: String): String {
            // Matching is case-insensitive through uppercase. Other codes become sentence-like
            // text, so "SIM_NOT_READY" becomes "sim not ready" and then "Sim not ready".
            return when (errorType.uppercase(Locale.getDefault())) {
                "NETWORK_PROBLEM" -> "Network problem"
                "TIMEOUT" -> "Timed out"
                "STEP_TIMEOUT" -> "Timed out"
                "INSUFFICIENT_AIRTIME" -> "Low airtime"
                "INSUFFICIENT_BALANCE" -> "Low balance"
                else -> errorType.replace('_', ' ').lowercase(Locale.getDefault())
                    .replaceFirstChar { it.titlecase(Locale.getDefault()) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.itemTransaction, parent, false)
        return TransactionViewHolder(view, onItemClick)
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class TransactionDiffCallback : DiffUtil.ItemCallback<TransactionWithOffer>() {
        override fun areItemsTheSame(
            oldItem: TransactionWithOffer,
            newItem: TransactionWithOffer
        ): Boolean = oldItem.id == newItem.id

        /**
         * Equality decides rebinds, so a status or error change on the same id redraws the row.
         */
        override fun areContentsTheSame(
            oldItem: TransactionWithOffer,
            newItem: TransactionWithOffer
        ): Boolean = oldItem == newItem
    }
}
