/*
 * Lets ListAdapter diff LogEntry lists: rows match by id and redraw only when equals reports a
 * difference.
 */
package app.dashboard

import androidx.recyclerview.widget.DiffUtil

class LogEntryDiffCallback : DiffUtil.ItemCallback<LogEntry>() {

    override fun areItemsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: LogEntry, newItem: LogEntry): Boolean {
        return oldItem == newItem
    }
}
