package app.diagnostics

import android.content.Context
import app.cloud.RetryCounter
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Assembles a plain-text diagnostic report from the database, settings, shared counters and log
 * capture. Each section is appended in a fixed order under its banner.
 */
class DiagnosticReporter(
    private val context: Context,
    private val dateFormat: SimpleDateFormat
) {

    /**
     * Build the complete diagnostic report as a String.
     * All DB queries run on Dispatchers.Default to avoid blocking the main thread.
     */
    suspend fun buildReport(): String {
        // The whole report, including every database query, is built on Dispatchers.Default. The
        // block's last expression becomes the returned String.
        return withContext(Dispatchers.Default) {
            val db = DatabaseProvider.get(context)
            // The timestamp is taken once before any section runs, so the header shows when
            // building started, not when it finished.
            val now = dateFormat.format(Date())
            val sb = StringBuilder()

            // ─── HEADER ─────────────────────────────────────────────
            sb.appendLine("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
            sb.appendLine("\u2551           MYBINGWA DIAGNOSTIC REPORT                        \u2551")
            sb.appendLine("\u2551           Generated: $now                  \u2551")
            sb.appendLine("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
            sb.appendLine()

            // ─── DEVICE & APP INFO ────────────────────────────────
            appendBanner(sb, "DEVICE & APP INFO")
            appendPreamble(sb)
            appendDivider(sb)
            appendDatabaseOverview(sb, db)

            // ─── CURRENT SETTINGS ──────────────────────────────────
            appendBanner(sb, "CURRENT SETTINGS")
            appendStatusSummary(sb)

            // ─── CLOUD AUTH ────────────────────────────────────────
            appendBanner(sb, "CLOUD AUTH")
            sb.appendLine(RetryCounter.sharedState.summary())

            // ─── AUTO-PILOT SETTINGS ──────────────────────────────
            appendBanner(sb, "AUTO-PILOT SETTINGS")
            appendAppLogs(sb, db)

            // ─── APP STATE ─────────────────────────────────────
            appendBanner(sb, "APP STATE")
            appendDatabaseState(sb, db)

            // ─── STUCK / IN-PROGRESS TRANSACTIONS ───────────────────────
            appendBanner(sb, "STUCK / IN-PROGRESS TRANSACTIONS")
            appendSystemState(sb, db)

            // ─── RECENT FAILED TRANSACTIONS ────────────────────────
            appendBanner(sb, "RECENT FAILED TRANSACTIONS (last 20)")
            appendErrorCounts(sb, db)

            // ─── REVERSALS ─────────────────────────────────
            appendBanner(sb, "REVERSALS (last 30)")
            appendAnomalies(sb, db)

            // ─── STRANDED FALLBACKS ───────────────────────────────────
            appendBanner(sb, "STRANDED FALLBACKS")
            appendRecentEvents(sb, db)

            // ─── OFFER CONFIGURATION ───────────────────────────
            appendBanner(sb, "OFFER CONFIGURATION")
            appendCrashHistory(sb, db)

            // ─── DISPATCH DIAGNOSTICS ─────────────────────────────────
            appendBanner(sb, "DISPATCH DIAGNOSTICS (duplicate/idle-worker tracker)")
            sb.appendLine(EventLogger.dispatchSummary())

            // ─── CONTINUOUS LOG OUTPUT ────────────────────────────────
            val writerRunning = ContinuousLogger.isRunning()
            // Any failure reading the verbose-logging setting is treated as off, so the report is
            // still built; the flag only chooses which warning text appears when the writer is not
            // running.
            val verboseOn = try {
                AppSettings(context).flowVerboseLoggingEnabled.first()
            } catch (_: Exception) {
                false
            }
            val lastWrite = ContinuousLogger.lastWriteTime(context)
            // lastWrite is compared against the current wall-clock time in epoch milliseconds. The
            // result is only read when the writer is running.
            val watchdogStale = WriterWatchdog.isStale(
                lastWrite,
                System.currentTimeMillis(),
            )
            // There are three outcomes. If the writer is dead, a warning is shown whose advice
            // depends on the verbose flag, and the continuous log section is skipped. If the
            // writer is alive, the continuous log section is appended, preceded by a frozen-files
            // warning when the watchdog reports stale.
            if (!writerRunning) {
                appendBanner(sb, "!! WARNING: CONTINUOUS WRITER NOT RUNNING !!")
                if (verboseOn) {
                    sb.appendLine("Verbose Logs is ON but the writer thread is dead.")
                    sb.appendLine("Toggle Verbose Logs off and on, then reproduce and export again.")
                } else {
                    sb.appendLine("Continuous log capture is DISABLED. Only the logcat buffer")
                    sb.appendLine("(last ~10 min) and DB-persisted logs are available.")
                    sb.appendLine("For deeper debugging: Advanced Settings > Enable 'Verbose Logs'")
                    sb.appendLine("then reproduce the issue and export again.")
                }
            } else {
                appendBanner(sb, "CONTINUOUS LOG OUTPUT")
                if (watchdogStale) {
                    sb.appendLine("!! WARNING: continuous log files look frozen")
                    sb.appendLine("(newest write ${dateFormat.format(Date(lastWrite))}). Writer thread is alive;")
                    sb.appendLine("logcat may have stalled. Toggle Verbose Logs to force a respawn.")
                    sb.appendLine()
                }
                appendLogcatSection(sb)
            }

            // ─── LOGCAT SNAPSHOT ───────────────────────────────
            appendBanner(sb, "LOGCAT SNAPSHOT (last 2000 lines)")
            appendLogcatSnapshot(sb)

            // ─── RECENT ANOMALIES ──────────────────────────────────
            appendBanner(sb, "RECENT ANOMALIES (last 50)")
            appendStateReport(sb, db)

            // ─── RECENT TRANSACTION LOGS ───────────────────────
            appendBanner(sb, "RECENT TRANSACTION LOGS (last 100)")
            appendLogsReport(sb, db)

            // ─── RECENT APP LOGS ──────────────────────────────
            appendBanner(sb, "RECENT APP LOGS (last 200)")
            appendFooter(sb, db)

            // ─── FOOTER ────────────────────────────────────────────
            sb.appendLine("\u2550".repeat(60))
            sb.appendLine("END OF DIAGNOSTIC REPORT")

            sb.toString()
        }
    }

    companion object {
        /** Get the current app mode - currently from SharedPreferences or default STANDALONE */
        fun getAppMode(context: Context): String {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // The elvis fallback keeps the return non-null even if getString yields null.
            return prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }
    }
}
