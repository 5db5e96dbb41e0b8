package app.diagnostics

import com.quabevel.bingwanext.data.local.DatabaseProvider
import android.content.Context
import com.quabevel.bingwanext.data.local.AppDatabase
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosticReporter(
    private val context: Context
) {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Generate a comprehensive diagnostic report.
     * @param reason Why the report is being generated
     * @param triggerThrowable The exception that triggered this report (null for manual exports)
     * @return The generated report file
     */
    suspend fun generateAndSaveReport(
        reason: String,
        triggerThrowable: Throwable? = null
    ): File {
        val db = DatabaseProvider.get(context)
        val report = buildString {
            // Header
            appendLine("QuabevelNext Diagnostic Report")
            appendLine("Generated: ${dateFormat.format(Date())}")
            appendLine("Reason: $reason")
            appendLine()

            // This is null for manual exports, so the exception block is left out entirely.
            if (triggerThrowable != null) {
                appendLine("Trigger Exception:")
                appendLine(triggerThrowable.stackTraceToString())
                appendLine()
            }

            // Device info
            append(deviceInfoCollector.collect())
            appendLine()

            // Anomaly ledger
            appendTitledBox(this, "ANOMALY LEDGER (Last 50)")
            appendAnomaliesSection(this, db)
            appendLine()

            // App logs (from Log Archive)
            appendTitledBox(this, "APPLICATION LOGS (Last 200)")
            appendAppLogsSection(this, db)
            appendLine()

            // Logcat
            append(logcatCollector.collect())
            appendLine()

            // ANR traces
            append(anrTraceCollector.collect())
            appendLine()

            // Footer
            appendLine("--- End of Diagnostic Report ---")
        }

        // Write to file
        return writeReportFile(report)
    }

    /**
     * Generate report only (do not write to disk).
     */
    suspend fun generateReport(reason: String, triggerThrowable: Throwable? = null): String {
        // This builds the same sections in the same order as generateAndSaveReport, but without
        // the footer or a file. Changes to one should be mirrored in the other.
        val db = DatabaseProvider.get(context)
        return buildString {
            appendLine("QuabevelNext Diagnostic Report")
            appendLine("Generated: ${dateFormat.format(Date())}")
            appendLine("Reason: $reason")
            appendLine()
            if (triggerThrowable != null) {
                appendLine("Trigger Exception:")
                appendLine(triggerThrowable.stackTraceToString())
                appendLine()
            }
            append(deviceInfoCollector.collect())
            appendLine()
            appendTitledBox(this, "ANOMALY LEDGER (Last 50)")
            appendAnomaliesSection(this, db)
            appendLine()
            appendTitledBox(this, "APPLICATION LOGS (Last 200)")
            appendAppLogsSection(this, db)
            appendLine()
            append(logcatCollector.collect())
            appendLine()
            append(anrTraceCollector.collect())
        }
    }

    // Comparator for sorting files by age (newest first, so older ones are deleted)
    private class FileAgeComparator : Comparator<File> {
        override fun compare(f1: File?, f2: File?): Int {
            // A null on either side counts as equal and leaves the order unchanged.
            if (f1 == null || f2 == null) return 0
            // Arguments are swapped to sort by lastModified in descending order, newest first. The
            // drop(3) above then keeps the three newest and deletes the rest.
            return f2.lastModified().compareTo(f1.lastModified())
        }
    }
}
