package app.diagnostics

import android.database.Cursor

import androidx.sqlite.db.SimpleSQLiteQuery

import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.server.JobQueueManager

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Read-only report of "(Fallback)" payment rows and FALLBACK jobs in the local
 * database. Writes nothing.
 */
class FallbackReport(
    private val db: AppDatabase,
    // Offer ids that list the given offer as their fallback target. Used only
    // to INFER which offer a fallback replaced: the row stores only the
    // fallback offer name, never the original.
    private val fallbackSourcesFor: (Long) -> List<Long> = { emptyList() },
    private val rowLimit: Int = 1000,
    // The local scan is chunked by id range and bounded by time so a dump
    // always ends: whatever was not reached is named, never silently omitted.
    private val idChunkSize: Long = 20_000L,
    private val timeBudgetMillis: Long = 5_000L,
    private val clock: () -> Long = System::currentTimeMillis
) {
    // Locale.US keeps the digits ASCII whatever the device locale. Times use the device's default
    // time zone.
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    // Offers by id, used to infer the ORIGINAL offer and to label it. Loaded
    // lazily, on first use.
    private val offers: Map<Long, Map<String, String?>> by lazy {
        // This runs once per report instance, so offer changes made after the first lookup are not
        // seen by the same instance.
        queryRows("SELECT id, name, priceCents FROM offers")
            .associateBy { it["id"]!!.toLong() }
    }

    private fun offerLabel(offerId: Long): String =
        offers[offerId]?.get("name") ?: "id $offerId"

    private fun formatTime(millis: String?): String {
        val ms = millis?.toLongOrNull() ?: return "-"
        // A zero or negative stamp is treated as unset and shown as "-".
        return if (ms <= 0L) "-" else dateFormat.format(Date(ms))
    }

    // For example, 15050 cents prints as 150.50. A missing or non-numeric amount prints as ?.
    private fun formatAmount(cents: String?): String =
        cents?.toLongOrNull()?.let { String.format(Locale.US, "%.2f", it / 100.0) } ?: "?"

    /** Rows that look like other payments made by the same customer within ±1h. */
    private fun appendNearbyPayments(builder: StringBuilder, row: Map<String, String?>) {
        val tail = normalizeMsisdn(row["msisdn"])
        val receivedAt = row["receivedAt"]?.toLongOrNull()
        // A masked or short number is reported as not comparable rather than quietly showing no
        // nearby payments.
        if (tail == null || receivedAt == null) {
            builder.appendLine("  nearby: cannot compare (number masked or missing)")
            return
        }
        val keys = msisdnKeys(tail)
        // SQLite binds no list, so build one placeholder per key.
        val rows = queryRows(
            "SELECT receipt, amountCents, receivedAt, status, offerName FROM parsed_messages " +
                "WHERE msisdn IN (${keys.joinToString { "?" }}) " +
                "AND receivedAt BETWEEN ? AND ? AND id != ? ORDER BY receivedAt",
            *(keys + (receivedAt - 3_600_000L) + (receivedAt + 3_600_000L) +
                (row["rowId"]?.toLongOrNull() ?: -1L)).toTypedArray()
        )
        if (rows.isNotEmpty()) {
            builder.appendLine("  !! NEARBY PAYMENT(S): ${rows.size}")
            rows.forEach {
                // Integer division truncates toward zero, so a payment 30 seconds earlier prints
                // as +0min.
                val deltaMinutes = (it["receivedAt"]!!.toLong() - receivedAt) / 60_000
                builder.appendLine(
                    "     ${it["receipt"]} | KES ${formatAmount(it["amountCents"])} | " +
                        "${if (deltaMinutes >= 0) "+" else ""}${deltaMinutes}min | " +
                        "${it["status"]} | ${it["offerName"] ?: "?"}"
                )
            }
        }
    }

    /**
     * LOCAL mode. Everything reads this device's own parsed_messages and every
     * counter says so: this is a local scan.
     */
    private fun appendLocalSection(builder: StringBuilder) {
        val bounds = queryRows(
            "SELECT MIN(id) AS lo, MAX(id) AS hi FROM parsed_messages"
        ).first()
        val lo = bounds["lo"]?.toLongOrNull()
        val hi = bounds["hi"]?.toLongOrNull()
        val rows = mutableListOf<Map<String, String?>>()
        val statusTally = sortedMapOf<String, Int>()
        var fallbackCount = 0
        var stoppedAt: Long? = null
        if (lo != null && hi != null) {
            // Newest chunk first, walking down the ids: recent rows fill the
            // report and the older tail is the part cut off by the time budget.
            val deadline = clock() + timeBudgetMillis
            // This starts one past hi because the chunk query's upper bound is exclusive (id <
            // ringHi). With lo=1, hi=45000 and 20000-id chunks, it scans [25001,45001), then
            // [5001,25001), then [1,5001).
            var ringHi = hi + 1
            // The deadline is checked only between chunks, so a chunk already started always
            // finishes and the scan can run one query past the budget.
            while (ringHi > lo && clock() <= deadline) {
                // The clamp to lo stops the last chunk from reaching below the smallest id. The
                // lower bound is inclusive, so lo itself is scanned.
                val ringLo = maxOf(lo, ringHi - idChunkSize)
                queryRows(
                    "SELECT p.id AS rowId, p.receipt AS receipt, p.msisdn AS msisdn, " +
                        "p.amountCents AS amountCents, p.receivedAt AS receivedAt, " +
                        "p.status AS rowStatus, p.offerName AS offerName, " +
                        "p.ussdDialedAt AS ussdDialedAt, p.ussdCompletedAt AS ussdCompletedAt, " +
                        "p.errorType AS errorType, p.finalUssdResponse AS finalUssdResponse, " +
                        // Reversed by the row's own stamp or by reversed_receipts.
                        "(p.reversedAt IS NOT NULL OR r.receipt IS NOT NULL) AS reversed " +
                        "FROM parsed_messages p " +
                        "LEFT JOIN reversed_receipts r ON r.receipt = p.receipt " +
                        "WHERE p.id >= ? AND p.id < ? AND p.offerName LIKE '%(Fallback)%' " +
                        "ORDER BY p.id DESC",
                    ringLo, ringHi
                ).forEach { newest ->
                    fallbackCount++
                    val status = newest["rowStatus"] ?: "?"
                    statusTally[status] = (statusTally[status] ?: 0) + 1
                    // Every match is counted and tallied even past rowLimit, so the header total
                    // and the overflow note stay accurate when the list is cut.
                    if (rows.size < rowLimit) rows.add(newest)
                }
                ringHi = ringLo
            }
            // A loop that ends with ringHi still above lo stopped on the deadline. Every id from
            // ringHi up was scanned, so lo..ringHi-1 is the unscanned range.
            if (ringHi > lo) stoppedAt = ringHi
        }
        builder.appendLine(
            "--- Local \"(Fallback)\" rows on this device, newest first " +
                "($fallbackCount: ${statusTally.entries.joinToString { "${it.key}=${it.value}" }}) ---"
        )
        if (stoppedAt != null) {
            builder.appendLine(
                "!! INCOMPLETE: stopped after ${timeBudgetMillis / 1000}s at row id $stoppedAt; " +
                    "ids $lo..${stoppedAt - 1} were not scanned and are not counted."
            )
        }
        if (rows.isEmpty()) builder.appendLine("(none)")
        rows.forEach { row ->
            val reversed = if (row["reversed"] == "1") " | REVERSED" else ""
            builder.appendLine(
                "${row["receipt"]} | ${row["msisdn"] ?: "?"} | KES ${formatAmount(row["amountCents"])} | " +
                    "${row["rowStatus"]} | ${row["offerName"]}$reversed"
            )
            builder.appendLine(
                "  paid ${formatTime(row["receivedAt"])} | dialed ${formatTime(row["ussdDialedAt"])} | " +
                    "completed ${formatTime(row["ussdCompletedAt"])} | err=${row["errorType"] ?: "-"}"
            )
            // Whitespace collapses so one reply stays on one line.
            row["finalUssdResponse"]?.let {
                builder.appendLine(
                    "  reply: ${
                        it.replace(Regex("\\s+"), " ").take(200)
                    }"
                )
            }
            appendNearbyPayments(builder, row)
        }
        appendOverflowNote(builder, fallbackCount)
    }

    private fun appendServerSection(builder: StringBuilder) {
        // A FALLBACK job is only a candidate; the row's own status tells whether
        // the payment was delivered.
        val awaitingVerdict = queryRows(
            """
            SELECT COUNT(*) AS total,
                   COALESCE(SUM(p.status IS NULL OR p.status != 'SUCCESS'), 0) AS notDelivered
            FROM job_queue j
            LEFT JOIN parsed_messages p ON p.receipt = j.receipt
            LEFT JOIN reversed_receipts r ON r.receipt = j.receipt
            WHERE j.status = 'FALLBACK'
            """
        ).first()
        // This count is not limited by rowLimit, so it drives the overflow note for list A.
        val attempted = awaitingVerdict["total"]?.toIntOrNull() ?: 0
        val notDelivered = awaitingVerdict["notDelivered"] ?: 0
        val stamped = queryRows(
            "SELECT j.id AS jobId, j.receipt AS receipt, j.assignedTo AS assignedTo, " +
                "j.assignedAt AS assignedAt, j.completedAt AS stampedAt, " +
                "j.createdAt AS jobCreatedAt, j.offerName AS jobOfferName, " +
                "p.id AS rowId, p.msisdn AS msisdn, p.amountCents AS amountCents, " +
                "p.receivedAt AS receivedAt, p.status AS rowStatus, p.offerId AS offerId, " +
                "p.offerName AS offerName, p.originalWorkerId AS originalWorkerId, " +
                "p.ussdDialedAt AS ussdDialedAt, " +
                "(p.reversedAt IS NOT NULL OR r.receipt IS NOT NULL) AS reversed " +
                "FROM job_queue j " +
                "LEFT JOIN parsed_messages p ON p.receipt = j.receipt " +
                "LEFT JOIN reversed_receipts r ON r.receipt = j.receipt " +
                "WHERE j.status = 'FALLBACK' ORDER BY j.createdAt LIMIT ?",
            rowLimit
        )
        builder.appendLine(
            "--- A. Jobs stamped FALLBACK ($attempted; row not SUCCESS: $notDelivered) ---"
        )
        builder.appendLine("assignedTo=none does NOT prove the job never ran; check that worker's own export.")
        if (stamped.isEmpty()) builder.appendLine("(none)")
        stamped.forEach { row ->
            val reversed = if (row["reversed"] == "1") " | REVERSED" else ""
            builder.appendLine(
                "${row["receipt"]} | ${row["msisdn"] ?: "?"} | KES ${formatAmount(row["amountCents"])} | " +
                    "row=${row["rowStatus"] ?: "<no row>"}$reversed"
            )
            builder.appendLine(
                "  paid ${formatTime(row["receivedAt"])} | job created ${formatTime(row["jobCreatedAt"])} | " +
                    "stamped ${formatTime(row["stampedAt"])}"
            )
            builder.appendLine(
                "  fallback offer: ${row["offerName"] ?: row["jobOfferName"] ?: "?"} " +
                    "(id ${row["offerId"] ?: "?"}) | " +
                    "original (inferred): ${inferOriginalOffer(row)}"
            )
            builder.appendLine(
                "  assignedTo=${row["assignedTo"] ?: "none"} assignedAt=${formatTime(row["assignedAt"])} | " +
                    "originalWorker=${row["originalWorkerId"] ?: "?"} | " +
                    "dialed ${formatTime(row["ussdDialedAt"])}"
            )
            appendNearbyPayments(builder, row)
        }
        appendOverflowNote(builder, attempted)
        builder.appendLine()

        // B. PENDING (Fallback) rows whose job is neither live nor FALLBACK.
        val orphanTotal = queryRows("SELECT COUNT(*) AS total" + orphanFromClause)
            .first()["total"]?.toIntOrNull() ?: 0
        val orphanRows = queryRows(
            "SELECT p.id AS rowId, p.receipt AS receipt, p.msisdn AS msisdn, p.amountCents AS amountCents, " +
                "p.receivedAt AS receivedAt, p.status AS rowStatus, p.offerId AS offerId, " +
                "p.offerName AS offerName, p.originalWorkerId AS originalWorkerId, " +
                "p.ussdDialedAt AS ussdDialedAt, " +
                "j.status AS jobStatus, j.assignedTo AS assignedTo, " +
                "(p.reversedAt IS NOT NULL OR r.receipt IS NOT NULL) AS reversed" +
                orphanFromClause +
                " ORDER BY p.receivedAt LIMIT ?",
            rowLimit
        )
        builder.appendLine("--- B. PENDING \"(Fallback)\" rows with no live job and no FALLBACK job ($orphanTotal) ---")
        if (orphanRows.isEmpty()) builder.appendLine("(none)")
        orphanRows.forEach { row ->
            val reversed = if (row["reversed"] == "1") " | REVERSED" else ""
            builder.appendLine(
                "${row["receipt"]} | ${row["msisdn"] ?: "?"} | KES ${formatAmount(row["amountCents"])} | " +
                    "job=${row["jobStatus"] ?: "none"}$reversed"
            )
            builder.appendLine(
                "  paid ${formatTime(row["receivedAt"])} | dialed ${formatTime(row["ussdDialedAt"])}"
            )
            builder.appendLine(
                "  fallback offer: ${row["offerName"] ?: "?"} (id ${row["offerId"] ?: "?"}) | " +
                    "original (inferred): ${inferOriginalOffer(row)}"
            )
            builder.appendLine(
                "  assignedTo=${row["assignedTo"] ?: "none"} | originalWorker=${row["originalWorkerId"] ?: "?"}"
            )
            appendNearbyPayments(builder, row)
        }
        appendOverflowNote(builder, orphanTotal)
    }

    /**
     * Which offer a fallback replaced. The row stores only the fallback offer,
     * so the original is inferred from the offers that list it as a fallback
     * target and whose price equals the amount paid; `?` instead of a guess
     * otherwise.
     */
    private fun inferOriginalOffer(row: Map<String, String?>): String {
        // Without an offerId there is nothing to look up, so the result is ? rather than a guess.
        val fallbackOffer = row["offerId"]?.toLongOrNull() ?: return "?"
        val targets = fallbackSourcesFor(fallbackOffer)
        if (targets.isEmpty()) return "? (no offer lists this as a fallback target)"
        val paid = row["amountCents"]?.toLongOrNull()
        // When the row has no amount, paid is null and only targets whose price is missing or
        // unparsable match.
        val matching = targets.filter { offers[it]?.get("priceCents")?.toLongOrNull() == paid }
        return when {
            matching.isNotEmpty() -> matching.joinToString(" | ") { offerLabel(it) }
            else -> "? (price mismatch; targets of: " + targets.joinToString { offerLabel(it) } + ")"
        }
    }

    private fun appendOverflowNote(builder: StringBuilder, total: Int) {
        if (total > rowLimit) builder.appendLine("(+${total - rowLimit} more not shown)")
    }

    // trimIndent strips the shared indent of raw-string SQL and leaves one-line strings unchanged.
    // use closes the cursor even if reading throws.
    private fun queryRows(sql: String, vararg args: Any?): List<Map<String, String?>> =
        db.query(SimpleSQLiteQuery(sql.trimIndent(), args)).use { readRows(it) }

    // Every column of every row as text, keyed by column name.
    private fun readRows(cursor: Cursor): List<Map<String, String?>> {
        val rows = ArrayList<Map<String, String?>>(cursor.count)
        while (cursor.moveToNext()) {
            rows.add(
                (0 until cursor.columnCount).associate {
                    // NULL stays null rather than becoming text, so callers can fall back with ?:.
                    // Numeric columns come back as their text form.
                    cursor.getColumnName(it) to (if (cursor.isNull(it)) null else cursor.getString(it))
                }
            )
        }
        return rows
    }

    fun buildReport(mode: String): String {
        val builder = StringBuilder()
        builder.appendLine("Read-only. Contains customer numbers — never commit an export.")
        builder.appendLine("Nearby = another payment from the same number (last 9 digits) within ±1h.")
        builder.appendLine()
        // Any mode other than "SERVER" produces the local section.
        if (mode == "SERVER") appendServerSection(builder) else appendLocalSection(builder)
        return builder.toString()
    }

    companion object {
        // Job statuses that count as live, quoted for an SQL IN list.
        private val liveStatuses = JobQueueManager.activeStatuses().joinToString(",") { "'$it'" }

        // PENDING "(Fallback)" rows whose job is neither live nor FALLBACK.
        private val orphanFromClause =
            " FROM parsed_messages p" +
                " LEFT JOIN job_queue j ON j.receipt = p.receipt" +
                " LEFT JOIN reversed_receipts r ON r.receipt = p.receipt" +
                " WHERE p.status = 'PENDING' AND p.offerName LIKE '%(Fallback)%'" +
                " AND (j.status IS NULL OR j.status NOT IN ($liveStatuses, 'FALLBACK'))"

        /**
         * The last 9 digits of a number, so that the same number written in
         * different forms still matches. A masked number (containing `*`, `x`
         * or `X`) or one with fewer than 9 digits matches nothing.
         */
        fun normalizeMsisdn(msisdn: String?): String? {
            if (msisdn.isNullOrBlank()) return null
            // A masked number could match the wrong customer, so refuse it.
            if (msisdn.any { it == '*' || it == 'x' || it == 'X' }) return null
            // For example, "0712-345-678" keeps the digits "0712345678", and the tail is
            // "712345678".
            val digits = msisdn.filter { it.isDigit() }
            if (digits.length < 9) return null
            return digits.takeLast(9)
        }

        /**
         * These are the four spellings of the same tail. Matching is exact text, so a stored
         * number written any other way is not found.
         */
        fun msisdnKeys(tail: String): List<String> =
            listOf("254$tail", "0$tail", "+254$tail", tail)
    }
}
