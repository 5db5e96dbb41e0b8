/*
 * Renders a home-screen list of transaction rows, diffing each new list first by id and then by
 * full equality so only changed rows rebind. Each holder turns one TransactionWithOffer into a
 * display name, an optional receipt note, an amount, a relative or absolute timestamp, a
 * status-coloured divider, a badge and an optional error reason. The status flags are computed
 * once per bind and then read by two when chains and one if chain, and each chain has its own
 * order of checks, which decides the label and colour. A row click passes the transaction id back
 * to the caller, except for manual sales when the adapter is in locked mode.
 */
package app.dashboard

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.chat.ContactNameResolver
import app.chat.isShopOrder
import app.res.AppColors
import app.res.AppDrawables
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import com.quabevel.bingwanext.databinding.ItemTransactionHomeBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * lockedMode is a val handed to every holder when it is created, so showing rows in a different
 * mode needs a new adapter instance.
 */
class HomeTransactionAdapter( private val onItemClick: (Long) -> Unit,private val lockedMode: Boolean = false): ListAdapter<TransactionWithOffer, HomeTransactionAdapter.TransactionViewHolder>(diffCallback) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val binding = ItemTransactionHomeBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return TransactionViewHolder(binding, onItemClick,lockedMode)
    }

    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        // getItem reads from the list last given to submitList, after DiffUtil has applied it.
        holder.bind(getItem(position))
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<TransactionWithOffer>() {
            override fun areItemsTheSame(oldItem: TransactionWithOffer, newItem: TransactionWithOffer): Boolean =
                oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: TransactionWithOffer, newItem: TransactionWithOffer): Boolean =
                oldItem == newItem
        }
    }

    class TransactionViewHolder(
        private val binding: ItemTransactionHomeBinding,
        private val onItemClick: (Long) -> Unit,
        private val lockedMode: Boolean
    ): RecyclerView.ViewHolder(binding.root) {

        /**
         * SimpleDateFormat keeps mutable state, and each holder owns its own pair; the default
         * locale is read when the holder is built, so later locale changes only reach newly
         * created holders.
         */
        private val fullDateFormat = SimpleDateFormat("EEE, dd MMM yyyy · hh:mm a", Locale.getDefault())
        private val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

        private fun showTimestamp(view: TextView, timeMillis: Long) {
            val now = System.currentTimeMillis()
            // A timeMillis in the future gives a negative difference, which lands in the "Just
            // now" case because diffSecs is below 60.
            val diffMillis = now - timeMillis
            val diffSecs = diffMillis / 1000
            val minutes = diffSecs / 60
            val hours = minutes / 60

            // Time Guard (if older than 24h, show Full Date)
            if (hours >= 24) {
                // For example, 90,000,000 ms ago is 25 hours, so the view gets the plain full date
                // in the primary colour with no spans.
                view.text = fullDateFormat.format(Date(timeMillis))
                view.setTextColor(ContextCompat.getColor(view.context, AppColors.timestampPrimary))
                view.setTypeface(view.typeface, Typeface.NORMAL)
                return
            }


            // Relative Time Formatter (if < 24h)
            // Identifiable formats: "Just now", "X min ago", "1 hr ago", "X hrs ago"
            val relativeTime = when {
                // Integer division truncates: 119 minutes gives hours 1 and "1 hr ago", while 121
                // minutes gives "2 hrs ago".
                diffSecs < 60 -> "Just now"
                minutes < 60 -> "$minutes min ago"
                hours == 1L -> "1 hr ago"
                else -> "$hours hrs ago"
            }

            val formattedTime = timeFormat.format(Date(timeMillis))
            // For example "5 min ago - 02:30 PM", where relativeEnd is 9 and the styled head
            // covers only "5 min ago".
            val fullText = "$relativeTime - $formattedTime"

            // Generating the Spans
            val spannable = SpannableString(fullText)

            // Style for Relative Time: Bold and accent color
            val relativeEnd = relativeTime.length
            // Spans are half-open ranges, so the bold accent span covers characters 0 to
            // relativeEnd - 1.
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(view.context, AppColors.timestampPrimary)),
                0, relativeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0, relativeEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Style for Standard Time: Muted color, small, not bold
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(view.context, AppColors.timestampMuted)),
                relativeEnd, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                StyleSpan(Typeface.NORMAL),
                relativeEnd, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The muted range starts at relativeEnd, so the " - " separator is also muted and
            // shrunk to 85% along with the clock time.
            spannable.setSpan(
                RelativeSizeSpan(0.85f),
                relativeEnd, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            view.text = spannable
        }

        private fun formatAmount(cents: Long): String {
            // Cents are divided as a double, so 150050 becomes "Ksh 1,500.50"; the grouping and
            // decimal marks follow the default locale.
            return "Ksh " + String.format(Locale.getDefault(), "%,.2f", cents / 100.0)
        }

        private fun humanizeError(errorType: String): String {
            // Known codes match in any letter case; any other code becomes sentence case, so
            // "UNMATCHED_OFFER" shows as "Unmatched offer".
            return when (errorType.uppercase(Locale.getDefault())) {
                "INSUFFICIENT_AIRTIME" -> "Low airtime"
                "STEP_TIMEOUT", "EXECUTION_ERROR", "TIMEOUT" -> "Timed out"
                "NETWORK_PROBLEM" -> "Network problem"
                "INSUFFICIENT_BALANCE" -> "Low balance"
                else -> errorType.replace('_', ' ').lowercase(Locale.getDefault()).replaceFirstChar {
                    it.titlecase(Locale.getDefault())
                }
            }
        }

        private fun formatMsisdn(msisdn: String): String {
            // Only strings of at least 12 characters starting with 254 are grouped 3-3-3-rest, so
            // "254123456789" becomes "254 123 456 789"; all others are returned as given.
            return if (msisdn.length >= 12 && msisdn.startsWith("254")) {
                "${msisdn.substring(0, 3)} ${msisdn.substring(3, 6)} ${msisdn.substring(6, 9)} ${msisdn.substring(9)}"
            } else msisdn
        }

        fun bind(transaction: TransactionWithOffer) {
            // A manual sale is recognised only by this exact customerName value, which then drives
            // both the receipt note and the locked click rule.
            val isManualSale = transaction.customerName == "Subscription Payment"
            // A null msisdn becomes "Unknown", and that text is also what the resolver and the
            // phone view receive.
            val phone = transaction.msisdn ?: "Unknown"

            // Prefer the stored customer name, then a contact match, then the formatted number
            val receipt = transaction.receipt
            val resolved = ContactNameResolver.resolveContactName(binding.root.context, phone)
            // Order of choice: a non-blank stored name, then a resolver result that differs from
            // the phone string, then the grouped number; the resolver is called on every bind even
            // when a stored name wins.
            val displayName = transaction.customerName?.takeIf { it.isNotBlank() } ?: if (resolved != phone) resolved else formatMsisdn(phone)

            // The layout ids are reused for other content: amountText holds the name, dateText the
            // amount and feeText the status badge.
            binding.amountText.text = displayName

            // If manual sale and receipt exists, show receipt in noteText
            if (isManualSale && !receipt.isNullOrBlank()) {
                binding.noteText.visibility = View.VISIBLE
                // A receipt longer than 16 characters keeps its first 8 and last 4, so a
                // 20-character receipt shows as 15 characters.
                val shortReceipt = if (receipt.length > 16) receipt.take(8) + "..." + receipt.takeLast(4) else receipt
                binding.noteText.text = "Receipt: $shortReceipt"
            } else {
                // Holders are recycled, so hiding the note here stops a previous row's receipt
                // from appearing on this one.
                binding.noteText.visibility = View.GONE
            }
            binding.phoneText.text = phone
            // This shows the offer name if present, otherwise the receipt, otherwise "No offer".
            binding.codeText.text = transaction.offerName ?: transaction.receipt ?: "No offer"
            binding.dateText.text = formatAmount(transaction.amountCents ?: 0L)
            val isShopSale = transaction.isShopOrder()
            binding.textShopTag.visibility = if (isShopSale) View.VISIBLE else View.GONE
            // The M-Pesa time is preferred, and receivedAt is the fallback when it is null.
            showTimestamp(binding.textTimestamp, transaction.mpesaTimestamp ?: transaction.receivedAt)

            // 🎨 STATUS BAR & BADGES
            val context = binding.root.context
            // isMasked marks a failure caused by an unmatched offer, while isPendingSms is a
            // separate status; both use the attention colour.
            val isMasked = transaction.status == "FAILED" && transaction.errorType == "UNMATCHED_OFFER"
            val isAwaitingTopUp = transaction.status == "AWAITING_TOPUP"
            val isPendingSms = transaction.status == "PENDING_RESOLUTION"
            val isCapped = transaction.offerName?.contains("(Topped Up)") == true
            val isFallback = transaction.offerName?.contains("(Fallback)") == true

            // The first match wins, so PENDING_RESOLUTION, AWAITING_TOPUP and masked failures
            // override the later status checks. A SUCCESS offer that contains both markers counts
            // as upgraded, and statuses such as RETRYING, UPLOADED or SHOP_QUEUED fall through to
            // neutral.
            val statusColor = when {
                isPendingSms -> AppColors.statusAttention
                isAwaitingTopUp -> AppColors.statusTopUp
                isMasked -> AppColors.statusAttention
                transaction.status == "SUCCESS" && isCapped -> AppColors.statusUpgraded
                transaction.status == "SUCCESS" && isFallback -> AppColors.statusUpgraded
                transaction.status == "SUCCESS" -> AppColors.statusSuccess
                transaction.status in listOf("FAILED", "CANCELLED") -> AppColors.statusFailed
                transaction.status in listOf("PENDING", "PROCESSING", "AWAITING_SMS") -> AppColors.statusPending
                else -> AppColors.statusNeutral
            }
            binding.divider.setBackgroundColor(ContextCompat.getColor(context, statusColor))

            // This chain is ordered differently from the colour chain, so BUSINESS_PAYMENT,
            // PAYOUT_RECEIVED and SHOP_QUEUED get their own labels first. PENDING_RESOLUTION
            // matches no earlier case and so reaches "Masked Number". An unlisted status such as
            // "REFUNDED" becomes "Refunded", and a null status becomes "Unknown".
            binding.feeText.text = when {
                transaction.status == "BUSINESS_PAYMENT" -> "Business payment — not auto-processed"
                transaction.status == "PAYOUT_RECEIVED" -> "Online shop payout"
                transaction.status == "SHOP_QUEUED" -> "Queued to worker"
                isMasked -> "Unmatched"
                transaction.status == "SUCCESS" && isCapped -> "Upgraded"
                transaction.status == "SUCCESS" && isFallback -> "Fallback"
                transaction.status == "SUCCESS" -> "Success"
                transaction.status == "FAILED" -> "Failed"
                transaction.status == "CANCELLED" -> "Cancelled"
                transaction.status in listOf("PENDING", "UPLOADED") -> "Pending"
                transaction.status == "AWAITING_SMS" -> "Awaiting SMS"
                transaction.status == "PROCESSING" -> "Processing"
                transaction.status == "RETRYING" -> "Retrying"
                transaction.status == "AWAITING_TOPUP" -> "Awaiting Top-up"
                isPendingSms -> "Masked Number"
                else -> transaction.status?.lowercase()?.replaceFirstChar { it.uppercase() } ?: "Unknown"
            }
            
            // The badge follows the colour chain's order for its listed cases. Every other status,
            // including RETRYING and BUSINESS_PAYMENT, gets the attention background with pending
            // text colour.
            if (isPendingSms) {
                binding.feeText.setBackgroundResource(AppDrawables.badgeAttention)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusAttentionText))
            } else if (isAwaitingTopUp) {
                binding.feeText.setBackgroundResource(AppDrawables.badgeTopUp)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusTopUp))
            } else if (isMasked) {
                binding.feeText.setBackgroundResource(AppDrawables.badgeAttention)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusAttentionText))
            } else if (transaction.status == "SUCCESS" && isCapped) {
                binding.feeText.setBackgroundResource(AppDrawables.badgeUpgraded)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusUpgraded))
            } else if (transaction.status == "SUCCESS" && isFallback) {
                binding.feeText.setBackgroundResource(AppDrawables.badgeUpgraded)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusUpgraded))
            } else if (transaction.status == "SUCCESS") {
                binding.feeText.setBackgroundResource(AppDrawables.badgeSuccess)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusSuccess))
            } else if (transaction.status in listOf("FAILED", "CANCELLED")) {
                binding.feeText.setBackgroundResource(AppDrawables.badgeFailed)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusFailed))
            } else {
                binding.feeText.setBackgroundResource(AppDrawables.badgeAttention)
                binding.feeText.setTextColor(ContextCompat.getColor(context, AppColors.statusPending))
            }

            // 🧾 ERROR CONTEXT
            if (transaction.status == "FAILED" && !transaction.errorType.isNullOrBlank()) {
                // Only FAILED rows show a reason, so a masked failure also shows "Unmatched offer"
                // under its "Unmatched" badge.
                binding.textErrorReason.visibility = View.VISIBLE
                // The non-null assertion holds because the condition above already excludes a null
                // errorType.
                binding.textErrorReason.text = humanizeError(transaction.errorType!!)
            } else binding.textErrorReason.visibility = View.GONE

            // 🔥 CLICK LOGIC
            if (isManualSale && lockedMode) {
                // The listener must be cleared and clickability turned off here, because a
                // recycled holder may still carry the listener from an earlier clickable row.
                binding.root.setOnClickListener(null)
                binding.root.isClickable = false
            } else {
                binding.root.isClickable = true
                binding.root.setOnClickListener {
                    // The lambda captures the transaction from this bind, so a rebind replaces it
                    // with a listener for the new row's id.
                    onItemClick(transaction.id)
                }
            }
        }
    }

}
