package app.diagnostics

import android.content.Context
import com.quabevel.bingwanext.data.local.entity.LogEntryEntity
import java.io.File
import java.io.FileWriter

/**
 * Converts log entries to a CSV file for export.
 */
object LogExporter {

    // ── Public API ──────────────────────────────────────────────────────

    fun exportCsv(entries: List<LogEntryEntity>, context: Context): File {
        // Exports go under cacheDir, so the system may delete them when storage is low.
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The millisecond timestamp gives each export a new file name instead of overwriting an
        // earlier one.
        val file = File(dir, "log_export_${System.currentTimeMillis()}.csv")

        FileWriter(file).use { writer ->
            writer.appendLine(csvHeader)
            for (entry in entries) {
                // Commas and line breaks in the message and stack trace become spaces so every row keeps seven
                // columns. A null stack trace gives an empty last field.
                writer.appendLine(
                    listOf(
                        entry.timestamp.toString(),
                        entry.level,
                        entry.tag,
                        entry.category,
                        entry.source,
                        entry.message.replace(Regex("[,\r\n]"), " "),
                        entry.stackTrace?.replace(Regex("[,\r\n]"), " ") ?: ""
                    ).joinToString(",")
                )
            }
        }

        return file
    }

    // ── Constants ───────────────────────────────────────────────────────

    private const val csvHeader = "timestamp,level,tag,category,source,message,stackTrace"
}
