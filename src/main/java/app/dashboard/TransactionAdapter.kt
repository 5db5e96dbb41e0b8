/*
 * Shows transaction rows in a RecyclerView and lets the user multi-select them, with new lists
 * diffed by id and then by equality. The adapter owns a selection-mode flag and a set of selected
 * ids, and each bind reads both. The view holder's click listeners call back into the adapter. A
 * long press outside selection mode turns selection on, selects that row and fires
 * onItemLongClick; while selection is on, a tap toggles the row instead of calling onItemClick.
 * Each bind derives the display name, amount, relative timestamp, accent colour, status label,
 * badge and optional reason line from the row's status, error type and offer name strings.
 */
package app.dashboard

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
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
import app.res.LayoutIds
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import com.quabevel.bingwanext.databinding.ItemTransactionEnhancedBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onItemLongClick and onSelectionChanged may be null, in which case those events are simply not
 * reported.
 */
class TransactionAdapter(
    private val onItemClick: (TransactionWithOffer) -> Unit,
    private val onItemLongClick: ((TransactionWithOffer) -> Unit)?,
    private val onSelectionChanged: ((Int) -> Unit)?
) : ListAdapter<TransactionWithOffer, TransactionAdapter.TransactionViewHolder>(diffCallback) {

    /**
     * Read by every bind and at click time, so changing it needs a full rebind to update
     * backgrounds.
     */
    private var selectionMode = false
    /**
     * Selection is keyed by transaction id rather than position, so a row keeps its selection when
     * a new list shifts it.
     */
    private val selectedIds = mutableSetOf<Long>()

    fun isSelectionMode() = selectionMode

    /**
     * Leaves the selected set untouched and does not report a count; a full refresh is needed
     * because every row's background depends on the flag.
     */
    fun enableSelectionMode() {
        selectionMode = true
        notifyDataSetChanged()
    }

    /**
     * Turns selection mode off as well as emptying the set, and reports a count of 0.
     */
    fun clearSelection() {
        selectionMode = false
        selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChanged?.invoke(0)
    }

    fun getSelectedCount(): Int = selectedIds.size

    /**
     * Returns items in currentList order and only for ids still present in the current list.
     */
    fun getSelectedTransactions(): List<TransactionWithOffer> =
        currentList.filter { selectedIds.contains(it.id) }

    /**
     * Clears first so ids of rows no longer listed are dropped; with 12 rows listed, 12 is
     * reported.
     */
    fun selectAll() {
        selectionMode = true
        selectedIds.clear()
        currentList.forEach { selectedIds.add(it.id) }
        notifyDataSetChanged()
        onSelectionChanged?.invoke(selectedIds.size)
    }

    /**
     * Rebinds only the given position and does not switch selection mode on or off, so the
     * long-press path enables the mode before calling this.
     */
    fun toggleSelection(id: Long, position: Int) {
        if (selectedIds.contains(id)) selectedIds.remove(id) else selectedIds.add(id)
        notifyItemChanged(position)
        onSelectionChanged?.invoke(selectedIds.size)
    }

    /**
     * The binding is not attached to the parent because RecyclerView adds the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionViewHolder {
        val binding = ItemTransactionEnhancedBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return TransactionViewHolder(binding, onItemClick, onItemLongClick, this)
    }

    /**
     * Selection state is passed in from the adapter, since the holder keeps none between binds.
     */
    override fun onBindViewHolder(holder: TransactionViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, selectedIds.contains(item.id), selectionMode)
    }

    /**
     * Keeps a reference to the adapter so its listeners read the live selection mode when clicked,
     * not the value at bind time.
     */
    class TransactionViewHolder(
        private val binding: ItemTransactionEnhancedBinding,
        private val onItemClick: (TransactionWithOffer) -> Unit,
        private val onItemLongClick: ((TransactionWithOffer) -> Unit)?,
        private val adapter: TransactionAdapter
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Sets every view property on each call, including visibility in both directions, because
         * holders are reused for other rows.
         */
        fun bind(item: TransactionWithOffer, isSelected: Boolean, selectionMode: Boolean) {
            val context = binding.root.context

            // Card background — highlight selected cards
            if (selectionMode && isSelected) {
                binding.root.setCardBackgroundColor(
                    ContextCompat.getColor(context, AppColors.SELECTED_CARD)
                )
            } else {
                // Unselected cards get the colour resolved from the theme attribute, which also
                // resets a recycled card that was highlighted.
                val bgTv = TypedValue()
                context.theme.resolveAttribute(LayoutIds.CARD_BACKGROUND, bgTv, true)
                binding.root.setCardBackgroundColor(bgTv.data)
            }

            // A missing number becomes "Unknown", and that string is also passed to the contact
            // lookup.
            val rawPhone = item.msisdn ?: "Unknown"
            val contactName = ContactNameResolver.resolveContactName(context, rawPhone)
            val serverName = item.customerName?.takeIf { it.isNotBlank() }
            // Name priority is a non-blank server name, then a contact name that differs from the
            // raw number, then the normalised number, e.g. "254712345678" with no contact shows
            // "0712345678".
            binding.amountText.text = serverName ?: if (contactName != rawPhone) contactName else normalizePhone(rawPhone)
            binding.phoneText.text = rawPhone
            binding.codeText.text = item.offerName ?: item.receipt ?: "No offer"
            // The amount is written into dateText, while the name went into amountText above; a
            // null amount shows as zero.
            binding.dateText.text = formatAmount(item.amountCents ?: 0L)

            binding.textShopTag.visibility = if (item.isShopOrder()) View.VISIBLE else View.GONE

            // mpesaTimestamp is preferred, and receivedAt is used only when it is null.
            showTimestamp(binding.textTimestamp, item.mpesaTimestamp ?: item.receivedAt)

            // These flags can overlap with plain status checks, so branch order below decides the
            // result, e.g. FAILED with UNMATCHED_OFFER takes the Unmatched branches instead of
            // Failed.
            val isUnmatched = item.status == "FAILED" && item.errorType == "UNMATCHED_OFFER"
            val isToppedUp = item.status == "AWAITING_TOPUP"
            val isMaskedPending = item.status == "PENDING_RESOLUTION"
            val isUpgraded = item.offerName?.contains("(Topped Up)") == true
            val isFallback = item.offerName?.contains("(Fallback)") == true
            val isBusinessPayment = item.status == "BUSINESS_PAYMENT"
            val isPayoutReceived = item.status == "PAYOUT_RECEIVED"
            val isShopQueued = item.status == "SHOP_QUEUED"

            // The first true branch wins, e.g. SUCCESS with "(Topped Up)" in the offer name gets
            // the upgraded colour; RESCHEDULED falls through to the default colour.
            val accentColorRes = when {
                isBusinessPayment              -> AppColors.PENDING
                isPayoutReceived               -> AppColors.WARNING
                isShopQueued                   -> AppColors.NEUTRAL
                isMaskedPending                -> AppColors.PENDING
                isToppedUp                     -> AppColors.WARNING
                isUnmatched                    -> AppColors.PENDING
                item.status == "SUCCESS" && isUpgraded -> AppColors.UPGRADED
                item.status == "SUCCESS" && isFallback -> AppColors.UPGRADED
                item.status == "SUCCESS"       -> AppColors.SUCCESS
                item.status == "FAILED"        -> AppColors.ERROR
                item.status in listOf("PENDING", "PROCESSING", "RETRYING", "UPLOADED") -> AppColors.NEUTRAL
                else                           -> AppColors.DEFAULT
            }
            binding.divider.setBackgroundColor(ContextCompat.getColor(context, accentColorRes))

            // An unrecognised status is shown as its raw string, or "Unknown" when null.
            val label = when {
                isBusinessPayment -> "Business payment — not auto-processed"
                isPayoutReceived  -> "Online shop payout"
                isShopQueued      -> "Queued to worker"
                isMaskedPending   -> "Masked Number"
                isUnmatched       -> "Unmatched"
                item.status == "SUCCESS" && isUpgraded -> "Upgraded"
                item.status == "SUCCESS" && isFallback -> "Fallback"
                item.status == "SUCCESS"  -> "Success"
                item.status == "FAILED"   -> "Failed"
                item.status in listOf("PENDING", "UPLOADED") -> "Pending"
                item.status == "PROCESSING"        -> "Processing"
                item.status == "RETRYING"          -> "Retrying"
                item.status == "RESCHEDULED"       -> "Rescheduled"
                item.status == "AWAITING_TOPUP" -> "Awaiting Top-up"
                else                               -> item.status ?: "Unknown"
            }
            binding.feeText.text = label

            // Sets the badge background and text colour together so no branch can leave one of
            // them stale.
            fun applyBadge(drawableRes: Int, colorRes: Int) {
                binding.feeText.setBackgroundResource(drawableRes)
                binding.feeText.setTextColor(ContextCompat.getColor(context, colorRes))
            }

            // Business payments and masked numbers share the neutral badge, while payouts and
            // awaiting top-up share the rescheduled badge in the warning colour.
            if (isBusinessPayment || isMaskedPending) {
                applyBadge(AppDrawables.BADGE_NEUTRAL, AppColors.ON_BADGE)
            } else if (isPayoutReceived || isToppedUp) {
                applyBadge(AppDrawables.BADGE_RESCHEDULED, AppColors.WARNING)
            } else when {
                isUnmatched                    -> applyBadge(AppDrawables.BADGE_NEUTRAL,     AppColors.ON_BADGE)
                item.status == "SUCCESS" && isUpgraded -> applyBadge(AppDrawables.BADGE_UPGRADED, AppColors.UPGRADED)
                item.status == "SUCCESS" && isFallback -> applyBadge(AppDrawables.BADGE_UPGRADED, AppColors.UPGRADED)
                item.status == "SUCCESS"       -> applyBadge(AppDrawables.BADGE_SUCCESS,      AppColors.SUCCESS)
                item.status == "FAILED"        -> applyBadge(AppDrawables.BADGE_FAILED,       AppColors.ERROR)
                item.status == "RESCHEDULED"   -> applyBadge(AppDrawables.BADGE_RESCHEDULED,  AppColors.WARNING)
                else                           -> applyBadge(AppDrawables.BADGE_NEUTRAL,      AppColors.NEUTRAL)
            }

            // Masked and awaiting-top-up rows take priority; a failed row shows its mapped error
            // only when errorType is non-blank, and all other rows hide the line.
            if (isMaskedPending) {
                binding.textErrorReason.visibility = View.VISIBLE
                binding.textErrorReason.text = "Tap to enter full phone number"
                binding.textErrorReason.setTextColor(ContextCompat.getColor(context, AppColors.ON_BADGE))
            } else if (isToppedUp) {
                binding.textErrorReason.visibility = View.VISIBLE
                binding.textErrorReason.text = "Waiting for customer top-up"
                binding.textErrorReason.setTextColor(ContextCompat.getColor(context, AppColors.WARNING))
            } else if (item.status == "FAILED" && !item.errorType.isNullOrBlank()) {
                binding.textErrorReason.visibility = View.VISIBLE
                binding.textErrorReason.text = formatErrorReason(item.errorType ?: "")
                binding.textErrorReason.setTextColor(ContextCompat.getColor(context, AppColors.ERROR))
            } else {
                binding.textErrorReason.visibility = View.GONE
            }
            // Shown for any status whose offer name carries the marker, independent of the label
            // chosen above.
            binding.textToppedUp.visibility = if (item.offerName?.contains("(Topped Up)") == true) View.VISIBLE else View.GONE

            // Reinstalled on every bind so the lambda captures this row's current item.
            binding.root.setOnClickListener {
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(item.id, bindingAdapterPosition)
                } else {
                    onItemClick.invoke(item)
                }
            }
            // Acts only outside selection mode; returning true in both cases consumes the press so
            // no tap follows it.
            binding.root.setOnLongClickListener {
                if (!adapter.isSelectionMode()) {
                    adapter.enableSelectionMode()
                    adapter.toggleSelection(item.id, bindingAdapterPosition)
                    onItemLongClick?.invoke(item)
                }
                true
            }
        }

        /**
         * Created once per holder using the locale at creation time; a full date looks like
         * "Monday, 03:05 PM".
         */
        private val dateTimeFormat = SimpleDateFormat("EEEE, hh:mm a", Locale.getDefault())
        private val timeFormat     = SimpleDateFormat("hh:mm a", Locale.getDefault())

        /**
         * Ages use truncating integer division, e.g. 90 minutes gives 5400 s, 90 min and 1 h, so
         * the text reads "1 hr ago - 03:05 PM"; a future timestamp gives a negative age and shows
         * "Just now".
         */
        private fun showTimestamp(view: TextView, ts: Long) {
            val diffSecs = (System.currentTimeMillis() - ts) / 1000
            val inMinutes = diffSecs / 60
            val inHours = inMinutes / 60

            // From 24 hours on, only the weekday and time are shown as plain text with the accent
            // colour set directly.
            if (inHours >= 24) {
                view.text = dateTimeFormat.format(Date(ts))
                view.setTextColor(ContextCompat.getColor(view.context, AppColors.ACCENT))
                view.setTypeface(view.typeface, Typeface.NORMAL)
                return
            }

            val relative = when {
                diffSecs < 60 -> "Just now"
                inMinutes < 60 -> "$inMinutes min ago"
                inHours == 1L -> "1 hr ago"
                else -> "$inHours hrs ago"
            }

            val time = timeFormat.format(Date(ts))
            val full = "$relative - $time"
            val spanned = SpannableString(full)

            // The split point puts the " - " separator in the muted, smaller time part.
            val relEnd = relative.length

            val ctx = view.context
            // Entries under five minutes old get the error colour in their relative part.
            val relColor = when {
                inMinutes < 5 -> ContextCompat.getColor(ctx, AppColors.ERROR)
                else -> ContextCompat.getColor(ctx, AppColors.ACCENT)
            }
            spanned.setSpan(
                ForegroundColorSpan(relColor),
                0, relEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanned.setSpan(
                StyleSpan(Typeface.BOLD),
                0, relEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val timeColor = ContextCompat.getColor(ctx, AppColors.MUTED)
            spanned.setSpan(
                ForegroundColorSpan(timeColor),
                relEnd, full.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanned.setSpan(
                StyleSpan(Typeface.NORMAL),
                relEnd, full.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The time part, including the separator, is drawn at 85% of the normal size.
            spanned.setSpan(
                RelativeSizeSpan(0.85f),
                relEnd, full.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            view.text = spanned
        }

        /**
         * Only numbers of 12 or more characters starting with "254" get that prefix replaced by
         * "0"; anything else is returned as is.
         */
        private fun normalizePhone(phone: String): String {
            if (phone.startsWith("254") && phone.length >= 12) return "0" + phone.substring(3)
            return phone
        }

        /**
         * Matching on the upper-cased code makes the lookup case-insensitive; unknown codes are
         * turned into words, e.g. "SIM_NOT_READY" becomes "Sim not ready".
         */
        private fun formatErrorReason(errorType: String) = when (errorType.uppercase(Locale.getDefault())) {
            "UNMATCHED_OFFER"     -> "No matching offer"
            "INSUFFICIENT_BALANCE" -> "Low balance"
            "NETWORK_PROBLEM"     -> "Network problem"
            "INSUFFICIENT_AIRTIME" -> "Low airtime"
            "ALREADY_RECOMMENDED" -> "Already purchased"
            "STEP_TIMEOUT", "EXECUTION_ERROR", "TIMEOUT" -> "Timed out"
            else                  -> errorType.replace('_', ' ').lowercase(Locale.getDefault())
                .replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }

        /**
         * Cents are divided by 100 and rounded to whole units with locale grouping, e.g. 123456
         * shows "Ksh 1,235" in an English locale.
         */
        private fun formatAmount(cents: Long): String =
            "Ksh ${String.format(Locale.getDefault(), "%,.0f", cents / 100.0)}"
    }

    companion object {
        /**
         * Rows are matched by id, then compared with equals to decide whether a matched row needs
         * rebinding.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<TransactionWithOffer>() {
            override fun areItemsTheSame(oldItem: TransactionWithOffer, newItem: TransactionWithOffer): Boolean =
                oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: TransactionWithOffer, newItem: TransactionWithOffer): Boolean =
                oldItem == newItem
        }
    }
}
