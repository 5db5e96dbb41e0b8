package customer

import phone.MergeWindow

/**
 * The one-time deep customer sync runs in the same off-peak hours as the phone merge.
 */
object CustomerSyncWindow {
    fun isInWindow(nowMs: Long): Boolean = MergeWindow.isOpen(nowMs)

    fun delayMillis(nowMs: Long): Long = MergeWindow.delayFrom(nowMs)
}
