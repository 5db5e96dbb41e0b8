/*
 * Builds a plain-text support report by appending fixed banner-delimited sections, in a set order,
 * to one StringBuilder that each helper writes into. The header is stamped with the current time,
 * and later sections draw on the database, the in-memory session log buffer and the persistent log
 * reader. The session and persistent log sections print a placeholder line instead of an empty
 * block when no lines are available.
 */
package app.diagnostics

import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosticReporter(private val context: Context) {

    /**
     * Shared by the header timestamp and every session log entry, so both use the same pattern in
     * the device's default locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Suspends, so it must be called from a coroutine; returns the whole report as a single
     * string.
     */
    suspend fun generate(): String {
        val database = DatabaseProvider.getDatabase(context)
        val sb = StringBuilder()

        sb.appendLine("═══════════════════════════════════════")
        sb.appendLine("  QuabevelSasa Support Report")
        sb.appendLine("  Generated: ${dateFormat.format(Date())}")
        sb.appendLine("═══════════════════════════════════════")
        sb.appendLine()

        sb.appendLine("═══ DEVICE INFORMATION ═══")
        appendDeviceInfo(sb, database)
        sb.appendLine()

        sb.appendLine("═══ FAILED TRANSACTIONS (last 20) ═══")
        appendFailedTransactions(sb, database)
        sb.appendLine()

        sb.appendLine("═══ ACTIVITY LOG (from sync server) ═══")
        appendActivityLog(sb, database)
        sb.appendLine()

        sb.appendLine("═══ SESSION LOGS (in-memory ring buffer) ═══")
        appendSessionLogs(sb)
        sb.appendLine()

        sb.appendLine("═══ PERSISTENT LOGS (crash logs + continuous) ═══")
        appendPersistentLogs(sb)
        sb.appendLine()

        sb.appendLine("═══ CONTINUOUS LOG FILES (all events) ═══")
        appendContinuousLogs(sb)

        sb.appendLine()
        sb.appendLine("═══════════════════════════════════════")
        sb.appendLine("  End of report")
        sb.appendLine("═══════════════════════════════════════")

        return sb.toString()
    }

    private fun appendSessionLogs(sb: StringBuilder) {
        val entries = SessionLogBuffer.getAllEntries()
        // A null list and an empty list both print the same placeholder and end the section early.
        if (entries == null || entries.isEmpty()) {
            sb.appendLine("(Session logs empty — no log setter wired or no logs this session)")
            return
        }
        sb.appendLine("(${entries.size} entries, oldest first)")
        for (entry in entries) {
            val time = dateFormat.format(Date(entry.timestamp))
            // Levels outside these five, such as Log.ASSERT, map to "?" rather than failing.
            val levelChar = when (entry.level) {
                android.util.Log.VERBOSE -> "V"
                android.util.Log.DEBUG -> "D"
                android.util.Log.INFO -> "I"
                android.util.Log.WARN -> "W"
                android.util.Log.ERROR -> "E"
                else -> "?"
            }
            // Each line reads as time, level letter, slash, tag, colon, then message.
            sb.appendLine("$time $levelChar/${entry.tag}: ${entry.message}")
        }
    }

    private fun appendPersistentLogs(sb: StringBuilder) {
        try {
            val persistentLines = LogcatReader.PersistentLogger.readAllLogs(context)
            if (persistentLines != null && persistentLines.isNotEmpty()) {
                for (line in persistentLines) {
                    sb.appendLine(line)
                }
            } else {
                sb.appendLine("(Persistent logger active but no log lines yet)")
            }
        } catch (e: Exception) {
            sb.appendLine("(Persistent logs error: ${e.message})")
        }
    }
}
