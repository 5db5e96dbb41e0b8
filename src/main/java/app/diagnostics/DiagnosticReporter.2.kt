package app.diagnostics

import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Builds a plain-text support report from settings, the database, device services and the log
 * stores.
 */
class DiagnosticReporter(private val context: Context) {

    companion object {
        fun getAppMode(context: Context): String {
            // STANDALONE is used when the key is absent or its stored value is null.
            return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }
    }
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Sections are appended in a fixed order. Device info, failed transactions and persistent logs
     * catch their own errors and write them into the text.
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
        // Both null and empty produce the same placeholder line.
        if (entries == null || entries.isEmpty()) {
            sb.appendLine("(Session logs empty — no log setter wired or no logs this session)")
            return
        }
        sb.appendLine("(${entries.size} entries, oldest first)")
        for (entry in entries) {
            val time = dateFormat.format(Date(entry.timestamp))
            val levelChar = when (entry.level) {
                android.util.Log.VERBOSE -> "V"
                android.util.Log.DEBUG -> "D"
                android.util.Log.INFO -> "I"
                android.util.Log.WARN -> "W"
                android.util.Log.ERROR -> "E"
                else -> "?"
            }
            sb.appendLine("$time $levelChar/${entry.tag}: ${entry.message}")
        }
    }

    private fun appendPersistentLogs(sb: StringBuilder) {
        try {
            // Errors while reading become a line in the report rather than failing generate.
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

    private fun appendContinuousLogs(sb: StringBuilder) {
        val tail = LogcatReader.ContinuousLogger.readLogTail(context)
        if (tail.isNotBlank()) {
            // This is characters divided by 1024, not bytes, so multi-byte text makes the figure
            // only approximate.
            val sizeKb = tail.length / 1024
            sb.appendLine("--- Continuous log files (~${sizeKb}KB) ---")
            val maxContinuousChars = 1000000
            // The cap counts characters and keeps the newest end of the log. 1,000,000 / 1024 ≈
            // 976, which is where the "976KB" label comes from. For example, a 2,500,000-char tail
            // is reported as 2441KB and cut to its last 1,000,000 chars.
            if (tail.length > maxContinuousChars) {
                sb.appendLine("(Truncated to last 976KB of ${sizeKb}KB)")
                sb.appendLine(tail.substring(tail.length - maxContinuousChars))
            } else {
                sb.appendLine(tail)
            }
            sb.appendLine("--- End continuous logs ---")
        } else {
            sb.appendLine("(Continuous writer is active but no log data yet)")
        }
    }

    private suspend fun appendDeviceInfo(sb: StringBuilder, database: com.quabevel.bingwanext.data.local.AppDatabase) {
        // Any exception ends this section at that point. The error text is appended and the rest
        // of the report still runs.
        try {
            val checker = app.health.HealthChecker(context)
            val info = checker.collectDeviceInfo()

            // A failed mode read gives UNKNOWN, which skips both the WORKER and SERVER sections.
            val mode = try { getAppMode(context) } catch (_: Exception) { "UNKNOWN" }

            sb.appendLine("*** MODE:       $mode ***")
            sb.appendLine()
            sb.appendLine("App Version:    ${info["app_version"]} (code: ${info["app_version_code"]})")
            sb.appendLine("Build Type:     release")
            sb.appendLine("Package:        ${context.packageName}")
            sb.appendLine("Android:        ${info["android_version"]}")
            sb.appendLine("Device:         ${info["device_manufacturer"]} ${info["device_model"]}")
            sb.appendLine("Brand:          ${info["device_brand"]}")
            sb.appendLine("CPU ABI:        ${info["cpu_abi"]}")
            sb.appendLine("Timezone:       ${info["timezone"]}")
            sb.appendLine("Device ID:      ${context.getSharedPreferences("quabevel_device", Context.MODE_PRIVATE).getString("device_id", "unknown")}")
            sb.appendLine("User Email:     ${context.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).getString("user_email", "unknown")}")

            // Memory
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            val memInfo = android.app.ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memInfo)
            // 1048576 bytes is one MB, so 3,221,225,472 becomes 3072. Without an ActivityManager,
            // memInfo keeps its defaults.
            val availMB = memInfo.availMem / 1048576
            val totalMB = memInfo.totalMem / 1048576
            sb.appendLine("RAM Available:  ${availMB}MB / ${totalMB}MB")
            sb.appendLine("Low Memory:     ${memInfo.lowMemory}")

            // Battery
            val batteryStatus: Intent? = context.registerReceiver(null,
                android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
            // Registering a null receiver returns the last sticky battery broadcast without
            // subscribing. A null intent falls through to -1.
            val level = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Integer percent, e.g. level 45 and scale 50 give 90. It is -1 when either extra is
            // missing or the scale is zero, which avoids dividing by zero.
            val batteryPct = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
            // A null intent compares as not equal, so it reads as not charging.
            val isCharging = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ==
                    android.os.BatteryManager.BATTERY_STATUS_CHARGING
            sb.appendLine("Battery:        ${batteryPct}% ${if (isCharging) "(charging)" else ""}")

            // Storage
            val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
            val freeMB = stat.availableBytes / 1048576
            sb.appendLine("Storage Free:   ${freeMB}MB")

            // Network
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            val network = connectivityManager?.activeNetwork
            val caps = connectivityManager?.getNetworkCapabilities(network)
            // WiFi is tested first, so a network with several transports reports the first match
            // in this order.
            val netType = when {
                caps == null -> "None"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "Other"
            }
            sb.appendLine("Network:        $netType")

            // Continuous logger status
            val logActive = LogcatReader.ContinuousLogger.isLogging()
            val lastWrite = LogcatReader.ContinuousLogger.lastModifiedTime(context)
            val isStale = StaleChecker.isStale(lastWrite, System.currentTimeMillis())
            // A stopped writer takes precedence over staleness.
            val verboseStatus = when {
                !logActive -> "OFF (writer not running)"
                isStale -> "ON (writer alive, log files stale)"
                else -> "ON (continuous writer active)"
            }
            sb.appendLine("Verbose Logs:   $verboseStatus")
            // A zero or negative time means there was never a write, so the line is omitted.
            if (lastWrite > 0) {
                sb.appendLine("Continuous log last write: ${dateFormat.format(Date(lastWrite))}")
            }

            // Worker connection status
            if (mode == "WORKER") {
                val serverIp = context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE)
                    .getString("last_server_ip", "unknown")
                sb.appendLine("Connected To:   $serverIp")
            }

            if (mode == "SERVER") {
                // Workers seen within the last 60 seconds count as active.
                val since = System.currentTimeMillis() - 60_000
                // -1 marks a failed count query, not zero workers.
                val activeWorkers = try { database.workerDao().getActiveWorkerCount(since) } catch (_: Exception) { -1 }
                sb.appendLine("Active Workers: $activeWorkers")

                try {
                    val allWorkers = database.workerDao().getAllWorkers()
                    for (w in allWorkers) {
                        val lastSeen = if (w.lastSeen > 0) dateFormat.format(Date(w.lastSeen)) else "never"
                        // Only the first 8 characters of the worker id are shown.
                        sb.appendLine("  - ${w.id.take(8)}... | ${w.deviceName} | ${w.status} | last: $lastSeen")
                    }
                } catch (_: Exception) {}
            }

        } catch (e: Exception) {
            sb.appendLine("Error collecting device info: ${e.message}")
        }
    }

    private suspend fun appendFailedTransactions(sb: StringBuilder, database: com.quabevel.bingwanext.data.local.AppDatabase) {
        try {
            // The limit of 20 matches the section header.
            val failed = database.parsedMessageDao().getRecentFailed(20)
            if (failed.isEmpty()) {
                sb.appendLine("(No failed transactions)")
                return
            }

            // Group by error type
            val grouped = failed.groupBy { it.errorType ?: "UNKNOWN" }
            sb.appendLine("Error Type Breakdown:")
            for ((type, items) in grouped) {
                sb.appendLine("  $type: ${items.size}")
            }
            sb.appendLine()

            // List each failed transaction
            for (msg in failed) {
                val receivedAt = dateFormat.format(Date(msg.receivedAt))
                val lastAttempt = if (msg.ussdDialedAt != null) dateFormat.format(Date(msg.ussdDialedAt)) else "never"

                // Cents become a Double, so 12550 prints as 125.5 and a null amount prints as 0.0.
                sb.appendLine("#${msg.id} | ${msg.receipt ?: "no-receipt"} | KES ${(msg.amountCents ?: 0L) / 100.0} | ${msg.customerName ?: "?"}")
                sb.appendLine("  Offer: ${msg.offerName ?: "unmatched"} | Error: ${msg.errorType ?: "UNKNOWN"}")
                sb.appendLine("  Received: $receivedAt | Last attempt: $lastAttempt | Retries: ${msg.retryCount}")
                if (msg.errorMessage != null) {
                    // Each message and USSD response is cut to its first 150 characters.
                    sb.appendLine("  Message: ${msg.errorMessage.take(150)}")
                }
                if (msg.finalUssdResponse != null) {
                    sb.appendLine("  USSD Response: ${msg.finalUssdResponse.take(150)}")
                }
                sb.appendLine()
            }
        } catch (e: Exception) {
            sb.appendLine("Error reading failed transactions: ${e.message}")
        }
    }

}
