package app.diagnostics

import com.quabevel.bingwanext.data.local.entity.OfferEntity
import java.io.File

class DiagnosticReporter {
    class ListItemFormatter(private val items: List<*>) : (Long) -> CharSequence {
        /**
         * The result depends only on summarizeList, and the two classes below behave the same.
         */
        fun formatItem(txnId: Long): CharSequence = summarizeList(items, txnId)
        override fun invoke(p1: Long): CharSequence = formatItem(p1)

}
    class OfferNameComparator : Comparator<OfferEntity> {
        /**
         * Sorts offers by name in ascending order.
         */
        override fun compare(a: OfferEntity, b: OfferEntity): Int = compareValues(a.name, b.name)
    }
    class FileAgeComparator : Comparator<File> {
        /**
         * Arguments are reversed, so the newest file comes first. A missing file reports 0 and
         * sorts last.
         */
        override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
    }
    class GroupLookup(private val groups: Map<Long, List<*>>) : (Long) -> List<*> {
        /**
         * An unknown id gives an empty list, never null.
         */
        fun lookup(categoryId: Long): List<*> = groups[categoryId] ?: emptyList<Any>()
        override fun invoke(p1: Long): List<*> = lookup(p1)

}
    class ListItemIdFormatter(private val items: List<*>) : (Long) -> CharSequence {
        fun formatItem(txnId: Long): CharSequence = summarizeList(items, txnId)
        override fun invoke(p1: Long): CharSequence = formatItem(p1)

}
    class ListItemLabelFormatter(private val items: List<*>) : (Long) -> CharSequence {
        fun formatItem(txnId: Long): CharSequence = summarizeList(items, txnId)
        override fun invoke(p1: Long): CharSequence = formatItem(p1)

}
}
