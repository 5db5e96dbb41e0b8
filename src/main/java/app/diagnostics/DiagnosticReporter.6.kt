package app.diagnostics

import android.content.Context
import app.health.HealthChecker
import com.quabevel.bingwanext.data.local.AppDatabase
import java.text.SimpleDateFormat
import java.util.Locale

class DiagnosticReporter(
    private val context: Context
) {

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)

    companion object {
        fun getAppMode(context: Context): String {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // Returns STANDALONE when the key is absent. The elvis also covers getString's
            // nullable return type.
            return prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }
    }

    // Appends the app state report: transaction, queue, offer and log counts and the health summary.
    // A count that cannot be read is reported as -1.
    private suspend fun appendStateReport(builder: StringBuilder, database: AppDatabase) {
        try {
            // Each count has its own try, so one failing query reports -1 for that line only and
            // the other counts are still read.
            val pending = try { database.parsedMessageDao().countByStatus("PENDING") } catch (e: Exception) { -1 }
            val processing = try { database.parsedMessageDao().countByStatus("PROCESSING") } catch (e: Exception) { -1 }
            val retrying = try { database.parsedMessageDao().countByStatus("RETRYING") } catch (e: Exception) { -1 }
            val failed = try { database.parsedMessageDao().countByStatus("FAILED") } catch (e: Exception) { -1 }
            val success = try { database.parsedMessageDao().countByStatus("SUCCESS") } catch (e: Exception) { -1 }
            val total = try { database.parsedMessageDao().countAll() } catch (e: Exception) { -1 }
            // Counted by loading the whole active list and taking its size.
            val activeOffers = try { database.offerDao().getActive().size } catch (e: Exception) { -1 }
            val unsyncedAnomalies = try { database.anomalyDao().getUnsyncedCount() } catch (e: Exception) { -1 }
            val dbLogEntries = try { database.logEntryDao().count() } catch (e: Exception) { -1 }
            val queued = try { database.parsedMessageDao().countQueued() } catch (e: Exception) { -1 }

            builder.appendLine("Total Transactions: $total")
            builder.appendLine("  SUCCESS:          $success")
            builder.appendLine("  PENDING:          $pending")
            builder.appendLine("  PROCESSING:       $processing")
            builder.appendLine("  RETRYING:         $retrying")
            builder.appendLine("  FAILED:           $failed")
            builder.appendLine("  Queued (active):  $queued")
            builder.appendLine("Active Offers:      $activeOffers")
            builder.appendLine("Unsynced Anomalies: $unsyncedAnomalies")
            builder.appendLine("DB Log Entries:     $dbLogEntries")

            // Health check
            val healthChecker = HealthChecker(context)
            val health = healthChecker.checkHealth()
            builder.appendLine("App Healthy:        ${health.isHealthy}")
            // The Issues line appears only when there are issues.
            if (health.issues.isNotEmpty()) {
                builder.appendLine("Issues:             ${health.issues.joinToString(", ")}")
            }
        } catch (e: Exception) {
            builder.appendLine("Error collecting app state: ${e.message}")
        }
    }
}
