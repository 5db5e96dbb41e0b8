package phone

import java.util.Calendar

/**
 * Off-peak hours, 02:00 to 05:00 local time, in which the customer phone merge runs.
 */
object MergeWindow {
    private const val START_HOUR = 2
    private const val END_HOUR = 5

    fun isOpen(nowMs: Long): Boolean =
        Calendar.getInstance().apply { timeInMillis = nowMs }.get(Calendar.HOUR_OF_DAY) in START_HOUR until END_HOUR

    /** Milliseconds until the window next opens; 0 while it is open. */
    fun delayFrom(nowMs: Long): Long {
        if (isOpen(nowMs)) return 0
        val start = Calendar.getInstance().apply {
            timeInMillis = nowMs
            set(Calendar.HOUR_OF_DAY, START_HOUR); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis <= nowMs) add(Calendar.DAY_OF_YEAR, 1)
        }
        return start.timeInMillis - nowMs
    }
}
