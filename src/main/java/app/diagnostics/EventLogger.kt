/*
 * One lock, the recent deque, guards both the counts and the entry list, so a summary always sees
 * them in step. log records one event, and dispatchSummary renders a totals line followed by one
 * line per kept event.
 */
package app.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory record of the dispatch events of this session (TCP and cloud), kept for the support
 * report: a count per event type and the last 100 events.
 */
object EventLogger {
    enum class EventType {
        RESULT, WORKER_DISCONNECT, WORKER_READY, PUSH, STALE_GUARD_CLEARED, DUP_PUSH_BLOCKED,
        PIGGYBACK_HIT, PIGGYBACK_MISS, ACK_SENT, ACK_FAILED, REJECTED_BY_WORKER
    }

    private val recent = ArrayDeque<Entry>()
    private val counts = mutableMapOf<EventType, Int>()

    fun log(source: String, type: EventType, workerId: String?, jobId: String?, detail: String = "") {
        // The entry name joins source and type. The value is trimmed so that an empty detail
        // leaves no trailing space, and a null worker or job id prints as null.
        val entry = Entry(System.currentTimeMillis(), "$source ${type.name}", "worker=$workerId job=$jobId $detail".trim())
        synchronized(recent) {
            counts[type] = (counts[type] ?: 0) + 1
            recent.addLast(entry)
            // The oldest entries fall off once there are more than 100, while counts keep totals
            // for the whole session.
            while (recent.size > 100) recent.removeFirst()
        }
    }

    fun dispatchSummary(): String = synchronized(recent) {
        if (recent.isEmpty()) return "(no dispatch events this session)"
        // Totals list only the types seen, in enum declaration order, for example PUSH=3 |
        // ACK_SENT=2.
        val totals = EventType.values().filter { counts.containsKey(it) }.joinToString(" | ") { "${it.name}=${counts[it]}" }
        totals + "\n" + recent.joinToString("\n", transform = EntryDateValueFormatter(SimpleDateFormat("HH:mm:ss", Locale.US)))
    }

    data class Entry(val timestamp: Long, val name: String, val value: String? = null)

    /**
     * Produces the same text as EntryDateValueFormatter, without the trailing value.
     */
    class EntryDateFormatter(private val dateFormat: SimpleDateFormat) : (Entry) -> CharSequence {
        fun formatEntry(it: Entry): CharSequence = "${it.name}@${dateFormat.format(Date(it.timestamp))}"
        override fun invoke(p1: Entry): CharSequence = formatEntry(p1)

}
    class EntryDateValueFormatter(private val dateFormat: SimpleDateFormat) : (Entry) -> CharSequence {
        fun formatEntry(it: Entry): CharSequence = "${it.name}@${dateFormat.format(Date(it.timestamp))}:${it.value}"
        override fun invoke(p1: Entry): CharSequence = formatEntry(p1)

}

}
