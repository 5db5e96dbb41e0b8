package app.dashboard

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.autoreply.LogRepository
import app.diagnostics.LogExporter
import com.quabevel.bingwanext.data.local.entity.LogEntryEntity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ViewModel for the Logs screen
 */
class LogViewModel(
    private val repository: LogRepository,
    private val context: Context
) : ViewModel() {

    private val _allLogs = MutableLiveData<List<LogEntry>>()
    private val _filteredLogs = MutableLiveData<List<LogEntry>>()
    val filteredLogs: LiveData<List<LogEntry>> = _filteredLogs

    private val _newLogs = MutableLiveData<LogEntry>()
    val newLogs: LiveData<LogEntry> = _newLogs

    private val _loading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = _loading

    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error

    // Initial filter values - empty means show all
    private var currentFilters: List<String> = emptyList()

    private var loadJob: Job? = null

    init {
        loadLogs()
    }

    /**
     * Load logs from the repository
     */
    private fun loadLogs() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            repository.observeLogs().collect { logEntities ->
                val logEntries = logEntities.map { it.toLogEntry() }
                _allLogs.value = logEntries
                applyFilters()
                // Cleared after every emission, not only the first.
                _loading.value = false
            }
        }
    }

    /**
     * Apply current filters to all logs
     */
    private fun applyFilters() {
        // Empty until the first emission from observeLogs.
        val allLogsList = _allLogs.value ?: emptyList()

        // An empty list or any "ALL" entry shows every level, even if other levels are also
        // listed.
        val filtered = if (currentFilters.isEmpty() || currentFilters.contains("ALL")) {
            allLogsList
        } else {
            // Levels must match log.level exactly, including case.
            allLogsList.filter { log ->
                currentFilters.contains(log.level)
            }
        }.sortedWith(TimestampComparator())

        _filteredLogs.value = filtered
    }

    // Comparator to sort logs by timestamp for newest first
    private class TimestampComparator : Comparator<LogEntry> {
        /**
         * Compares the formatted date strings, not raw timestamps. This is correct only while
         * toLogEntry keeps its year-first, zero-padded pattern.
         */
        override fun compare(a: LogEntry, b: LogEntry): Int {
            // Sort newest first
            return compareValues(b.timestamp, a.timestamp)
        }
    }

    /**
     * Publish a single log entry to [newLogs]
     */
    fun addLogEntry(logEntry: LogEntry) {
        // Not added to filteredLogs; only observers of newLogs see it.
        _newLogs.value = logEntry
    }
    
    /**
     * Update the current filters and reapply them
     */
    fun setFilters(filters: List<String>) {
        currentFilters = filters
        applyFilters()
    }

    /**
     * Clear all logs from the database
     */
    fun clearLogs() {
        viewModelScope.launch {
            try {
                _loading.value = true
                repository.clearAll()
            } catch (e: Exception) {
                _error.value = "Failed to clear logs: ${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Dismiss any displayed error
     */
    fun dismissError() {
        _error.value = null
    }

    /**
     * Export logs to a CSV file
     * @return Intent to share the exported file
     */
    suspend fun exportLogs(): Result<Intent> {
        return try {
            // postValue is used because this suspend function may run off the main thread, where
            // setting value directly would throw.
            _loading.postValue(true)

            // Get the most recent logs and export them
            val logs = repository.getLatestLogs()
            val file = LogExporter.exportCsv(logs, context)

            // Create a sharing intent for the exported file
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the app receiving the share read the content URI without access to this
                // app's files.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            Result.success(intent)
        } catch (e: Throwable) {
            Result.failure(e)
        }.also {
            if (it.isFailure) {
                _error.postValue("Failed to export logs: ${it.exceptionOrNull()?.message}")
            }
            _loading.postValue(false)
        }
    }

    /**
     * Manually refresh logs
     */
    fun refreshLogs() {
        loadLogs()
    }

    /**
     * Convert LogEntryEntity to UI LogEntry
     */
    private fun LogEntryEntity.toLogEntry(): LogEntry {
        // The fixed-width, zero-padded pattern keeps these strings in chronological order, so
        // TimestampComparator can sort them as text. Times use the device's default time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return LogEntry(
            id = this.id,
            timestamp = dateFormat.format(Date(this.timestamp)),
            level = this.level,
            tag = this.tag,
            message = this.message,
            stackTrace = this.stackTrace,
            category = this.category,
            source = this.source
        )
    }
}
