/*
 * Builds a plain-text support report for the app and hands it out as a shareable file. buildReport
 * walks a fixed list of sections and writes each into one shared StringBuilder. The sections draw
 * on the database, the settings stores, system services and in-memory trackers such as
 * EventLogger, SlowCallLogger and the continuous log writer. Most section writers catch their own
 * exceptions and print an error line, so one failing source leaves the rest of the report intact.
 * getShareUri builds the report, saves it under files/logs while pruning older reports, and
 * returns a FileProvider URI, or null if any step fails.
 */
package app.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.cloud.RetryCounter
import app.health.HealthChecker
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The injected dateFormat formats every report timestamp except process-exit times and the report
 * file name, which use their own patterns.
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
        return withContext(Dispatchers.Default) {
            // One database handle is fetched here and passed to every section that queries it.
            val db = DatabaseProvider.get(context)
            // The generation time is taken once before any section runs, so it marks the start of
            // collection rather than its end.
            val now = dateFormat.format(Date())
            val sb = StringBuilder()

            // ─── HEADER ─────────────────────────────────────────────
            sb.appendLine("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557")
            sb.appendLine("\u2551           MYBINGWA DIAGNOSTIC REPORT                        \u2551")
            sb.appendLine("\u2551           Generated: $now                  \u2551")
            sb.appendLine("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d")
            sb.appendLine()

            // ─── DEVICE & APP INFO ────────────────────────────────
            appendTitledBox(sb, "DEVICE & APP INFO")
            // Device info runs first, so the app mode line opens the body of the report.
            appendDeviceInfo(sb, db)

            // ─── CURRENT SETTINGS ──────────────────────────────────
            appendTitledBox(sb, "CURRENT SETTINGS")
            appendSettings(sb)

            // ─── CLOUD AUTH ────────────────────────────────────────
            appendTitledBox(sb, "CLOUD AUTH")
            // This summary comes from shared in-memory retry state and has no try of its own, so
            // an exception here ends buildReport.
            sb.appendLine(RetryCounter.sharedState.summary())

            // ─── AUTO-PILOT SETTINGS ──────────────────────────────
            appendTitledBox(sb, "AUTO-PILOT SETTINGS")
            appendAutoPilotSettings(sb, db)

            // ─── APP STATE ─────────────────────────────────────
            appendTitledBox(sb, "APP STATE")
            appendStateReport(sb, db)
            // The slow-call list shares the APP STATE box instead of getting a title of its own.
            appendSlowQueries(sb)

            // ─── STUCK / IN-PROGRESS TRANSACTIONS ───────────────────────
            appendTitledBox(sb, "STUCK / IN-PROGRESS TRANSACTIONS")
            appendPendingTransactions(sb, db)

            // ─── RECENT FAILED TRANSACTIONS ────────────────────────
            appendTitledBox(sb, "RECENT FAILED TRANSACTIONS (last 20)")
            appendFailedTransactions(sb, db)

            // ─── REVERSALS ─────────────────────────────────
            appendTitledBox(sb, "REVERSALS (last 30)")
            appendReversals(sb, db)

            // ─── STRANDED FALLBACKS ───────────────────────────────────
            appendTitledBox(sb, "STRANDED FALLBACKS")
            appendStrandedFallbacks(sb, db)

            // ─── OFFER CONFIGURATION ───────────────────────────
            appendTitledBox(sb, "OFFER CONFIGURATION")
            appendOffers(sb, db)

            // ─── DISPATCH DIAGNOSTICS ─────────────────────────────────
            appendTitledBox(sb, "DISPATCH DIAGNOSTICS (duplicate/idle-worker tracker)")
            // The dispatch text is EventLogger's session totals followed by its last kept events,
            // read under that object's lock.
            sb.appendLine(EventLogger.dispatchSummary())

            // ─── CONTINUOUS LOG OUTPUT ────────────────────────────────
            val writerRunning = LogcatReader.ContinuousLogger.isLogging()
            val verboseOn = try {
                // A failed settings read counts as verbose off, which selects the disabled-capture
                // advice below.
                AppSettings(context).verboseLogsEnabled.first()
            } catch (_: Exception) {
                false
            }
            val lastWrite = LogcatReader.ContinuousLogger.lastModifiedTime(context)
            // WriterWatchdog judges staleness from the newest write time compared with the current
            // clock.
            val watchdogStale = WriterWatchdog.isStale(
                lastWrite,
                System.currentTimeMillis(),
            )
            // Three outcomes follow. If the writer is not running, a warning box appears whose
            // advice depends on the verbose setting. If it is running with stale files, the normal
            // box appears with a frozen-files warning before the tail. If it is running with fresh
            // files, the box and tail appear alone.
            if (!writerRunning) {
                appendTitledBox(sb, "!! WARNING: CONTINUOUS WRITER NOT RUNNING !!")
                // Verbose on with no running writer means the capture thread died, so the advice
                // is to restart it through the toggle.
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
                appendTitledBox(sb, "CONTINUOUS LOG OUTPUT")
                // The frozen-files warning prints the newest write time and comes before the log
                // tail, so it is read first.
                if (watchdogStale) {
                    sb.appendLine("!! WARNING: continuous log files look frozen")
                    sb.appendLine("(newest write ${dateFormat.format(Date(lastWrite))}). Writer thread is alive;")
                    sb.appendLine("logcat may have stalled. Toggle Verbose Logs to force a respawn.")
                    sb.appendLine()
                }
                appendContinuousLogs(sb)
            }

            // ─── LOGCAT SNAPSHOT ───────────────────────────────
            appendTitledBox(sb, "LOGCAT SNAPSHOT (last 2000 lines)")
            appendLogcat(sb)
            // Process exit reasons are appended after the logcat text, inside the same box.
            appendProcessExits(sb)

            // ─── RECENT ANOMALIES ──────────────────────────────────
            appendTitledBox(sb, "RECENT ANOMALIES (last 50)")
            appendAnomaliesSection(sb, db)

            // ─── RECENT TRANSACTION LOGS ───────────────────────
            appendTitledBox(sb, "RECENT TRANSACTION LOGS (last 100)")
            appendTransactionLogs(sb, db)

            // ─── RECENT APP LOGS ──────────────────────────────
            appendTitledBox(sb, "RECENT APP LOGS (last 200)")
            appendAppLogsSection(sb, db)

            // ─── FOOTER ────────────────────────────────────────────
            sb.appendLine("\u2550".repeat(60))
            sb.appendLine("END OF DIAGNOSTIC REPORT")

            // The finished text becomes the value of withContext and therefore the return value of
            // buildReport.
            sb.toString()
        }
    }

    /**
     * Writes device, app, memory, battery, storage, network and logger status lines, plus
     * mode-specific connection details. One outer try covers the whole section, so an exception
     * midway keeps the lines already written and adds one error line after them.
     */
    private suspend fun appendDeviceInfo(sb: StringBuilder, database: com.quabevel.bingwanext.data.local.AppDatabase) {
        try {
            val checker = HealthChecker(context)
            val info = checker.collectDeviceInfo()

            // Mode is read first because both the header line and the WORKER and SERVER blocks
            // below depend on it, and a read failure labels it UNKNOWN.
            val mode = try { getAppMode(context) } catch (_: Exception) { "UNKNOWN" }

            sb.appendLine("*** MODE:       $mode ***")
            sb.appendLine()
            sb.appendLine("App Version:    ${info["app_version"]} (code: ${info["app_version_code"]})")
            // Build type comes from the debuggable flag of the installed application info.
            sb.appendLine("Build Type:     ${if ((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) "debug" else "release"}")
            sb.appendLine("Package:        ${context.packageName}")
            sb.appendLine("Android:        ${info["android_version"]}")
            sb.appendLine("Device:         ${info["device_manufacturer"]} ${info["device_model"]}")
            sb.appendLine("Brand:          ${info["device_brand"]}")
            sb.appendLine("CPU ABI:        ${info["cpu_abi"]}")
            sb.appendLine("Timezone:       ${info["timezone"]}")
            // Device id and email are read fresh from preferences here, with unknown as the
            // default, separately from the copies AnomalyReporter caches.
            sb.appendLine("Device ID:      ${context.getSharedPreferences("quabevel_device", Context.MODE_PRIVATE).getString("device_id", "unknown")}")
            sb.appendLine("User Email:     ${context.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).getString("user_email", "unknown")}")

            // Memory
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            val memInfo = android.app.ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memInfo)
            // 1048576 is bytes per mebibyte, so an availMem of 3221225472 gives 3072MB. If the
            // activity manager is missing, memInfo keeps its zero defaults and both values print
            // as 0MB.
            val availMB = memInfo.availMem / 1048576
            val totalMB = memInfo.totalMem / 1048576
            sb.appendLine("RAM Available:  ${availMB}MB / ${totalMB}MB")
            sb.appendLine("Low Memory:     ${memInfo.lowMemory}")

            // Battery
            val batteryStatus: Intent? = context.registerReceiver(null,
                android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED))
            // batteryStatus is the sticky battery broadcast returned by registering a null
            // receiver, which registers nothing. If it is null, level and scale fall back to -1.
            val level = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1) ?: -1
            // The percent is computed with integers: level 45 of scale 100 gives 45, and level 1
            // of scale 3 gives 33. A missing level or scale gives -1.
            val batteryPct = if (level >= 0 && scale > 0) (level * 100 / scale) else -1
            // Only the charging status counts, so a full battery left on the charger prints
            // without the charging note.
            val isCharging = batteryStatus?.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) ==
                    android.os.BatteryManager.BATTERY_STATUS_CHARGING
            sb.appendLine("Battery:        ${batteryPct}% ${if (isCharging) "(charging)" else ""}")

            // Storage
            val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
            // availableBytes is the space on the data partition that apps can use, converted to MB
            // the same way as the RAM figures.
            val freeMB = stat.availableBytes / 1048576
            sb.appendLine("Storage Free:   ${freeMB}MB")

            // Network
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
            val network = connectivityManager?.activeNetwork
            val caps = connectivityManager?.getNetworkCapabilities(network)
            // Transports are checked in this order, so a network that reports both WiFi and
            // cellular shows as WiFi. With no active network the capabilities are null and the
            // line reads None.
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
            val isStale = WriterWatchdog.isStale(lastWrite, System.currentTimeMillis())
            // This is the same three-way reading of writer state as in buildReport, condensed to
            // one line.
            val verboseStatus = when {
                !logActive -> "OFF (writer not running)"
                isStale -> "ON (writer alive, log files stale)"
                else -> "ON (continuous writer active)"
            }
            sb.appendLine("Verbose Logs:   $verboseStatus")
            // A last-write time of zero is skipped rather than printed as a date.
            if (lastWrite > 0) {
                sb.appendLine("Continuous log last write: ${dateFormat.format(Date(lastWrite))}")
            }

            // Worker connection status
            if (mode == "WORKER") {
                // Only WORKER mode prints the last server address saved in worker_prefs.
                // STANDALONE and UNKNOWN print neither connection block.
                val serverIp = context.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE)
                    .getString("last_server_ip", "unknown")
                sb.appendLine("Connected To:   $serverIp")
            }

            if (mode == "SERVER") {
                // The cutoff is now minus 60 seconds, so at 1,000,000 ms the DAO receives 940,000.
                // A failed count prints -1.
                val since = System.currentTimeMillis() - 60_000
                val activeWorkers = try { database.workerDao().getActiveWorkerCount(since) } catch (_: Exception) { -1 }
                sb.appendLine("Active Workers: $activeWorkers")

                try {
                    // A failure while listing workers is ignored so the section still ends
                    // normally. Each id is cut to its first 8 characters, and a lastSeen of zero
                    // reads never.
                    val allWorkers = database.workerDao().getAllWorkers()
                    for (w in allWorkers) {
                        val lastSeen = if (w.lastSeen > 0) dateFormat.format(Date(w.lastSeen)) else "never"
                        sb.appendLine("  - ${w.id.take(8)}... | ${w.deviceName} | ${w.status} | last: $lastSeen")
                    }
                } catch (_: Exception) {}
            }

        } catch (e: Exception) {
            // Only the exception message is kept, and a null message prints as null.
            sb.appendLine("Error collecting device info: ${e.message}")
        }
    }

    /**
     * Shows up to 20 recent failed transactions: first a count per error type, then one block for
     * each transaction.
     */
    private suspend fun appendFailedTransactions(sb: StringBuilder, database: com.quabevel.bingwanext.data.local.AppDatabase) {
        try {
            val failed = database.parsedMessageDao().getRecentFailed(20)
            if (failed.isEmpty()) {
                sb.appendLine("(No failed transactions)")
                return
            }

            // Group by error type
            val grouped = failed.groupBy { it.errorType ?: "UNKNOWN" }
            // groupBy keeps first-seen order, and a null error type is counted under UNKNOWN, the
            // same label each block uses.
            sb.appendLine("Error Type Breakdown:")
            for ((type, items) in grouped) {
                sb.appendLine("  $type: ${items.size}")
            }
            sb.appendLine()

            // List each failed transaction
            for (msg in failed) {
                val receivedAt = dateFormat.format(Date(msg.receivedAt))
                // A transaction that was never dialed shows never as its last attempt.
                val lastAttempt = if (msg.ussdDialedAt != null) dateFormat.format(Date(msg.ussdDialedAt)) else "never"

                // Amounts are stored in cents and divided as doubles, so 15050 prints KES 150.5
                // and a null amount prints 0.0.
                sb.appendLine("#${msg.id} | ${msg.receipt ?: "no-receipt"} | KES ${(msg.amountCents ?: 0L) / 100.0} | ${msg.customerName ?: "?"}")
                sb.appendLine("  Offer: ${msg.offerName ?: "unmatched"} | Error: ${msg.errorType ?: "UNKNOWN"}")
                sb.appendLine("  Received: $receivedAt | Last attempt: $lastAttempt | Retries: ${msg.retryCount}")
                if (msg.errorMessage != null) {
                    // Error text and USSD response are each cut to 150 characters to keep blocks
                    // short.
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

    /**
     * Each setting is the first value emitted by its flow. A read that throws skips every later
     * setting in this section, leaving the earlier lines followed by one error line.
     */
    private suspend fun appendSettings(sb: StringBuilder) {
        try {
            val settings = AppSettings(context)

            sb.appendLine("--- Timeouts & Retry ---")
            sb.appendLine("Session Timeout:      ${settings.sessionTimeoutSeconds.first()}s")
            sb.appendLine("Step Timeout:         ${settings.stepTimeoutSeconds.first()}s")
            sb.appendLine("USSD Speed Delay:     ${settings.ussdSpeedDelayMs.first()}ms")
            sb.appendLine("Retry Enabled:        ${settings.retryEnabled.first()}")
            sb.appendLine("Max Retry Count:      ${settings.maxRetryCount.first()}")
            sb.appendLine("Retry Delay Preset:   ${settings.retryDelayPreset.first()}")
            sb.appendLine("Carrier Max Retries:  ${settings.carrierMaxRetries.first()}")
            sb.appendLine("Carrier Retry Delay:  ${settings.carrierRetryDelaySeconds.first()}s")
            sb.appendLine()
            sb.appendLine("--- Retry Error Types ---")
            sb.appendLine("Retry TIMEOUT:            ${settings.retryTimeout.first()}")
            sb.appendLine("Retry CONNECTION:         ${settings.retryConnection.first()}")
            sb.appendLine("Retry SERVICE_UNAVAIL:    ${settings.retryServiceUnavailable.first()}")
            sb.appendLine("Retry TRY_AGAIN_LATER:    ${settings.retryTryAgainLater.first()}")
            sb.appendLine("Retry INSUFFICIENT_AIR:   ${settings.retryInsufficientAirtime.first()}")
            sb.appendLine("Retry INVALID_NUMBER:     ${settings.retryInvalidNumber.first()}")
            sb.appendLine("Retry ALREADY_RECOMMEND:  ${settings.retryAlreadyRecommended.first()}")
            sb.appendLine("Retry NO_FLOW_DEF:        ${settings.retryNoFlowDefinition.first()}")
            sb.appendLine("Retry UNKNOWN_RESULT:     ${settings.retryUnknownResult.first()}")
            sb.appendLine()
            sb.appendLine("--- Processing ---")
            sb.appendLine("Processing Mode:      ${settings.processingMode.first()}")
            sb.appendLine("Processing Paused:    ${settings.processingPaused.first()}")
            sb.appendLine("SMS Intake:           ${settings.smsIntakeEnabled.first()}")
            sb.appendLine("USSD Automation:      ${settings.ussdAutomationEnabled.first()}")
            sb.appendLine()
            sb.appendLine("--- SIM Configuration ---")
            sb.appendLine("SIM Selection:        ${settings.simSelection.first()}")
            sb.appendLine("SIM1 Receive Pay:     ${settings.sim1ReceivePayments.first()}")
            sb.appendLine("SIM2 Receive Pay:     ${settings.sim2ReceivePayments.first()}")
            sb.appendLine("SIM1 Run USSD:        ${settings.sim1RunUssd.first()}")
            sb.appendLine("SIM2 Run USSD:        ${settings.sim2RunUssd.first()}")
            sb.appendLine("SIM1 Auto-Reply:      ${settings.sim1AutoReply.first()}")
            sb.appendLine("SIM2 Auto-Reply:      ${settings.sim2AutoReply.first()}")
            sb.appendLine()
            sb.appendLine("--- Auto-Reply & SMS ---")
            sb.appendLine("Auto-Reply Enabled:   ${settings.autoReplyEnabled.first()}")
            sb.appendLine("Auto-Reply Partial:   ${settings.autoReplyPartial.first()}")
            sb.appendLine("SMS Confirmations:    ${settings.smsConfirmationsEnabled.first()}")
            sb.appendLine()
            sb.appendLine("--- SMS Type Processing ---")
            sb.appendLine("M-PESA Received:      ${settings.processMpesaReceived.first()}")
            sb.appendLine("Till Payments:        ${settings.processTillPayment.first()}")
            sb.appendLine("Paybill Payments:     ${settings.processPaybill.first()}")
            sb.appendLine("Buy Goods:            ${settings.processBuyGoods.first()}")
            sb.appendLine("Bonga Points:         ${settings.processBonga.first()}")
            sb.appendLine()
            sb.appendLine("--- Background ---")
            sb.appendLine("WorkManager Enabled:  ${settings.workManagerEnabled.first()}")
            sb.appendLine("Unmetered Only:       ${settings.workManagerUnmeteredOnly.first()}")

        } catch (e: Exception) {
            sb.appendLine("Error reading settings: ${e.message}")
        }
    }

    // ========================================================================
    // Auto-Pilot Settings
    // ========================================================================

    private suspend fun appendAutoPilotSettings(
        sb: StringBuilder,
        db: AppDatabase
    ) {
        // Offers are loaded once, up front, for name lookups. If that load fails the list is empty
        // and every target shows as ID:n.
        val store = AppSettings.SettingsStore
        val offers = try {
            db.offerDao().getAll()
        } catch (_: Exception) { emptyList() }

        try {
            sb.appendLine("--- Already Recommended Handling ---")

            // Auto Top-Up
            val topupEnabled = store.isAutoTopupEnabled(context)
            sb.appendLine("Auto Top-Up:          ${if (topupEnabled) "ON" else "OFF"}")
            if (topupEnabled) {
                // Only offers with at least one top-up target are listed, and each listed offer's
                // targets are read a second time for printing.
                val topupOffers = offers.filter { store.getTopupTargets(context, it.id).isNotEmpty() }
                topupOffers.forEach { offer ->
                    val targetIds = store.getTopupTargets(context, offer.id)
                    // Each target is an offer id, shown by its offer name.
                    val targetNames = targetIds.joinToString(", ") { findOfferName(offers, it) }
                    sb.appendLine("  ${offer.name} -> [$targetNames]")
                }
                // If the feature is on but no offer has targets, a placeholder prints instead of
                // an empty list.
                if (topupOffers.isEmpty()) {
                    sb.appendLine("  (no offers configured with top-up targets)")
                }
            }

            // Auto Fallback
            val fallbackEnabled = store.isAutoFallbackEnabled(context)
            sb.appendLine("Auto Fallback:        ${if (fallbackEnabled) "ON" else "OFF"}")
            if (fallbackEnabled) {
                val fallbackOffers = offers.filter { store.getFallbackTargets(context, it.id).isNotEmpty() }
                fallbackOffers.forEach { offer ->
                    val targetIds = store.getFallbackTargets(context, offer.id)
                    val targetNames = targetIds.joinToString(", ") { findOfferName(offers, it) }
                    sb.appendLine("  ${offer.name} -> [$targetNames]")
                }
                if (fallbackOffers.isEmpty()) {
                    sb.appendLine("  (no offers configured with fallback targets)")
                }
            }

            // Auto Reschedule
            val rescheduleEnabled = store.isAutoRescheduleEnabled(context)
            sb.appendLine("Auto Reschedule:      ${if (rescheduleEnabled) "ON" else "OFF"}")
            if (rescheduleEnabled) {
                val time = store.getRescheduleTime(context)
                sb.appendLine("  Time:     $time")
                val maxDays = store.getRescheduleMaxDays(context)
                sb.appendLine("  Max Days: $maxDays")
                val offerIds = store.getRescheduleOfferIds(context)
                // An empty reschedule offer list is shown as (all).
                if (offerIds.isNotEmpty()) {
                    val offerNames = offerIds.joinToString(", ") { findOfferName(offers, it) }
                    sb.appendLine("  Offers:   $offerNames")
                } else {
                    sb.appendLine("  Offers:   (all)")
                }
            }
            sb.appendLine()

            // Unmatched Payment Recovery
            sb.appendLine("--- Unmatched Payment Recovery ---")
            val unmatchedEnabled = store.isUnmatchedTopupEnabled(context)
            sb.appendLine("Enabled:              ${if (unmatchedEnabled) "ON" else "OFF"}")
            if (unmatchedEnabled) {
                // These limits are printed exactly as the store returns them, with a KES prefix.
                val maxPayment = store.getUnmatchedMaxPaymentAmount(context)
                sb.appendLine("  Max Payment:   KES $maxPayment")
                val maxGap = store.getUnmatchedMaxTopupGap(context)
                sb.appendLine("  Max Top-Up Gap: KES $maxGap")
                val maxOptions = store.getUnmatchedMaxOptions(context)
                sb.appendLine("  Max Options:   $maxOptions")
            }
        } catch (e: Exception) {
            sb.appendLine("Error reading auto-pilot settings: ${e.message}")
        }
    }

    // Appends the app state report: transaction, queue, offer and log counts and the health summary.
    // A count that cannot be read is reported as -1.
    private suspend fun appendStateReport(builder: StringBuilder, database: AppDatabase) {
        try {
            val pending = try { database.parsedMessageDao().countByStatus("PENDING") } catch (e: Exception) { -1 }
            val processing = try { database.parsedMessageDao().countByStatus("PROCESSING") } catch (e: Exception) { -1 }
            val retrying = try { database.parsedMessageDao().countByStatus("RETRYING") } catch (e: Exception) { -1 }
            val failed = try { database.parsedMessageDao().countByStatus("FAILED") } catch (e: Exception) { -1 }
            val success = try { database.parsedMessageDao().countByStatus("SUCCESS") } catch (e: Exception) { -1 }
            val total = try { database.parsedMessageDao().countAll() } catch (e: Exception) { -1 }
            // The active offers are loaded in full just to count them.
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
            // The health check sits outside the per-count tries, so its failure is caught by the
            // outer try and leaves the counts already written. Issues are joined with commas onto
            // one line.
            val health = healthChecker.checkHealth()
            builder.appendLine("App Healthy:        ${health.isHealthy}")
            if (health.issues.isNotEmpty()) {
                builder.appendLine("Issues:             ${health.issues.joinToString(", ")}")
            }
        } catch (e: Exception) {
            builder.appendLine("Error collecting app state: ${e.message}")
        }
    }

    /**
     * Prints each SlowCallLogger entry through its string form. There is no try here, so an
     * exception propagates into buildReport.
     */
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

    /**
     * Builds a reverse map from each fallback target to the offers that point at it, then lets
     * FallbackReport render the section for the current app mode.
     */
    private suspend fun appendStrandedFallbacks(sb: StringBuilder, db: AppDatabase) {
        try {
            val appMode = getAppMode(context)
            // Keys are target ids and values are the ids of the offers that use them.
            val offerFallbackNumbersMap = mutableMapOf<Long, MutableList<Long>>()
            
            // Map each fallback number to the offers that use it
            val offers = db.offerDao().getAll()
            for (offer in offers) {
                val fallbackList = AppSettings.getFallbackTargets(context, offer.id)
                for (groupId in fallbackList) {
                    // Offers 1 and 2 that both list target 7 give {7: [1, 2]}. toLong brings each
                    // target id to the map's key type.
                    offerFallbackNumbersMap.getOrPut(groupId.toLong()) { mutableListOf() }.add(offer.id)
                }
            }
            
            // The lookup returns an empty list for a target that no offer names, so FallbackReport
            // never receives null.
            val report = FallbackReport(db, { number -> offerFallbackNumbersMap[number].orEmpty() })
            // append adds no trailing newline, so the line breaks inside the report text decide
            // where the next box starts.
            sb.append(report.buildReport(appMode))
        } catch (e: Exception) {
            sb.appendLine("Error reading stranded fallbacks: ${e.message}")
        }
    }

    private suspend fun appendPendingTransactions(sb: StringBuilder, db: AppDatabase) {
        try {
            // One clock reading serves every age and countdown below, so they agree with one
            // another.
            val now = System.currentTimeMillis()

            // PROCESSING transactions
            val processingTxList = try {
                // A failed status query is treated as no rows, so that subsection prints its empty
                // message.
                db.parsedMessageDao().getTransactionsByStatus("PROCESSING")
            } catch (e: Exception) {
                emptyList()
            }

            if (processingTxList.isNotEmpty()) {
                sb.appendLine("--- PROCESSING (${processingTxList.size}) ---")
                for (tx in processingTxList) {
                    // Age runs from the dial time in whole seconds, so a dial 95,400 ms ago prints
                    // 95s ago.
                    val ageStr = if (tx.ussdDialedAt != null) {
                        "${(now - tx.ussdDialedAt!!) / 1000}s ago"
                    } else "not dialed"
                    sb.appendLine(
                        "  #${tx.id} | ${tx.receipt ?: "no-receipt"} | ${tx.offerName ?: "?"} | " +
                        "KES ${(tx.amountCents ?: 0L) / 100.0}"
                    )
                    // A missing customer name prints as an empty field.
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
                    // There are three cases. A future retry shows a countdown, so 30,500 ms ahead
                    // prints 30s until retry. A past or equal time shows OVERDUE, and an equal
                    // time gives 0s. No time at all shows no schedule.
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

            // Stuck means dialed strictly more than 120,000 ms ago, so 121 s counts and exactly
            // 120 s does not. A transaction never dialed is not counted, and only the PROCESSING
            // list loaded above is checked.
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

    /**
     * Shows up to 100 recent transaction log rows, each as a header line and the message, with a
     * Details line only when details is set.
     */
    private suspend fun appendTransactionLogs(sb: StringBuilder, db: AppDatabase) {
        try {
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

    /**
     * Turns an exit reason code into its constant's name. A code not listed here prints as UNKNOWN
     * followed by the number in parentheses.
     */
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

    /**
     * Asks LogcatReader for 2000 lines, matching the box title. Blank output gets a placeholder so
     * the box is never empty.
     */
    private suspend fun appendLogcat(builder: StringBuilder) {
        try {
            val logcatOutput = LogcatReader.readLogcatAsync(2000)
            if (logcatOutput.isBlank()) {
                builder.append("(Logcat buffer empty)\n")
            } else {
                builder.append(logcatOutput)
                builder.append("\n")
            }
        } catch (e: Exception) {
            builder.append("Error capturing logcat: ${e.message}\n")
        }
    }

    private suspend fun appendOffers(builder: StringBuilder, db: AppDatabase) {
        try {
            val offers = db.offerDao().getAll()
            if (offers.isEmpty()) {
                builder.append("(No offers configured)\n")
                return
            }
            // The header counts all offers and those marked active.
            builder.append("Total: ${offers.size} | Active: ${offers.count { it.isActive }}\n\n")
            // Offers are sorted by name so their order is the same from one report to the next.
            offers.sortedBy { it.name }
                .forEach { offer ->
                    val state = if (offer.isActive) "ON " else "OFF"
                    // ON carries a trailing space, so both states are three characters wide and
                    // offer names line up.
                    builder.append("[$state] ${offer.name}\n")
                    builder.append("  USSD: ${offer.ussdTemplate}\n")
                    // All three prices are cents divided as doubles, so 5000 prints 50.0.
                    builder.append(
                        "  Price: KES ${offer.priceCents / 100.0} | " +
                            "SAF: KES ${offer.safPriceCents / 100.0} | " +
                            "Commission: KES ${offer.commissionCents / 100.0}\n"
                    )
                    builder.append(
                        "  Category: ${offer.category} | Delivery: ${offer.deliveryMethod} | " +
                            "Success: ${offer.successCount} | Fail: ${offer.failureCount}\n"
                    )
                }
        } catch (e: Exception) {
            builder.append("Error reading offers: ${e.message}\n")
        }
    }

    private fun appendProcessExits(builder: StringBuilder) {
        builder.append("\n")
        builder.append("Last process exits (system, no customer data):\n")
        // getHistoricalProcessExitReasons exists only from API 30, so older devices get a note and
        // no query.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            builder.append("  (ApplicationExitInfo requires API 30)\n")
            return
        }
        try {
            val manager = context.getSystemService(ActivityManager::class.java)
            // pid 0 asks for exits of every process of the package, and 5 caps how many are
            // returned. A missing manager yields an empty list and the none message.
            val exits = manager?.getHistoricalProcessExitReasons(
                context.packageName, 0, 5
            ).orEmpty()
            if (exits.isEmpty()) {
                builder.append("  (none recorded)\n")
                return
            }
            // A separate pattern with seconds precision is used here instead of the injected
            // dateFormat.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            exits.forEach { info ->
                builder.append(
                    "  ${exitReasonName(info.reason)} at ${fmt.format(Date(info.timestamp))} " +
                        "importance=${info.importance} desc=${info.description ?: ""}\n"
                )
            }
        } catch (e: Exception) {
            builder.append("  (unavailable: ${e.message})\n")
        }
    }

    private suspend fun appendReversals(builder: StringBuilder, db: AppDatabase) {
        try {
            val reversedDao = db.reversedReceiptDao()
            val total = reversedDao.count()
            // 86,400,000 ms is 24 hours, so recent counts the reversals latched within the last
            // day.
            val oneDayAgo = System.currentTimeMillis() - 86_400_000L
            val recent = reversedDao.countSince(oneDayAgo)
            builder.append("Latched reversals: $total total, $recent in last 24h\n")

            // Any reversed receipt that still has a live job is reported as a violation. The count
            // covers every violation, but only the first 20 are listed.
            val violations = reversedDao.getReversedWithLiveJobs()
            if (violations.isEmpty()) {
                builder.append("Invariant OK: no reversed receipt has a live job\n")
            } else {
                builder.append(
                    "!! INVARIANT VIOLATION: ${violations.size} live job(s) on reversed receipt(s) !!\n"
                )
                violations.take(20).forEach { v ->
                    builder.append(
                        "  ${v.receipt} | job=${v.jobStatus} | reversed ${dateFormat.format(Date(v.reversedAt))}\n"
                    )
                }
            }
            builder.append("\n")

            val latest = reversedDao.getRecent(30)
            if (latest.isEmpty()) {
                builder.append("(No reversals recorded)\n")
                return
            }
            for (r in latest) {
                // Each of up to 30 reversals costs one receipt lookup, and a receipt with no local
                // transaction prints none.
                val tx = db.parsedMessageDao().getByReceipt(r.receipt)
                builder.append(
                    "${r.receipt} | KES ${(r.amountCents ?: 0L) / 100.0} | ${r.customerName ?: "?"}\n"
                )
                builder.append(
                    "  Reversed: ${dateFormat.format(Date(r.reversedAt))} | Source: ${r.source}\n"
                )
                builder.append(
                    "  Local tx: ${tx?.let { "#${it.id} status=${it.status}" } ?: "none"}\n"
                )
            }
        } catch (e: Exception) {
            builder.append("Error reading reversals: ${e.message}\n")
        }
    }

    /**
     * There is no try here, so a failing read of the log tail propagates into buildReport.
     */
    private fun appendContinuousLogs(sb: StringBuilder) {
        val tail = LogcatReader.ContinuousLogger.readLogTail(context)
        if (tail.isNotBlank()) {
            // Size is the character count divided by 1024, so it matches kilobytes only for
            // single-byte text.
            val sizeKb = tail.length / 1024
            sb.appendLine("--- Continuous log files (~${sizeKb}KB) ---")
            // The cap is counted in characters, and 1,000,000 / 1024 is about 976, the figure in
            // the truncation note. A 1,500,000-character tail prints a total of 1464KB and keeps
            // its final 1,000,000 characters.
            val maxContinuousChars = 1000000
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

    // ── Private helpers ────────────────────────────────────────────────────────

    private fun appendTitledBox(builder: StringBuilder, title: String) {
        // The leading blank line separates each box from the text of the section before it.
        builder.appendLine()
        builder.appendLine("\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
        builder.appendLine("│ $title")
        builder.appendLine("\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
    }

    /**
     * Shows up to 50 recent anomalies. Stack traces are cut to 500 characters, metadata prints as
     * stored text, and a blank line separates entries.
     */
    private suspend fun appendAnomaliesSection(builder: StringBuilder, db: AppDatabase) {
        try {
            val anomalies = db.anomalyDao().getRecentAnomalies(50)
            if (anomalies.isEmpty()) {
                builder.appendLine("(No anomalies recorded)")
            } else {
                anomalies.forEach { anomaly ->
                    builder.appendLine("[${anomaly.severity}] ${dateFormat.format(Date(anomaly.createdAt))} [${anomaly.category}]")
                    builder.appendLine("  ${anomaly.message}")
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

    /**
     * Shows up to 200 database log rows. Stack traces are cut to 300 characters, and no blank line
     * separates entries.
     */
    private suspend fun appendAppLogsSection(builder: StringBuilder, db: AppDatabase) {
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
        // Pruning runs before the new file is written. Existing reports are sorted newest first
        // and all but three are deleted, so five old reports become three, and the new one makes
        // four.
        val logsDir = File(context.filesDir, "logs").apply { mkdirs() }
        // Cleanup old reports (keep only last 3)
        logsDir.listFiles()?.filter { it.name.startsWith("diagnostic_report_") }
            ?.sortedWith(FileAgeComparator())
            ?.drop(3)
            ?.forEach { it.delete() }
        val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name has second precision, so two reports written in the same second share one file
        // and the later write replaces the earlier one.
        val reportFile = File(logsDir, "diagnostic_report_$dateStr.txt")
        reportFile.writeText(content)
        reportFile.absolutePath
        val sizeKb = reportFile.length() / 1024
        return reportFile
    }

    /**
     * Get the logs directory (for sharing, etc.).
     */
    fun getLogsDirectory(): File = File(context.filesDir, "logs")

    // ========================================================================
    // File I/O & Sharing
    // ========================================================================

    suspend fun getShareUri(): Uri? = withContext(Dispatchers.IO) {
        // Runs on IO for the file write, while buildReport switches to Default for its own work.
        // Any exception, including a FileProvider authority that does not match the manifest,
        // returns null.
        try {
            val content = buildReport()
            val file = writeReportFile(content)
            // The authority must equal the provider declared for this package, and the file must
            // sit under a path that provider exposes.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /** Reads the configured app mode, defaulting to STANDALONE. */
        fun getAppMode(context: Context): String {
            // getString is typed nullable, so the elvis supplies the same default again.
            return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }

        /**
         * This is a linear search by id. An id with no matching offer shows as ID followed by the
         * number, for example ID:42.
         */
        private fun findOfferName(offers: List<OfferEntity>, offerId: Long): String {
            return offers.firstOrNull { it.id == offerId }?.name ?: "ID:$offerId"
        }

        // The text the formatters below give for one id: the offer's name, as findOfferName.
        private fun summarizeList(items: List<*>, id: Long): CharSequence =
            findOfferName(items.filterIsInstance<OfferEntity>(), id)
    }

    /**
     * A function object that can serve as a joinToString transform. Each call filters items down
     * to OfferEntity and names the id the way findOfferName does.
     */
    class ListItemFormatter(private val items: List<*>) : (Long) -> CharSequence {
        fun formatItem(txnId: Long): CharSequence = summarizeList(items, txnId)
        override fun invoke(p1: Long): CharSequence = formatItem(p1)

}
    /**
     * Orders offers by name in ascending order using compareValues.
     */
    class OfferNameComparator : Comparator<OfferEntity> {
        override fun compare(a: OfferEntity, b: OfferEntity): Int = compareValues(a.name, b.name)
    }
    /**
     * The arguments are compared in reverse order, so newer files sort first, which is what
     * writeReportFile needs to keep the newest reports.
     */
    class FileAgeComparator : Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(b.lastModified(), a.lastModified())
    }
    /**
     * A missing key gives an empty list rather than null, the same contract as the lookup lambda
     * passed to FallbackReport.
     */
    class GroupLookup(private val groups: Map<Long, List<*>>) : (Long) -> List<*> {
        fun lookup(categoryId: Long): List<*> = groups[categoryId] ?: emptyList<Any>()
        override fun invoke(p1: Long): List<*> = lookup(p1)

}
    /**
     * Behaves the same as ListItemFormatter: non-offer items are ignored and unknown ids show as
     * ID:n.
     */
    class ListItemIdFormatter(private val items: List<*>) : (Long) -> CharSequence {
        fun formatItem(txnId: Long): CharSequence = summarizeList(items, txnId)
        override fun invoke(p1: Long): CharSequence = formatItem(p1)

}
    /**
     * Behaves the same as ListItemFormatter: non-offer items are ignored and unknown ids show as
     * ID:n.
     */
    class ListItemLabelFormatter(private val items: List<*>) : (Long) -> CharSequence {
        fun formatItem(txnId: Long): CharSequence = summarizeList(items, txnId)
        override fun invoke(p1: Long): CharSequence = formatItem(p1)

}
}
