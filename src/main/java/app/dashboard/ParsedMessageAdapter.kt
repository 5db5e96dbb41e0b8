/*
 * Lists ParsedMessageEntity records with customer, amount, retry attempt, countdown and error,
 * plus retry and cancel buttons. The caller supplies three callbacks: the two button handlers and
 * getCountdownText, which is asked for fresh text on each bind. Because the nested diff callback
 * never reports equal contents, every item kept across a list submission is rebound, so the
 * countdown text is recomputed whenever a new list is submitted.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.google.android.material.button.MaterialButton
import app.res.LayoutIds
import app.res.ResourceIds
import java.util.Locale

class ParsedMessageAdapter(
    private val onRetryClick: (ParsedMessageEntity) -> Unit,
    private val onCancelClick: (ParsedMessageEntity) -> Unit,
    private val getCountdownText: (ParsedMessageEntity) -> String
) : ListAdapter<ParsedMessageEntity, ParsedMessageAdapter.ParsedMessageViewHolder>(ParsedMessageDiffCallback()) {

    inner class ParsedMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val customerNameView: TextView = itemView.findViewById(ResourceIds.customerName)
        private val msisdnView: TextView = itemView.findViewById(ResourceIds.msisdn)
        private val amountView: TextView = itemView.findViewById(ResourceIds.amount)
        private val receiptView: TextView = itemView.findViewById(ResourceIds.receipt)
        /**
         * This view shows the "Transaction <id>" label even though it is looked up with the
         * offerName resource id.
         */
        private val transactionIdView: TextView = itemView.findViewById(ResourceIds.offerName)
        private val retryCountView: TextView = itemView.findViewById(ResourceIds.retryCount)
        private val countdownView: TextView = itemView.findViewById(ResourceIds.countdown)
        private val errorView: TextView = itemView.findViewById(ResourceIds.errorMessage)
        private val retryButton: MaterialButton = itemView.findViewById(ResourceIds.retryButton)
        private val cancelButton: MaterialButton = itemView.findViewById(ResourceIds.cancelButton)

        fun bind(transaction: ParsedMessageEntity) {
            customerNameView.text = transaction.customerName ?: "Unknown"
            msisdnView.text = transaction.msisdn ?: ""
            // A null amountCents shows as zero; for example 12345 cents becomes 123.45 and shows
            // as "Ksh 123.45". Locale.US keeps a dot decimal separator whatever the device locale.
            amountView.text = "Ksh ${"%.2f".format(Locale.US, (transaction.amountCents ?: 0) / 100.0)}"
            receiptView.text = transaction.receipt ?: ""
            transactionIdView.text = "Transaction ${transaction.id}"
            // The denominator 3 is fixed text; retryCount is printed as stored and is not capped.
            retryCountView.text = "Attempt ${transaction.retryCount}/3"

            // Set countdown text
            countdownView.text = getCountdownText(transaction)

            // Show specific error details
            val errorText = transaction.errorMessage ?: transaction.errorType ?: "Unknown error"
            // errorMessage is preferred, then errorType, then the fixed "Unknown error".
            errorView.text = "Error: $errorText"

            // Both listeners are reset on each bind so a recycled holder acts on the entity it now
            // shows.
            retryButton.setOnClickListener {
               onRetryClick(transaction)
            }

            cancelButton.setOnClickListener {
               onCancelClick(transaction)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParsedMessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LayoutIds.itemParsedMessage, parent, false)
        return ParsedMessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ParsedMessageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ParsedMessageDiffCallback : DiffUtil.ItemCallback<ParsedMessageEntity>() {
        override fun areItemsTheSame(oldItem: ParsedMessageEntity, newItem: ParsedMessageEntity): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ParsedMessageEntity, newItem: ParsedMessageEntity): Boolean {
            // Always false, so DiffUtil treats every retained item as changed and rebinds it. This
            // refreshes the countdown text on each submission but rebinds every row.
            return false
        }
    }
}
