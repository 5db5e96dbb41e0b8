/*
 * Reads stored subscription transactions, gathers the signed-in agent's identity and device
 * metadata, and turns both into a CSV file in the app cache that is exposed through a FileProvider
 * content Uri. Control runs from shareTransactionHistory into exportTransactions, which calls
 * collectAgentContext, then buildCsvContent (escaping every cell through escapeCsv), then
 * writeExportFile (naming the file via sanitizeAgentId). The object keeps no state between calls,
 * so each export re-reads the database, preferences and auth. Any failure along that path becomes
 * a null result rather than an exception.
 */
package app.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import app.autoreply.UserProfileRepository
import app.cloud.DeviceInfoProvider
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the transaction history as CSV.
 *
 * Generates one full-history CSV (up to 1000 rows) with an agent/device header block
 * and returns a [Uri] ready to share via [Intent.ACTION_SEND].
 */
object TransactionCsvExporter {

    /**
     * Collected once per export and used twice: for the metadata header rows and for the file
     * name; null fields become empty cells.
     */
    private data class AgentContext(
        val email: String?,
        val phone: String?,
        val firebaseUid: String?,
        val deviceId: String,
        val deviceModel: String,
        val androidVersion: String,
        val appVersion: String,
        val operationMode: String
    )

    /**
     * rowCount is the number of transaction rows written, so it is never above 1000 and never
     * zero.
     */
    data class ExportResult(
        val uri: Uri,
        val rowCount: Int,
        val fileName: String
    )

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Builds a full-history CSV (up to 1000 rows), writes to cache, and opens
     * the system share sheet with title "Send transaction history".
     *
     * @return the row count exported, or `null` if there are no transactions or the export failed.
     */
    suspend fun shareTransactionHistory(context: Context): Int? {
        /**
         * Null covers both "no transactions" and "export failed", and in either case no share
         * sheet opens.
         */
        val result = exportTransactions(context) ?: return null
        val share = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, result.uri)
            putExtra(Intent.EXTRA_SUBJECT, "MyQuabevel transaction history (${result.rowCount})")
            putExtra(
                Intent.EXTRA_TEXT,
                "Attached: ${result.rowCount} transaction(s) exported from MyQuabevel on ${
                    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
                }."
            )
            // The read grant on the inner intent lets the receiving app open the content Uri it
            // gets in EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        /**
         * NEW_TASK is needed because the context may not be an Activity; the chooser repeats the
         * read grant.
         */
        val chooser = Intent.createChooser(share, "Send transaction history").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        /**
         * Starting an activity must happen on the main thread, while the export work above ran on
         * IO.
         */
        withContext(Dispatchers.Main) { context.startActivity(chooser) }
        return result.rowCount
    }

    /**
     * Builds the CSV, writes it to the cache directory, and returns a shareable [Uri].
     * Returns `null` if there are no transactions yet or the export failed.
     */
    suspend fun exportTransactions(context: Context): ExportResult? =
        withContext(Dispatchers.IO) {
            try {
                // Keeps the first 1000 entries in whatever order getAll returns them.
                val transactions = DatabaseProvider.get(context)
                    .subscriptionTransactionDao()
                    .getAll()
                    .take(1000)

                // Leaves the withContext block early, so no file is written and no Uri is made.
                if (transactions.isEmpty()) return@withContext null

                val agentContext = collectAgentContext(context)
                val csvContent   = buildCsvContent(transactions, agentContext)
                val exportFile   = writeExportFile(context, csvContent, agentContext)
                // The authority must match a FileProvider declared as packageName plus
                // ".fileprovider" whose paths cover cache/exports; otherwise this throws and the
                // catch below returns null.
                val uri          = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    exportFile
                )

                ExportResult(uri, transactions.size, exportFile.name)
            } catch (e: Exception) {
                // Database, file and provider errors all end here, so callers cannot tell a
                // failure from an empty history.
                Log.e("TransactionCsvExporter", "Transaction export failed", e)
                null
            }
        }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Collects agent identity and device metadata that will be embedded as a
     * header block in every exported CSV. Called from an IO-dispatcher coroutine.
     */
    private suspend fun collectAgentContext(context: Context): AgentContext {
        // If FirebaseAuth cannot be obtained, the export proceeds as if no user were signed in.
        val firebaseUser = try {
            FirebaseAuth.getInstance().currentUser
        } catch (e: Exception) { null }

        // A blank email counts as missing, so sanitizeAgentId falls through to phone or device id.
        val email    = firebaseUser?.email?.takeIf { it.isNotBlank() }
        val uid      = firebaseUser?.uid

        // Agent phone: Firebase Auth → user profile → local prefs
        val firestorePhone = if (uid != null) {
            // A failing or empty profile lookup yields null, letting the chain below try the next
            // phone source.
            try {
                UserProfileRepository(context).fetchProfile(uid)?.phoneNumber?.takeIf { it.isNotBlank() }
            } catch (e: Exception) {
                e.message
                null
            }
        } else null

        // The first non-blank value wins: auth phone, then profile phone, then user_prefs
        // "agent_phone", then app_prefs "last_mpesa_phone"; all missing leaves null.
        val agentPhone =
            firebaseUser?.phoneNumber?.takeIf { it.isNotBlank() }
                ?: firestorePhone
                ?: context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                    .getString("agent_phone", null)?.takeIf { it.isNotBlank() }
                ?: context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                    .getString("last_mpesa_phone", null)?.takeIf { it.isNotBlank() }

        val androidId = DeviceInfoProvider.getAndroidId(context)

        val rawManufacturer = Build.MANUFACTURER.orEmpty()
        val rawModel = Build.MODEL.orEmpty()
        // Avoids repeating the maker: "samsung" with "SM-A125F" gives "Samsung SM-A125F", while
        // "Google" with "Google Pixel" gives "Google Pixel"; an empty manufacturer always matches,
        // leaving just the model.
        val deviceModel = if (rawModel.lowercase(Locale.US).contains(rawManufacturer.lowercase(Locale.US))) {
            rawModel.replaceFirstChar { it.uppercase() }
        } else {
            "${rawManufacturer.replaceFirstChar { it.uppercase() }} $rawModel".trim()
        }

        // "STANDALONE" is used both when the key is missing and as the null fallback.
        val operationMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("app_mode", "STANDALONE") ?: "STANDALONE"

        return AgentContext(
            email = email,
            phone = agentPhone,
            firebaseUid = uid,
            deviceId = androidId,
            deviceModel = deviceModel,
            androidVersion = Build.VERSION.RELEASE ?: "?",
            appVersion = "4.0.25 (430)",
            operationMode = operationMode
        )
    }

    /**
     * Builds the full CSV string: a two-column metadata header followed by the
     * standard transaction rows.
     */
    private fun buildCsvContent(
        transactions: List<SubscriptionTransactionEntity>,
        agent: AgentContext
    ): String {
        // One formatter serves the header and every row, so all times use the device's default
        // time zone and locale.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val csv = StringBuilder()

        // ── Agent / device header block ──────────────────────────────────────
        csv.appendLine("Field,Value")
        csv.appendCsvRow("Generated",        dateFormat.format(Date()))
        csv.appendCsvRow("Agent Email",       agent.email ?: "")
        csv.appendCsvRow("Agent Phone",       agent.phone ?: "")
        csv.appendCsvRow("Firebase UID",      agent.firebaseUid ?: "")
        csv.appendCsvRow("Device ID",         agent.deviceId)
        csv.appendCsvRow("Device Model",      agent.deviceModel)
        csv.appendCsvRow("Android Version",   agent.androidVersion)
        csv.appendCsvRow("App Version",       agent.appVersion)
        csv.appendCsvRow("Operation Mode",    agent.operationMode)
        // Matches the number of data rows below, at most 1000.
        csv.appendCsvRow("Total Transactions", transactions.size.toString())
        // The blank line splits the file into two tables; tools reading one table will see a
        // second header row.
        csv.appendLine()  // blank separator

        // ── Transaction rows ─────────────────────────────────────────────────
        csv.appendLine("Date,Status,Plan Type,Plan Details,Amount (KES),Payment Method,Phone,Receipt,M-PESA Receipt,Error Type,Error Message,Retry Count,Completed At")
        transactions.forEach { transaction ->
            val date        = dateFormat.format(Date(transaction.createdAt))
            val status      = transaction.status
            val planType    = transaction.planType
            val planDetails = transaction.planDetails
            val amount      = transaction.amountKes.toString()
            // A checkout request id or a phone number marks the first payment label; with neither,
            // the second label is used.
            val paymentMode = when {
                !transaction.checkoutRequestId.isNullOrBlank() -> "M-PESA"
                !transaction.phoneNumber.isNullOrBlank()       -> "M-PESA"
                else                                           -> "Sambaza"
            }
            val phone       = transaction.phoneNumber ?: ""
            val receipt     = transaction.receipt
            val mpesaReceipt = transaction.mpesaReceipt ?: ""
            val errorType   = transaction.errorType ?: ""
            val errorMsg    = transaction.errorMessage ?: ""
            val retryCount  = transaction.retryCount.toString()
            val completed   = transaction.completedAt?.let { dateFormat.format(Date(it)) } ?: ""

            // Thirteen cells in the same order as the header line, each escaped so commas or
            // quotes inside values cannot shift columns.
            csv.appendLine(
                listOf(date, status, planType, planDetails, amount, paymentMode,
                       phone, receipt, mpesaReceipt, errorType, errorMsg, retryCount, completed)
                    .joinToString(",") { field -> escapeCsv(field) }
            )
        }

        return csv.toString()
    }

    /** Appends a `label,value` row to the builder (both fields escaped). */
    private fun StringBuilder.appendCsvRow(label: String, value: String) {
        // Both label and value go through escapeCsv, so an agent value containing a comma stays in
        // one cell.
        appendLine("${escapeCsv(label)},${escapeCsv(value)}")
    }

    /**
     * Writes [csvContent] to a timestamped file in the app's cache `exports/` directory.
     *
     * File name: `quabevel-transactions-<agentId>-<yyyy-MM-dd_HHmm>.csv`
     */
    private fun writeExportFile(context: Context, csvContent: String, agent: AgentContext): File {
        // The directory is created on first use; if it cannot be, the write below throws and the
        // export returns null.
        val exportDir = File(context.cacheDir, "exports").apply {
            if (!exists()) mkdirs()
        }

        val agentId   = sanitizeAgentId(agent)
        // Minute resolution means two exports for the same agent within one minute share a name,
        // and writeText replaces the earlier file.
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault()).format(Date())
        val exportFile = File(exportDir, "quabevel-transactions-$agentId-$timestamp.csv")
        exportFile.writeText(csvContent)

        return exportFile
    }

    /** Sanitizes [agent.email] / phone / deviceId into a safe filename segment. */
    private fun sanitizeAgentId(agent: AgentContext): String {
        val raw = when {
            agent.email?.isNotBlank() == true -> agent.email!!.replace("@", "_at_")
            agent.phone?.isNotBlank() == true -> "phone_${agent.phone!!.takeLast(9)}"
            else                              -> "dev_${agent.deviceId.takeLast(8)}"
        }
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", edge
        // underscores and dots are trimmed, length is capped at 64, and an empty result falls back
        // to "agent".
        return raw
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_', '.')
            .take(64)
            .ifBlank { "agent" }
    }

    /** CSV field escaping: wraps in quotes when necessary. */
    private fun escapeCsv(value: String): String {
        // Empty values stay empty rather than becoming a quoted pair.
        if (value.isEmpty()) return ""
        // Only commas, double quotes and line breaks force quoting; leading or trailing spaces are
        // left as they are.
        val needsQuoting = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        if (!needsQuoting) return value
        // Inner quotes are doubled, so He said "hi", becomes "He said ""hi"","; wrapped in outer
        // quotes.
        val escaped = value.replace("\"", "\"\"")
        return "\"$escaped\""
    }
}
