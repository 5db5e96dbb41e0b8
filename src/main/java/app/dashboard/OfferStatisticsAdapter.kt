/*
 * Fills a RecyclerView with per-offer statistics. ListAdapter diffs each submitted list using
 * DIFF_CALLBACK, and onCreateViewHolder inflates a row binding. onBindViewHolder hands the item at
 * that position to the holder's bind, which writes the fields into the row and turns the last-used
 * timestamp into a relative label.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.data.local.entity.OfferStatistics
import com.quabevel.bingwanext.databinding.ItemOfferStatisticBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class OfferStatisticsAdapter : ListAdapter<OfferStatistics, OfferStatisticsAdapter.OfferStatisticViewHolder>(DIFF_CALLBACK) {

    companion object {
        /**
         * Rows are matched by offerId, so an updated offer keeps its row and is rebound only when
         * equals reports a change.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<OfferStatistics>() {
            override fun areItemsTheSame(oldItem: OfferStatistics, newItem: OfferStatistics): Boolean {
                return oldItem.offerId == newItem.offerId
            }

            override fun areContentsTheSame(oldItem: OfferStatistics, newItem: OfferStatistics): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OfferStatisticViewHolder {
        // attachToParent is false because RecyclerView attaches the row itself.
        val binding = ItemOfferStatisticBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return OfferStatisticViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OfferStatisticViewHolder, position: Int) {
        val statistic = getItem(position)
        holder.bind(statistic)
    }

    class OfferStatisticViewHolder(private val binding: ItemOfferStatisticBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(stats: OfferStatistics) {
            binding.apply {
                // View ids do not match what they show: rank goes to dateText, offer name to
                // countText, and the transaction counts to codeText, timeText and valueText.
                dateText.text = stats.rank.toString()
                countText.text = stats.offerName
                // priceCents is divided by 100 to show shillings.
                subtitleText.text = "${stats.category} • Ksh ${stats.priceCents / 100}"
                priceText.text = stats.successRateString
                codeText.text = stats.totalTransactions.toString()
                timeText.text = stats.successfulTransactions.toString()
                valueText.text = stats.failedTransactions.toString()
                statusText.text = stats.totalRevenueString
                titleText.text = "⏱️ Avg: ${stats.averageProcessingTimeString}"

                // Display last used info if available
                if (stats.lastUsedAt != null) {
                    amountText.text = "Last used: ${formatTimeAgo(stats.lastUsedAt)}"
                } else {
                    amountText.text = "Never used"
                }
            }
        }

        /**
         * Compares timestamp with the device clock; TimeUnit conversions truncate, so a 90-minute
         * gap (5,400,000 ms) reads "1 hours ago". A future timestamp gives a negative diff and
         * "Just now", and from seven days on only month and day are shown.
         */
        private fun formatTimeAgo(timestamp: Long): String {
            val now = System.currentTimeMillis()
            val diff = now - timestamp

            return when {
                diff < TimeUnit.MINUTES.toMillis(1) -> "Just now"
                diff < TimeUnit.HOURS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toMinutes(diff)} min ago"
                diff < TimeUnit.DAYS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toHours(diff)} hours ago"
                diff < TimeUnit.DAYS.toMillis(7) -> "${TimeUnit.MILLISECONDS.toDays(diff)} days ago"
                else -> SimpleDateFormat("MMM dd", Locale.getDefault()).format(Date(timestamp))
            }
        }
    }
}
