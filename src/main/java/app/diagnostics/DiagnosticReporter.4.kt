package app.diagnostics

import android.app.ApplicationExitInfo
import android.content.Context
import com.quabevel.bingwanext.data.local.AppDatabase
import fallbacks.FallbackNumberStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosticReporter(private val context: Context) {
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance must not be used from
     * concurrent coroutines on different threads.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    companion object {
        fun getAppMode(context: Context): String {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // A missing key falls back to "STANDALONE". The elvis operator covers the nullable
            // return type of getString.
            return prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }
    }

    private fun appendSlowQueries(sb: StringBuilder) {
        sb.appendLine()
        sb.appendLine("Queries over 500ms (name, duration, row count):")
        val logs = SlowCallLogger.getRecentLogs()
        if (logs.isEmpty()) {
            sb.appendLine("  (none)")
        } else {
            for (entry in logs) {
                sb.appendLine("  $entry")
            }
        }
    }

    private suspend fun appendStrandedFallbacks(sb: StringBuilder, db: AppDatabase) {
        // The report is appended only after every lookup succeeds. Any failure writes just the
        // single error line, with no partial report.
        try {
            val appMode = getAppMode(context)
            val offerFallbackNumbersMap = mutableMapOf<Long, MutableList<Long>>()
            
            // Map each fallback number to the offers that use it
            val offers = db.offerDao().getAll()
            for (offer in offers) {
                val fallbackList = FallbackNumberStore.getFallbackNumbers(context, offer.id)
                for (groupId in fallbackList) {
                    // Keys are stored as Long so they match the Long passed to the lookup lambda
                    // below. An offer listed twice under one number is recorded twice.
                    offerFallbackNumbersMap.getOrPut(groupId.toLong()) { mutableListOf() }.add(offer.id)
                }
            }
            
            // Numbers used by no offer resolve to an empty list rather than null.
            val report = FallbackReport(db, { number -> offerFallbackNumbersMap[number].orEmpty() })
            sb.append(report.buildReport(appMode))
        } catch (e: Exception) {
            sb.appendLine("Error reading stranded fallbacks: ${e.message}")
        }
    }

    private suspend fun appendPendingTransactions(sb: StringBuilder, db: AppDatabase) {
        // Any exception that escapes the inner queries writes the error line after whatever
        // sections were already appended.
        try {
            val now = System.currentTimeMillis()

            // PROCESSING transactions
            val processingTxList = try {
                // A failed query is treated as an empty list. The report continues, and the stuck
                // check then finds nothing.
                db.parsedMessageDao().getTransactionsByStatus("PROCESSING")
            } catch (e: Exception) {
                emptyList()
            }

            if (processingTxList.isNotEmpty()) {
                sb.appendLine("--- PROCESSING (${processingTxList.size}) ---")
                for (tx in processingTxList) {
                    // Integer division truncates to whole seconds, e.g. 125_400 ms ago prints
                    // "125s ago".
                    val ageStr = if (tx.ussdDialedAt != null) {
                        "${(now - tx.ussdDialedAt!!) / 1000}s ago"
                    } else "not dialed"
                    // A null amount prints as 0.0. Dividing by 100.0 gives Double output, e.g.
                    // 12_550 cents prints "KES 125.5".
                    sb.appendLine(
                        "  #${tx.id} | ${tx.receipt ?: "no-receipt"} | ${tx.offerName ?: "?"} | " +
                        "KES ${(tx.amountCents ?: 0L) / 100.0}"
                    )
                    sb.appendLine("    Started: $ageStr | Retry: ${tx.retryCount} | ${tx.customerName ?: ""}")
                }
            } else {
                sb.appendLine("(No transactions currently PROCESSING)")
            }
            sb.appendLine()

            // RETRYING transactions
            val retryingTxList = try {
                db.parsedMessageDao().getTransactionsByStatus("RETRYING")
            } catch (e: Exception) {
                emptyList()
            }

            if (retryingTxList.isNotEmpty()) {
                sb.appendLine("--- RETRYING (${retryingTxList.size}) ---")
                for (tx in retryingTxList) {
                    val nextRetryStr = if (tx.nextRetryAt != null) {
                        dateFormat.format(Date(tx.nextRetryAt!!))
                    } else "unknown"
                    // A nextRetryAt equal to now falls into the overdue branch as "OVERDUE by 0s".
                    val overdueStr = if (tx.nextRetryAt != null && tx.nextRetryAt!! > now) {
                        "${(tx.nextRetryAt!! - now) / 1000}s until retry"
                    } else if (tx.nextRetryAt != null) {
                        "OVERDUE by ${(now - tx.nextRetryAt!!) / 1000}s"
                    } else "no schedule"
                    sb.appendLine(
                        "  #${tx.id} | ${tx.receipt ?: "no-receipt"} | ${tx.offerName ?: "?"} | " +
                        "KES ${(tx.amountCents ?: 0L) / 100.0}"
                    )
                    sb.appendLine("    Retry #${tx.retryCount} | Next: $nextRetryStr ($overdueStr)")
                    sb.appendLine("    Error: ${tx.errorType ?: "none"} | ${tx.errorMessage ?: ""}")
                }
            } else {
                sb.appendLine("(No transactions currently RETRYING)")
            }

            // Stuck transactions (PROCESSING for > 2 min)
            val transactions = processingTxList.filter { tx ->
                tx.ussdDialedAt != null && (now - (tx.ussdDialedAt ?: 0L)) > 120_000L
            }

            // The stuck list reuses the PROCESSING rows fetched above, filtered to those dialed
            // more than 120_000 ms ago. Undialed rows are never flagged, and exactly 2 minutes
            // does not count.
            if (transactions.isNotEmpty()) {
                sb.appendLine()
                sb.appendLine("*** WARNING: ${transactions.size} transaction(s) stuck in PROCESSING for >2min ***")
                for (tx in transactions) {
                    sb.appendLine("  #${tx.id} stuck for ${(now - (tx.ussdDialedAt ?: now)) / 1000}s")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("Error checking stuck transactions: ${e.message}")
        }
    }

    private suspend fun appendTransactionLogs(sb: StringBuilder, db: AppDatabase) {
        try {
            // At most 100 entries are listed, in whatever order the DAO returns them.
            val logs = db.transactionLogDao().getRecentLogs(100)
            if (logs.isEmpty()) {
                sb.appendLine("(No transaction logs)")
                return
            }
            for (log in logs) {
                sb.appendLine("[${log.level}] ${dateFormat.format(Date(log.timestamp))} tx:${log.transactionId} ${log.tag}")
                sb.appendLine("  ${log.message}")
                val details = log.details
                if (details != null) {
                    sb.appendLine("  Details: $details")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("Error reading transaction logs: ${e.message}")
        }
    }

    private fun exitReasonName(reason: Int): String {
        return when (reason) {
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            else -> "UNKNOWN($reason)"
        }
    }
}
