package app.diagnostics

import java.text.SimpleDateFormat
import java.util.Date

class EventLogger {
    data class Entry(val timestamp: Long, val name: String, val value: String? = null)

    class EntryDateFormatter(private val dateFormat: SimpleDateFormat) : (Entry) -> CharSequence {
        /**
         * Produces "name@" followed by the timestamp in the given format.
         */
        fun formatEntry(it: Entry): CharSequence = "${it.name}@${dateFormat.format(Date(it.timestamp))}"
        override fun invoke(p1: Entry): CharSequence = formatEntry(p1)

}
    class EntryDateValueFormatter(private val dateFormat: SimpleDateFormat) : (Entry) -> CharSequence {
        /**
         * A null value is printed as the text "null", for example "boot@…:null".
         */
        fun formatEntry(it: Entry): CharSequence = "${it.name}@${dateFormat.format(Date(it.timestamp))}:${it.value}"
        override fun invoke(p1: Entry): CharSequence = formatEntry(p1)

}

}
