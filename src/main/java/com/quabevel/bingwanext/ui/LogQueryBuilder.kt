/*
 * Builds a parameterised SQLite query that pages through `parsed_messages` rows, each joined with
 * its offer. A `Request` picks the filters (worker, status bucket, search kind, time window), the
 * sort order and an optional cursor taken from the last row of the previous page. `buildQuery`
 * appends SQL fragments and their bound values in the same order, so each `?` lines up with its
 * entry in `args`. The result is a `SimpleSQLiteQuery` ready to run.
 */
package com.quabevel.bingwanext.ui

import app.dashboard.InputKind
import app.dashboard.TransactionSearch
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

/**
 * Builder for dynamic SQL queries on parsed messages.
 * Supports multi-filter queries with cursor-based pagination.
 * All parameters are bound to prevent SQL injection.
 */
object LogQueryBuilder {
    /**
     * Filter, sort and paging inputs. Which cursor fields count depends on `sort`: the time sorts
     * need `cursorReceivedAt` and `cursorId`, the amount sorts need `cursorAmount` and `cursorId`.
     */
    data class Request(
        // Status filter ('All', 'Pending', 'Awaiting', 'Masked', 'Topped Up', 'Fallback', 'Shop' or a raw status)
        val status: String,
        // Search input variant
        val search: TransactionSearch,
        val startTime: Long?,
        val endTime: Long?,
        // Sort mode: OLDEST, AMOUNT_HIGH, AMOUNT_LOW; anything else sorts newest first
        val sort: String,
        // Cursor column values (receivedAt for time; amountCents for amount + id)
        val cursorReceivedAt: Long?,
        val cursorId: Long?,
        val cursorAmount: Long?,
        val limit: Int = 100,
        // When set, only show messages where originalWorkerId matches
        val workerId: String? = null
    )

    fun buildQuery(request: Request): SupportSQLiteQuery {
        /**
         * SQL text and `args` must grow in step; every `?` appended needs exactly one value added
         * here, in the same order.
         */
        val args = mutableListOf<Any?>()
        val sql = StringBuilder()

        // Base query with JOIN to offers table for offerName and offerCategory
        sql.append("""
SELECT
    pm.id, pm.receipt, pm.amountCents, pm.msisdn, pm.customerName,
    CASE
        WHEN pm.raw LIKE 'Chat Order:%' THEN 'Chat Order:'
        WHEN pm.raw LIKE 'Online Order:%' THEN 'Online Order:'
        WHEN pm.raw LIKE 'Shop Order:%' THEN 'Shop Order:'
        ELSE ''
    END as raw,
    pm.receivedAt, pm.ussdDialedAt, pm.ussdCompletedAt, pm.status,
    pm.errorType, pm.errorMessage, pm.retryCount, pm.nextRetryAt,
    pm.offerId, pm.priority, NULL as finalUssdResponse,
    pm.commissionProcessed, pm.commissionCents, pm.mpesaTimestamp,
    COALESCE(pm.offerName, o.name) as offerName, o.category as offerCategory
FROM parsed_messages pm
LEFT JOIN offers o ON pm.offerId = o.id
WHERE (pm.customerName != 'Subscription Payment' OR pm.customerName IS NULL)
""".trimIndent())

        val workerId = request.workerId
        /**
         * A null or empty worker id applies no worker filter.
         */
        if (!workerId.isNullOrEmpty()) {
            sql.append(" AND pm.originalWorkerId = ?")
            args.add(workerId)
        }
        /**
         * The status is bound eight times, once per `?`, which is why `repeat(8)` follows. Unknown
         * labels fall through to `UPPER(?)`, so "failed" matches status 'FAILED'.
         */
        sql.append("AND (\n  ? = 'All' OR\n  (? = 'Pending' AND pm.status IN ('PENDING', 'PROCESSING', 'UPLOADED')) OR\n  (? = 'Awaiting' AND pm.status = 'AWAITING_TOPUP') OR\n  (? = 'Masked' AND pm.status = 'PENDING_RESOLUTION') OR\n  (? = 'Topped Up' AND COALESCE(pm.offerName, '') LIKE '%(Topped Up)%') OR\n  (? = 'Fallback' AND COALESCE(pm.offerName, '') LIKE '%(Fallback)%') OR\n  (? = 'Shop' AND (\n       pm.raw LIKE 'Chat Order:%' OR\n       pm.raw LIKE 'Online Order:%' OR\n       pm.raw LIKE 'Shop Order:%' OR\n       COALESCE(pm.offerName, '') = 'SMS Shop Order' OR\n       COALESCE(pm.offerName, '') = 'Shop Order Update'\n  )) OR\n  pm.status = UPPER(?)\n)")
        repeat(8) { args.add(request.status) }

        when (request.search.kind) {
            InputKind.PHONE -> {
                sql.append(" AND (")
                // Each phone prefix becomes one `LIKE` test, and the tests are joined with OR
                // inside a single bracket.
                request.search.phonePrefixes.forEachIndexed { i, pfx ->
                    if (i > 0) sql.append(" OR ")
                    sql.append("pm.msisdn LIKE ?"); args.add(pfx)
                }
                sql.append(")")
            }
            InputKind.RECEIPT -> {
                // The bound value is the whole pattern, so any wildcard must already be in
                // `receiptPrefix`; a backslash makes a following % or _ literal.
                sql.append(" AND pm.receipt LIKE ? ESCAPE '\\'")
                args.add(request.search.receiptPrefix)
            }
            InputKind.NAME -> {
                // Wrapping the pattern in % on both sides makes the name match anywhere in
                // `customerName`.
                sql.append(" AND pm.customerName LIKE '%' || ? || '%' ESCAPE '\\'")
                args.add(request.search.namePattern)
            }
            else -> {}
        }

        sql.append(" AND pm.receivedAt >= ? AND pm.receivedAt <= ?")
        /**
         * A missing bound widens the window to 0 or `Long.MAX_VALUE`, so both placeholders are
         * always present.
         */
        args.add(request.startTime ?: 0L)
        args.add(request.endTime ?: Long.MAX_VALUE)

        // Cursor-based pagination
        val hasTimeCursor = (request.cursorReceivedAt != null && request.cursorId != null)
        /**
         * Keyset paging uses `id` as a tie-breaker. For newest-first with cursor (1000, 42), the
         * next page holds rows with receivedAt < 1000, or receivedAt = 1000 and id < 42. Any
         * unrecognised `sort` value takes the newest-first branch.
         */
        when (request.sort) {
            "OLDEST" -> {
                if (hasTimeCursor) {
                    sql.append(" AND (pm.receivedAt > ? OR (pm.receivedAt = ? AND pm.id > ?))")
                    args.add(request.cursorReceivedAt); args.add(request.cursorReceivedAt); args.add(request.cursorId)
                }
                sql.append(" ORDER BY pm.receivedAt ASC, pm.id ASC")
            }
            "AMOUNT_HIGH" -> {
                if (request.cursorAmount != null && request.cursorId != null) {
                    // Null amounts compare as 0, so `cursorAmount` must be the coalesced amount of
                    // the last row, or those rows repeat or get skipped.
                    sql.append(" AND (COALESCE(pm.amountCents, 0) < ? OR (COALESCE(pm.amountCents, 0) = ? AND pm.id < ?))")
                    args.add(request.cursorAmount); args.add(request.cursorAmount); args.add(request.cursorId)
                }
                sql.append(" ORDER BY COALESCE(pm.amountCents, 0) DESC, pm.id DESC")
            }
            "AMOUNT_LOW" -> {
                if (request.cursorAmount != null && request.cursorId != null) {
                    sql.append(" AND (COALESCE(pm.amountCents, 0) > ? OR (COALESCE(pm.amountCents, 0) = ? AND pm.id > ?))")
                    args.add(request.cursorAmount); args.add(request.cursorAmount); args.add(request.cursorId)
                }
                sql.append(" ORDER BY COALESCE(pm.amountCents, 0) ASC, pm.id ASC")
            }
            else -> { // newest first
                if (hasTimeCursor) {
                    sql.append(" AND (pm.receivedAt < ? OR (pm.receivedAt = ? AND pm.id < ?))")
                    args.add(request.cursorReceivedAt); args.add(request.cursorReceivedAt); args.add(request.cursorId)
                }
                sql.append(" ORDER BY pm.receivedAt DESC, pm.id DESC")
            }
        }

        /**
         * The limit is bound as a parameter, with a default of 100.
         */
        sql.append(" LIMIT ?")
        args.add(request.limit)

        return SimpleSQLiteQuery(sql.toString(), args.toTypedArray())
    }
}
