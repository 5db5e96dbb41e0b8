/*
 * Deletes aged and surplus rows from the local database's log, transaction-log and anomaly tables.
 * cleanupOldData runs one pass: age-based deletes, then row-count caps, then the anomaly rules,
 * and reports a total in a CleanupResult. schedulePeriodicCleanup starts two endless loops on the
 * shared IO scope: a full pass every six hours and a lighter trimStorage every hour. trimLogsAsync
 * fires a single log trim. Each path catches exceptions instead of throwing to callers.
 */
package app.cleanup

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class CleanupManager(private val context: Context) {
    
    private val database = DatabaseProvider.get(context)
    /**
     * SupervisorJob stops a failure in one launched coroutine from cancelling the others, and
     * nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    data class CleanupResult(
        val success: Boolean,
        val deletedCount: Int,
        val message: String
    )
    
    suspend fun cleanupOldData(retentionDays: Long = 7): CleanupResult {
        return try {
            // With the default 7 days, the cutoff is now minus 604,800,000 ms.
            val cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays)
            
            val logDeleted = database.logEntryDao().pruneOlderThan(cutoffTime)
            val transactionDeleted = database.transactionLogDao().deleteOldLogs(cutoffTime)
            // Above 1000 rows, the log is cut back to the row found at offset 800.
            val logOverflowDeleted = if (database.logEntryDao().count() > 1000) {
                pruneLogEntries(800)
            } else {
                0
            }
            val transactionCount = database.transactionLogDao().count()
            val transactionOverflowDeleted =
                if (transactionCount > 1500) {
                    // A null timestamp means no row was found at that offset, so nothing is
                    // deleted.
                    val keepFromTime = database.transactionLogDao().getTimestampAtOffset(1500)
                    if (keepFromTime != null) database.transactionLogDao().deleteOldLogs(keepFromTime) else 0
                } else {
                    0
                }
            val anomaliesDeleted = cleanAnomalies()

            val totalDeleted = logDeleted + transactionDeleted + logOverflowDeleted + transactionOverflowDeleted + anomaliesDeleted
            
            CleanupResult(
                success = true,
                deletedCount = totalDeleted,
                message = "Deleted $totalDeleted old entries"
            )
        } catch (e: Exception) {
            // Counts from the steps that already ran are dropped here, so deletedCount reports 0.
            CleanupResult(
                success = false,
                deletedCount = 0,
                message = "Cleanup error: ${e.message}"
            )
        }
    }
    
    fun trimLogsAsync() {
        scope.launch {
            try {
                // The threshold and the target are both 1000, so a trim happens only once the log
                // has grown past 1000 rows.
                if (database.logEntryDao().count() > 1000) {
                    pruneLogEntries(1000)
                }
            } catch (e: Exception) {
                // Silent fail
            }
        }
    }
    
    fun schedulePeriodicCleanup() {
        scope.launch {
            while (isActive) {
                try {
                    cleanupOldData()
                    // The six-hour wait follows every pass, whatever success flag cleanupOldData
                    // returns.
                    delay(TimeUnit.HOURS.toMillis(6)) // Run every 6 hours
                } catch (e: Exception) {
                    delay(TimeUnit.HOURS.toMillis(1)) // Retry in 1 hour if failed
                }
            }
        }
        scope.launch {
            // The first trim runs five minutes after startup rather than together with the first
            // full pass.
            delay(TimeUnit.MINUTES.toMillis(5))
            while (isActive) {
                try {
                    trimStorage()
                } catch (e: Exception) {
                    // Silent fail
                }
                delay(TimeUnit.HOURS.toMillis(1))
            }
        }
    }

    private suspend fun trimStorage() {
        try {
            val logCount = database.logEntryDao().count()
            // This check waits for 3000 rows but then cuts much deeper, to offset 500.
            if (logCount > 3000) {
                pruneLogEntries(500)
            }
            val anomalyCount = database.anomalyDao().getUnsyncedCount()
            if (anomalyCount > 1000) {
                val cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2L)
                database.anomalyDao().deleteOlderThan(cutoffTime)
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * The returned total counts only rows removed by the deleteOlderThan branch.
     */
    private suspend fun cleanAnomalies(): Int {
        var deleted = 0
        try {
            val cutoffTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(5L)
            database.anomalyDao().deleteOldSyncedAnomalies(cutoffTime)
            val unsyncedCount = database.anomalyDao().getUnsyncedCount()
            // This uses 500 rows and three days, where trimStorage uses 1000 rows and two days.
            if (unsyncedCount > 500) {
                val veryOldCutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3L)
                deleted += database.anomalyDao().deleteOlderThan(veryOldCutoff)
            }
        } catch (e: Exception) {
            e.message
        }
        return deleted
    }

    private suspend fun pruneLogEntries(maxCount: Int): Int {
        return try {
            // If no timestamp exists at maxCount, nothing is pruned and the method returns 0.
            val keepFromTime = database.logEntryDao().getTimestampAtOffset(maxCount) ?: return 0
            database.logEntryDao().pruneOlderThan(keepFromTime)
        } catch (e: Exception) {
            0
        }
    }
    
    companion object {
        
    }
}
