package app.diagnostics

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
        val db = AppDatabase.getDatabase(context)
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
        val db = AppDatabase.getDatabase(context)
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

    /**
     * Get the logs directory (for sharing, etc.).
     */
    fun getLogsDirectory(): File = File(context.filesDir, "logs")

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun appendTitledBox(builder: StringBuilder, title: String) {
        builder.appendLine()
        // The top and bottom borders are the same length, so keep them equal if the box width
        // changes.
        builder.appendLine("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        builder.appendLine("│ $title")
        builder.appendLine("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
    }

    private suspend fun appendAnomaliesSection(builder: StringBuilder, db: AppDatabase) {
        // Any Exception from the query is written into the report as text. A failing database then
        // cannot stop the other sections or the file write.
        try {
            val anomalies = db.anomalyDao().getRecentAnomalies(50)
            if (anomalies.isEmpty()) {
                builder.appendLine("(No anomalies recorded)")
            } else {
                anomalies.forEach { anomaly ->
                    builder.appendLine("[${anomaly.severity}] ${dateFormat.format(Date(anomaly.createdAt))} [${anomaly.category}]")
                    builder.appendLine("  ${anomaly.message}")
                    // Stack traces are cut to 500 characters here and to 300 for app logs. This
                    // keeps a long trace from filling the report.
                    anomaly.stackTrace?.let { st ->
                        builder.appendLine("  Stack: ${st.take(500)}")
                    }
                    anomaly.metadata?.let { meta ->
                        builder.appendLine("  Meta: $meta")
                    }
                    builder.appendLine()
                }
            }
        } catch (e: Exception) {
            builder.appendLine("Error reading anomalies: ${e.message}")
        }
    }

    private suspend fun appendAppLogsSection(builder: StringBuilder, db: AppDatabase) {
        // As with anomalies, a read failure becomes one error line instead of aborting the report.
        try {
            val logs = db.logEntryDao().getLogs(200, 0)
            if (logs.isEmpty()) {
                builder.appendLine("(No app logs in DB)")
            } else {
                logs.forEach { entry ->
                    builder.appendLine("[${entry.level}] ${dateFormat.format(Date(entry.timestamp))} [${entry.category}] ${entry.tag}")
                    builder.appendLine("  ${entry.message}")
                    entry.stackTrace?.let { st ->
                        builder.appendLine("  Stack: ${st.take(300)}")
                    }
                    entry.metadata?.let { meta ->
                        builder.appendLine("  Meta: $meta")
                    }
                }
            }
        } catch (e: Exception) {
            builder.appendLine("Error reading app logs: ${e.message}")
        }
    }

    private fun writeReportFile(content: String): File {
        // mkdirs does nothing if the folder exists. This is the same path that getLogsDirectory
        // returns.
        val logsDir = File(context.filesDir, "logs").apply { mkdirs() }
        // Cleanup old reports (keep only last 3)
        logsDir.listFiles()?.filter { it.name.startsWith("diagnostic_report_") }
            ?.sortedWith(FileAgeComparator())
            ?.drop(3)
            ?.forEach { it.delete() }
        // The name has one-second resolution, so two reports in the same second share a file and
        // the second writeText replaces the first. The pruning above only sees reports that
        // existed before this write, so up to four remain after it.
        val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val reportFile = File(logsDir, "diagnostic_report_$dateStr.txt")
        reportFile.writeText(content)
        reportFile.absolutePath
        val sizeKb = reportFile.length() / 1024
        return reportFile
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
