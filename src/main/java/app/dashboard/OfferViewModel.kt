/*
 * Keeps a dashboard list of offers in step with the repository and exposes a filtered, sorted
 * view, summary counts and short user messages. On creation it subscribes to the repository flow,
 * and each emitted list is stored, counted and then narrowed by the current category filter and
 * search text into filteredOffers. Toggling, deleting, clearing and importing write through the
 * repository and post a message, so the shown lists change when the flow next emits. CSV export
 * and import use the same column order, and csvField and splitCsvRow are matching quote and split
 * halves.
 */
package app.dashboard

import android.app.Application
import android.content.ContentResolver
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.autoreply.OfferRepository

import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class OfferViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = OfferRepository(application)

    /**
     * Latest unfiltered list from the repository; applyFilters and importOffers read it as their
     * source.
     */
    private val _offers = MutableLiveData<List<OfferEntity>>(emptyList())
    val offers: LiveData<List<OfferEntity>> = _offers

    private val _filteredOffers = MutableLiveData<List<OfferEntity>>(emptyList())
    val filteredOffers: LiveData<List<OfferEntity>> = _filteredOffers

    /**
     * Remembered so each new repository emission reapplies the same category choice.
     */
    private val filter = MutableLiveData(OfferFilter.ALL)

    private val _stats = MutableLiveData(OfferStats())
    val stats: LiveData<OfferStats> = _stats

    private val _empty = MutableLiveData(true)
    private val empty: LiveData<Boolean> = _empty

    /**
     * Single transient message; the UI is expected to call clearMessage after showing it.
     */
    private val _message = MutableLiveData<String?>()
    val message: LiveData<String?> = _message

    private var searchQuery: String = ""

    init {
        loadOffers()
    }

    private fun loadOffers() {
        viewModelScope.launch {
            // collectLatest cancels handling of an older list if a newer one arrives. _offers must
            // be set before applyFilters, because applyFilters reads _offers.value rather than the
            // list passed here.
            repository.observeAll().collectLatest { list ->
                _offers.value = list
                calculateStats(list)
                applyFilters(filter.value ?: OfferFilter.ALL)
            }
        }
    }

    /**
     * Active and inactive always add up to total, but the three category counts need not, since
     * other OfferCategory values are not counted.
     */
    private fun calculateStats(offers: List<OfferEntity>) {
        _stats.value = OfferStats(
            total = offers.size,
            active = offers.count { it.isActive },
            inactive = offers.count { !it.isActive },
            dataCount = offers.count { it.category == OfferCategory.DATA },
            minutesCount = offers.count { it.category == OfferCategory.MINUTES },
            smsCount = offers.count { it.category == OfferCategory.SMS }
        )
    }

    fun setFilter(filter: OfferFilter) {
        this.filter.value = filter
        applyFilters(filter)
    }

    /**
     * Narrows by category, then by search text, then sorts. A blank query skips the text step, and
     * ALL maps to a null category so no category filter is applied.
     */
    private fun applyFilters(currentFilter: OfferFilter) {
        var result = _offers.value ?: emptyList()
        
        val categoryValue: OfferCategory? = when (currentFilter) {
            OfferFilter.ALL -> null
            OfferFilter.DATA -> OfferCategory.DATA
            OfferFilter.MINUTES -> OfferCategory.MINUTES
            OfferFilter.SMS -> OfferCategory.SMS
        }

        if (categoryValue != null) {
            result = result.filter { it.category == categoryValue }
        }

        val query = searchQuery
        if (query.isNotBlank()) {
            // Case-insensitive substring match on either the name or the USSD template, so "gb"
            // matches a name "Daily 1GB".
            result = result.filter {
                it.name.contains(query, ignoreCase = true) ||
                it.ussdTemplate.contains(query, ignoreCase = true)
            }
        }

        // Active offers come first, then by lowercased name; for example inactive "Alpha", active
        // "beta" and active "Zeta" sort as beta, Zeta, Alpha.
        val comparator = compareByDescending<OfferEntity> { it.isActive }
            .thenBy { it.name.lowercase(Locale.getDefault()) }

        val sorted = result.sortedWith(comparator)
        
        _filteredOffers.value = sorted
        _empty.value = sorted.isEmpty()
    }

    fun setOfferActive(offer: OfferEntity, active: Boolean) {
        viewModelScope.launch {
            // The copy gets a fresh updatedAt. No LiveData is changed here; the list updates when
            // observeAll emits the stored row.
            repository.upsert(offer.copy(
                isActive = active, 
                updatedAt = System.currentTimeMillis()
            ))
        }
    }

    fun clearOffers() {
        viewModelScope.launch {
            repository.resetBaselines()
            _message.postValue("All offers cleared")
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun deleteOffer(offer: OfferEntity) {
        viewModelScope.launch {
            repository.deleteOffer(offer.id)
            _message.postValue("Deleted: ${offer.name}")
        }
    }

    fun exportOffers(resolver: ContentResolver, uri: Uri) {
        viewModelScope.launch {
            // Exports the unfiltered list, not the filtered view, and returns before opening any
            // stream when it is empty.
            val list = offers.value ?: emptyList()
            if (list.isEmpty()) {
                _message.postValue("No offers to export")
                return@launch
            }
            try {
                // use closes both the writer and the stream even if a write throws; the catch then
                // reports the failure.
                resolver.openOutputStream(uri)?.use { os ->
                    OutputStreamWriter(os).use { writer ->
                        writer.append("Name,USSD,PriceCents,Category,Delivery,Description,Priority,Active,SuccessCount,FailureCount\n")
                        // Column order must match the indices read in parseOfferLine. Active is
                        // written as 1 or 0, and a null description becomes an empty field.
                        list.forEach { offer ->
                            val row = listOf(
                                offer.name,
                                offer.ussdTemplate,
                                offer.priceCents,
                                offer.category.name,
                                offer.deliveryMethod.name,
                                (offer.description ?: ""),
                                offer.priority,
                                if (offer.isActive) "1" else "0",
                                offer.successCount,
                                offer.failureCount
                            ).joinToString(",") { csvField(it.toString()) }
                            writer.append(row).append('\n')
                        }
                    }
                }
                _message.postValue("Offers exported")
            } catch (e: Exception) {
                _message.postValue("Export failed: ${e.message}")
            }
        }
    }

    fun importOffers(resolver: ContentResolver, uri: Uri) {
        viewModelScope.launch {
            try {
                // The first line is dropped as the header and blank lines are skipped. Rows that
                // fail to parse are silently left out rather than failing the whole import.
                resolver.openInputStream(uri)?.use { input ->
                    val imported = dedupeByKey(
                        BufferedReader(InputStreamReader(input))
                            .lineSequence()
                            .drop(1) // header
                            .filter { it.isNotBlank() }
                            .mapNotNull { row -> parseOfferLine(row) }
                            .toList()
                    )

                    // An empty result skips replaceAll and posts no message.
                    if (imported.isEmpty()) return@use

                    // Merge rule: an existing offer survives unless an imported offer has the same
                    // key, so imported rows replace matches and everything else is kept.
                    val baseline = _offers.value ?: emptyList()
                    val importedKeys = imported.map { offerKey(it) }.toSet()
                    val preserved = baseline.filterNot { importedKeys.contains(offerKey(it)) }
                    repository.replaceAll(preserved + imported)

                    _message.postValue("Imported ${imported.size} offers")
                }
            } catch (e: Exception) {
                _message.postValue("Import failed: ${e.message}")
            }
        }
    }

    /**
     * Name, USSD and a whole-number price are required; a missing or non-numeric price gives null.
     * Missing category, delivery, priority and counts fall back to defaults. An unknown or empty
     * enum name makes valueOf throw, which the catch turns into null.
     */
    private fun parseOfferLine(row: String): OfferEntity? {
        return try {
            val parts = splitCsvRow(row)
            val name = parts.getOrNull(0) ?: return null
            val ussd = parts.getOrNull(1) ?: return null
            val price = parts.getOrNull(2)?.toLongOrNull() ?: return null
            val category = parts.getOrNull(3)?.let { OfferCategory.valueOf(it) } ?: OfferCategory.DATA
            val delivery = parts.getOrNull(4)?.let { DeliveryMethod.valueOf(it) } ?: DeliveryMethod.EXPRESS
            val description = parts.getOrNull(5)
            val priority = parts.getOrNull(6)?.toIntOrNull() ?: 0
            val isActive = parts.getOrNull(7) == "1"
            val successCount = parts.getOrNull(8)?.toIntOrNull() ?: 0
            val failureCount = parts.getOrNull(9)?.toIntOrNull() ?: 0

            OfferEntity(
                name = name,
                ussdTemplate = ussd,
                priceCents = price,
                category = category,
                deliveryMethod = delivery,
                description = description,
                priority = priority,
                isActive = isActive,
                successCount = successCount,
                failureCount = failureCount
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Trimmed, lowercased name and USSD joined by a bar, so " Daily 1GB " with "*100#" becomes
     * "daily 1gb|*100#".
     */
    private fun offerKey(offer: OfferEntity): String {
        return "${offer.name.trim().lowercase(Locale.getDefault())}|${offer.ussdTemplate.trim().lowercase(Locale.getDefault())}"
    }

    /**
     * associateBy keeps the last row for each key, so a later duplicate in the file wins.
     */
    private fun dedupeByKey(offers: List<OfferEntity>): List<OfferEntity> {
        return offers.associateBy { offerKey(it) }.values.toList()
    }

    /**
     * Wraps the value in quotes when it holds a comma or quote and doubles inner quotes: say "hi"
     * becomes "say ""hi""".
     */
    private fun csvField(value: String): String =
        if (value.contains(',') || value.contains('"')) "\"" + value.replace("\"", "\"\"") + "\"" else value

    private fun splitCsvRow(row: String): List<String> {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var quoted = false
        var i = 0
        while (i < row.length) {
            val c = row[i]
            when {
                // Inside quotes a doubled quote is one literal quote; the extra i++ skips its
                // second half.
                quoted && c == '"' && i + 1 < row.length && row[i + 1] == '"' -> { current.append('"'); i++ }
                // A quote opens quoting only at the start of a field, or closes it; elsewhere the
                // else branch keeps it as text.
                c == '"' && (quoted || current.isEmpty()) -> quoted = !quoted
                c == ',' && !quoted -> { parts.add(current.toString()); current.setLength(0) }
                else -> current.append(c)
            }
            i++
        }
        // The last field is added after the loop, so "a,b," yields three fields, the last one
        // empty.
        parts.add(current.toString())
        return parts
    }
}
