/*
 * Reads and writes the parsed_messages table, one row per payment message and its USSD sale, whose
 * status string moves between values such as PENDING, PROCESSING, RETRYING, RESCHEDULED, SUCCESS,
 * FAILED, PENDING_RESOLUTION, AWAITING_TOPUP, EXPIRED and REVERSED through the update queries
 * here. Reads return bare entities, rows joined to offers through the WITH_OFFER prefix, or
 * aggregate rows through COUNTS and the summary queries. Functions returning Flow re-run their
 * query whenever Room records a write to a table they read; suspend functions read once.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import kotlinx.coroutines.flow.Flow

/** Parsed messages joined with their offer, as TransactionWithOffer reads them. */
private const val WITH_OFFER = """
    SELECT pm.id, pm.receipt, pm.amountCents, pm.msisdn, pm.customerName, pm.raw, pm.receivedAt,
        pm.ussdDialedAt, pm.ussdCompletedAt, pm.status, pm.errorType, pm.errorMessage, pm.retryCount,
        pm.nextRetryAt, pm.offerId, pm.priority, pm.finalUssdResponse, pm.commissionProcessed,
        pm.commissionCents, pm.mpesaTimestamp, COALESCE(pm.offerName, o.name) AS offerName,
        o.category AS offerCategory
    FROM parsed_messages pm LEFT JOIN offers o ON pm.offerId = o.id"""

/** Today's outcome counts; PENDING, PROCESSING and RETRYING count as pending. */
private const val COUNTS = """
    SELECT COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END), 0) AS successCount,
        COALESCE(SUM(CASE WHEN status IN ('PENDING', 'PROCESSING', 'RETRYING') THEN 1 ELSE 0 END), 0) AS pendingCount,
        COALESCE(SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END), 0) AS failedCount
    FROM parsed_messages WHERE receivedAt >= :since"""

@Dao
interface ParsedMessageDao {
    /**
     * With Room's default abort strategy a constraint conflict throws rather than replacing a row;
     * otherwise the new rowid comes back.
     */
    @Insert
    suspend fun insert(message: ParsedMessageEntity): Long

    /**
     * Null when no row matches; the two receipt lookups run the same query and, should several
     * rows share a receipt, take one with no set order.
     */
    @Query("SELECT * FROM parsed_messages WHERE id = :id")
    suspend fun getById(id: Long): ParsedMessageEntity?

    @Query("SELECT * FROM parsed_messages WHERE receipt = :receipt LIMIT 1")
    suspend fun getByReceipt(receipt: String): ParsedMessageEntity?

    @Query("SELECT * FROM parsed_messages WHERE receipt = :receipt LIMIT 1")
    suspend fun getTransactionByReceipt(receipt: String): ParsedMessageEntity?

    @Query("SELECT offerId FROM parsed_messages WHERE id = :id")
    suspend fun getOfferId(id: Long): Long?

    @Query("DELETE FROM parsed_messages WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    @Query("SELECT COUNT(*) FROM parsed_messages")
    suspend fun countAll(): Int

    /**
     * The status string is compared exactly, so a status no row holds gives 0.
     */
    @Query("SELECT COUNT(*) FROM parsed_messages WHERE status = :status")
    suspend fun countByStatus(status: String): Int

    /**
     * since is inclusive here, while countTransactionsAfter and getAllTransactionsAfter use a
     * strict bound: with since = 1000, a row received at 1000 counts here but not there.
     */
    @Query("SELECT COUNT(*) FROM parsed_messages WHERE status = :status AND receivedAt >= :since")
    suspend fun countByStatusSince(status: String, since: Long): Int

    /** Messages waiting for the USSD queue. */
    @Query("SELECT COUNT(*) FROM parsed_messages WHERE status = 'PENDING'")
    suspend fun countQueued(): Int

    @Query("SELECT COUNT(*) FROM parsed_messages WHERE receivedAt > :since")
    suspend fun countTransactionsAfter(since: Long): Int

    /**
     * With no SUCCESS rows, SUM yields SQL NULL and the caller gets null, unlike
     * successSumBetween, which COALESCEs to 0.
     */
    @Query("SELECT SUM(amountCents) FROM parsed_messages WHERE status = 'SUCCESS'")
    suspend fun totalAmountSuccess(): Long?

    @Query("SELECT * FROM parsed_messages ORDER BY receivedAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getAllTransactions(limit: Int, offset: Int): List<ParsedMessageEntity>

    @Query("SELECT * FROM parsed_messages WHERE receivedAt > :since ORDER BY receivedAt DESC")
    suspend fun getAllTransactionsAfter(since: Long): List<ParsedMessageEntity>

    /**
     * BETWEEN includes both ends, so a row at exactly start or end is returned.
     */
    @Query("SELECT * FROM parsed_messages WHERE receivedAt BETWEEN :start AND :end ORDER BY receivedAt DESC")
    suspend fun getAllTransactionsBetween(start: Long, end: Long): List<ParsedMessageEntity>

    @Query("SELECT * FROM parsed_messages WHERE status = 'FAILED' AND receivedAt > :since ORDER BY receivedAt DESC")
    suspend fun getFailedTransactionsAfter(since: Long): List<ParsedMessageEntity>

    @Query("SELECT * FROM parsed_messages WHERE status = 'FAILED' ORDER BY receivedAt DESC LIMIT :limit")
    suspend fun getRecentFailed(limit: Int): List<ParsedMessageEntity>

    @Query("SELECT * FROM parsed_messages WHERE status = :status ORDER BY receivedAt DESC")
    suspend fun getTransactionsByStatus(status: String): List<ParsedMessageEntity>

    /** PENDING and PROCESSING rows, highest priority and oldest first. */
    @Query("SELECT * FROM parsed_messages WHERE status IN ('PENDING', 'PROCESSING') ORDER BY priority DESC, receivedAt ASC")
    suspend fun getQueuedTransactions(): List<ParsedMessageEntity>

    /**
     * A row with null nextRetryAt never becomes ready, since NULL <= now is not true in SQL; one
     * due exactly at now is included.
     */
    @Query("SELECT * FROM parsed_messages WHERE status = 'RESCHEDULED' AND nextRetryAt <= :now")
    suspend fun getRescheduledReady(now: Long): List<ParsedMessageEntity>

    /** RETRYING rows whose retry time passed before [threshold]. */
    @Query("SELECT * FROM parsed_messages WHERE status = 'RETRYING' AND nextRetryAt < :threshold ORDER BY nextRetryAt ASC LIMIT :limit")
    suspend fun getStaleRetrying(threshold: Long, limit: Int): List<ParsedMessageEntity>

    /** PROCESSING rows dialed before [threshold]. */
    @Query("SELECT * FROM parsed_messages WHERE status = 'PROCESSING' AND ussdDialedAt < :threshold ORDER BY ussdDialedAt ASC LIMIT :limit")
    suspend fun getAbandonedProcessing(threshold: Long, limit: Int): List<ParsedMessageEntity>

    /** Returns 0 when the row is no longer an abandoned PROCESSING row. */
    @Query("UPDATE parsed_messages SET status = 'FAILED', ussdCompletedAt = :now WHERE id = :id AND status = 'PROCESSING' AND ussdDialedAt < :threshold")
    suspend fun forceFailAbandonedProcessing(id: Long, threshold: Long, now: Long): Int

    /** At start every PROCESSING row is left over from before; returns how many went back to PENDING. */
    @Query("UPDATE parsed_messages SET status = 'PENDING' WHERE status = 'PROCESSING'")
    suspend fun resetStaleProcessing(): Int

    /**
     * Only rows received strictly before cutoff expire; the return value is how many changed.
     */
    @Query("UPDATE parsed_messages SET status = 'EXPIRED' WHERE status = 'AWAITING_TOPUP' AND receivedAt < :cutoff")
    suspend fun expireAwaitingTopUps(cutoff: Long): Int

    /**
     * Once resolveTransaction has moved the row to PENDING, this returns null for the same
     * receipt.
     */
    @Query("SELECT * FROM parsed_messages WHERE receipt = :receipt AND status = 'PENDING_RESOLUTION' LIMIT 1")
    suspend fun findPendingResolutionByReceipt(receipt: String): ParsedMessageEntity?

    /** Stores the unmasked number; returns 0 when the row was no longer awaiting it. */
    @Query("UPDATE parsed_messages SET msisdn = :msisdn, msisdnResolved = 1, msisdnSource = :source, status = 'PENDING' WHERE id = :id AND status = 'PENDING_RESOLUTION'")
    suspend fun resolveTransaction(id: Long, msisdn: String, source: String): Int

    /** Top-ups handled by [workerId] since [since]. */
    @Query("SELECT receipt, status, offerName FROM parsed_messages WHERE originalWorkerId = :workerId AND offerName LIKE '%(Topped Up)%' AND receivedAt >= :since")
    suspend fun getResolvedTopUpsByWorker(workerId: String, since: Long): List<TopUpStatusUpdate>

    /**
     * One row per phone that has messages; phones with none are absent. Spend counts SUCCESS rows
     * only, while the purchase dates and totalPurchases include every status.
     */
    @Query("""
        SELECT msisdn AS phone, MIN(receivedAt) AS firstPurchase, MAX(receivedAt) AS lastPurchase,
            COUNT(*) AS totalPurchases, SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS successfulPurchases,
            COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN amountCents ELSE 0 END), 0) AS totalSpentCents
        FROM parsed_messages WHERE msisdn IN (:phones) GROUP BY msisdn
    """)
    suspend fun getSyncLifetimeExtras(phones: List<String>): List<CustomerLifetimeExtra>

    /**
     * Rows without an offerId are left out; every group has at least one row, so the plain SUMs
     * are never NULL.
     */
    @Query("""
        SELECT offerId, SUM(CASE WHEN status = 'SUCCESS' THEN 1 ELSE 0 END) AS successCount,
            SUM(CASE WHEN status = 'FAILED' THEN 1 ELSE 0 END) AS failedCount,
            COALESCE(SUM(CASE WHEN status = 'SUCCESS' THEN amountCents ELSE 0 END), 0) AS revenueCents
        FROM parsed_messages WHERE offerId IS NOT NULL GROUP BY offerId
    """)
    suspend fun getSyncStatsGroupedByOffer(): List<OfferSyncStats>

    /**
     * The LEFT JOIN keeps a row whose offer is gone, with offerCategory null; offerName is the
     * row's own name when set and the offer's otherwise. Receipts with no row are simply missing.
     */
    @Query("$WITH_OFFER WHERE pm.receipt IN (:receipts)")
    suspend fun getTransactionsWithOffersByReceipts(receipts: List<String>): List<TransactionWithOffer>

    @Query("$WITH_OFFER WHERE pm.receivedAt >= :since ORDER BY pm.receivedAt DESC")
    suspend fun getTransactionsWithOffersSince(since: Long): List<TransactionWithOffer>

    @Query("$WITH_OFFER WHERE pm.receivedAt >= :since ORDER BY pm.receivedAt DESC LIMIT 5")
    suspend fun recentFive(since: Long): List<TransactionWithOffer>

    /** The transaction list's filtered, keyset-paged query (ui.LogQueryBuilder). */
    @androidx.room.RawQuery
    suspend fun queryTransactions(query: androidx.sqlite.db.SupportSQLiteQuery): List<TransactionWithOffer>

    /**
     * Re-emits the newest limit rows since dayStart after each write to parsed_messages or offers.
     */
    @Query("$WITH_OFFER WHERE pm.receivedAt >= :dayStart ORDER BY pm.receivedAt DESC LIMIT :limit")
    fun observeRecentTransactionsSince(dayStart: Long, limit: Int): Flow<List<TransactionWithOffer>>

    /**
     * COALESCE turns each count into 0 instead of null when the window holds no rows.
     */
    @Query(COUNTS)
    suspend fun transactionsSinceCounts(since: Long): TransactionCounts

    @Query(COUNTS)
    fun observeTodayCounts(since: Long): Flow<TransactionCounts>

    /** Changes whenever a row is added, dialed, rescheduled, closed or reversed. */
    @Query("""
        SELECT COALESCE(MAX(id), 0) AS maxId, COALESCE(MAX(ussdDialedAt), 0) AS maxDialedAt,
            COALESCE(MAX(nextRetryAt), 0) AS maxNextRetryAt,
            COALESCE(SUM(CASE WHEN status IN ('PENDING', 'PROCESSING', 'RETRYING') THEN 1 ELSE 0 END), 0) AS openCount,
            COALESCE(SUM(CASE WHEN reversedAt IS NOT NULL THEN 1 ELSE 0 END), 0) AS reversedCount
        FROM parsed_messages
    """)
    /**
     * maxId tracks inserts, maxDialedAt dials, maxNextRetryAt reschedules, openCount closings and
     * reversedCount reversals; a write touching none of these, such as updateOfferName, leaves the
     * marker unchanged.
     */
    suspend fun ledgerChangeMarker(): LedgerChangeMarker

    /**
     * Half-open range: a SUCCESS row at from counts and one at to does not, so adjacent ranges
     * never count a row twice.
     */
    @Query("SELECT COALESCE(SUM(amountCents), 0) FROM parsed_messages WHERE status = 'SUCCESS' AND receivedAt >= :from AND receivedAt < :to")
    suspend fun successSumBetween(from: Long, to: Long): Long

    @Query("SELECT COUNT(*) FROM parsed_messages WHERE status = 'PENDING'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM parsed_messages WHERE status = 'PROCESSING'")
    fun observeProcessingCount(): Flow<Int>

    /**
     * Every row with this receipt becomes REVERSED whatever its status, which also drops it from
     * openCount; no match changes nothing.
     */
    @Query("UPDATE parsed_messages SET status = 'REVERSED', reversedAt = :now WHERE receipt = :receipt")
    suspend fun markReversedByReceipt(receipt: String, now: Long)

    @Query("UPDATE parsed_messages SET commissionProcessed = :processed WHERE id = :id")
    suspend fun updateCommissionProcessed(id: Long, processed: Boolean)

    /**
     * updateOfferId and updateOfferReference run the same statement.
     */
    @Query("UPDATE parsed_messages SET offerId = :offerId WHERE id = :id")
    suspend fun updateOfferId(id: Long, offerId: Long)

    @Query("UPDATE parsed_messages SET offerId = :offerId WHERE id = :id")
    suspend fun updateOfferReference(id: Long, offerId: Long)

    /**
     * A name set here wins over the offer table's name in every WITH_OFFER read.
     */
    @Query("UPDATE parsed_messages SET offerName = :name WHERE id = :id")
    suspend fun updateOfferName(id: Long, name: String)

    @Query("UPDATE parsed_messages SET originalWorkerId = :workerId WHERE id = :id")
    suspend fun updateOriginalWorkerId(id: Long, workerId: String)

    /**
     * Only status changes; timestamps, error fields and retry data keep their values.
     */
    @Query("UPDATE parsed_messages SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    /**
     * A null dialedAt keeps a PROCESSING row out of getAbandonedProcessing and
     * forceFailAbandonedProcessing, because NULL < threshold is never true.
     */
    @Query("UPDATE parsed_messages SET status = :status, ussdDialedAt = :dialedAt WHERE id = :id")
    suspend fun updateUssdDialStatus(id: Long, status: String, dialedAt: Long?)

    /**
     * Every listed column is overwritten, nulls included, so passing a null errorType clears an
     * earlier error.
     */
    @Query("""
        UPDATE parsed_messages SET status = :status, ussdCompletedAt = :completedAt, errorType = :errorType,
            errorMessage = :errorMessage, retryCount = :retryCount, nextRetryAt = :nextRetryAt,
            finalUssdResponse = :finalUssdResponse, priority = :priority, commissionCents = :commissionCents
        WHERE id = :id
    """)
    /**
     * A caller that omits priority or commissionCents resets them to 5 and 0.
     */
    suspend fun updateUssdStatus(
        id: Long, status: String, completedAt: Long?, errorType: String?, errorMessage: String?, retryCount: Int,
        nextRetryAt: Long?, finalUssdResponse: String?, priority: Int = 5, commissionCents: Long = 0
    )
}
