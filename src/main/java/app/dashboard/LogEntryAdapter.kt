/*
 * Shows LogEntry items in a RecyclerView list. Submitted lists are diffed with
 * LogEntryDiffCallback, each row is inflated through ItemLogEntryBinding, and the view holder's
 * bind fills it. Level text colour and category badge background are picked by exact string
 * matches, and unmatched values fall back to black and the lifecycle badge. The click callback
 * given to the adapter is passed to every holder and fires with that row's entry.
 */
package app.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quabevel.bingwanext.databinding.ItemLogEntryBinding
import app.res.AppColors
import app.res.AppDrawables

/**
 * Adapter that shows log entries
 */
class LogEntryAdapter(
    private val onLogEntryClick: (LogEntry) -> Unit
) : ListAdapter<LogEntry, LogEntryAdapter.LogEntryViewHolder>(LogEntryDiffCallback()) {

    class LogEntryViewHolder(
        private val binding: ItemLogEntryBinding,
        private val onLogEntryClick: (LogEntry) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Runs on every rebind, so each view property (including icon visibility and the click
         * listener) is set on every call and a recycled row keeps nothing from its previous entry.
         */
        fun bind(logEntry: LogEntry) {
            with(binding) {
                // Set text values
                fifthText.text = logEntry.timestamp
                // The level is shown verbatim, but only its exact upper-case form picks a colour
                // below, so "error" in lower case is drawn black.
                secondText.text = logEntry.level
                fourthText.text = logEntry.tag
                thirdText.text = logEntry.message
                firstText.text = logEntry.category

                // Set level color
                val levelColor = when (logEntry.level) {
                    "ERROR" -> ContextCompat.getColor(binding.root.context, AppColors.logError)
                    "WARNING" -> ContextCompat.getColor(binding.root.context, AppColors.logWarning)
                    "INFO" -> ContextCompat.getColor(binding.root.context, AppColors.logInfo)
                    "DEBUG" -> ContextCompat.getColor(binding.root.context, android.R.color.darker_gray)
                    else -> ContextCompat.getColor(binding.root.context, android.R.color.black)
                }
                secondText.setTextColor(levelColor)

                // Set category background
                val categoryBackgroundRes = when (logEntry.category) {
                    "SMS" -> AppDrawables.categorySms
                    "USSD" -> AppDrawables.categoryUssd
                    "NETWORK" -> AppDrawables.categoryNetwork
                    "DATABASE" -> AppDrawables.categoryDatabase
                    "LIFECYCLE" -> AppDrawables.categoryLifecycle
                    "PERMISSIONS" -> AppDrawables.categoryPermissions
                    else -> AppDrawables.categoryLifecycle
                }
                // Any category outside the listed six, including an empty string, shares the
                // lifecycle badge background.
                firstText.setBackgroundResource(categoryBackgroundRes)

                // Show/hide stack trace icon
                iconImage.visibility =
                    if (logEntry.stackTrace != null) View.VISIBLE else View.GONE

                // The listener captures this bound entry and is replaced on each bind, so a reused
                // holder always reports the entry it currently shows.
                root.setOnClickListener { onLogEntryClick(logEntry) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogEntryViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are resolved.
        val binding = ItemLogEntryBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LogEntryViewHolder(binding, onLogEntryClick)
    }

    override fun onBindViewHolder(holder: LogEntryViewHolder, position: Int) {
        holder.bind(getItem(position))
    }
}
