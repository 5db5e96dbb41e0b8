package app.diagnostics

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.quabevel.bingwanext.data.local.AppDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Appends the logcat tail, the configured offers, the process exit history and the
// reversal invariants to a diagnostic report.
class DiagnosticReporter(
    private val context: Context,
    private val dateFormat: SimpleDateFormat
) {
    companion object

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
            // Each section catches its own failure and writes the message inline, so one bad
            // source never aborts the rest of the report.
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
            builder.append("Total: ${offers.size} | Active: ${offers.count { it.isActive }}\n\n")
            offers.sortedBy { it.name }
                .forEach { offer ->
                    val state = if (offer.isActive) "ON " else "OFF"
                    builder.append("[$state] ${offer.name}\n")
                    builder.append("  USSD: ${offer.ussdTemplate}\n")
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            builder.append("  (ApplicationExitInfo requires API 30)\n")
            return
        }
        try {
            val manager = context.getSystemService(ActivityManager::class.java)
            // A pid of 0 asks for exits of every process of this package, newest first, at most 5.
            // A null manager yields an empty list.
            val exits = manager?.getHistoricalProcessExitReasons(
                context.packageName, 0, 5
            ).orEmpty()
            if (exits.isEmpty()) {
                builder.append("  (none recorded)\n")
                return
            }
            // SimpleDateFormat is not thread-safe, so this formatter is created per call instead
            // of shared.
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
            // 86_400_000 ms is 24 hours, so the cutoff is exactly one day before now on the device
            // clock.
            val oneDayAgo = System.currentTimeMillis() - 86_400_000L
            val recent = reversedDao.countSince(oneDayAgo)
            builder.append("Latched reversals: $total total, $recent in last 24h\n")

            // Each row here is a reversed receipt that still has a live job, so any result at all
            // is reported as a violation. The listing is capped at 20 rows, but the count covers
            // them all.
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
                // This runs one lookup per reversal, so up to 30 extra queries. A missing local
                // transaction prints "none" rather than failing.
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

}
