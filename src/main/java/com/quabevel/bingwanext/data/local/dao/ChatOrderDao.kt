/*
 * Persists chat orders and moves them through statuses such as AWAITING_PAYMENT, PAID, FULFILLING,
 * FULFILLED, FAILED, EXPIRED and CANCELLED with targeted UPDATE queries. Payment matching finds
 * the newest unexpired AWAITING_PAYMENT order for a msisdn, optionally with an exact amount, and
 * expireStaleOrders retires overdue ones. Observers get Flows filtered by status and by an
 * inclusive createdAt range, and syncFromServer writes server-reported fields over local ones.
 * Status is passed and stored as plain strings, so callers must use the exact spellings these
 * queries compare against.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import kotlinx.coroutines.flow.Flow

/**
 * Amounts are kept in cents as Long, and times are epoch milliseconds compared against
 * System.currentTimeMillis() defaults.
 */
@Dao
interface ChatOrderDao {

    /**
     * Returns the generated id. With no conflict strategy, a clashing key aborts the insert.
     */
    @Insert
    suspend fun insert(order: ChatOrderEntity): Long

    /**
     * Matches the row by primary key and writes every column from the entity, so stale fields in
     * the passed object overwrite newer ones.
     */
    @Update
    suspend fun update(order: ChatOrderEntity)

    /** Newest order belonging to the given chat session. */
    @Query("SELECT * FROM chat_orders WHERE sessionId = :sessionId ORDER BY createdAt DESC LIMIT 1")
    suspend fun getBySessionId(sessionId: Long): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE id = :orderId")
    suspend fun getById(orderId: Long): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE id IN (:orderIds)")
    suspend fun getByIds(orderIds: List<Long>): List<ChatOrderEntity>

    /**
     * Counts orders of every status.
     */
    @Query("SELECT COUNT(*) FROM chat_orders")
    suspend fun count(): Int

    /**
     * Newest first, capped at limit, which defaults to 5000.
     */
    @Query("SELECT * FROM chat_orders ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getAll(limit: Int = 5000): List<ChatOrderEntity>

    /**
     * Orders of the worker's chat sessions created strictly after since, oldest first.
     */
    @Query("SELECT * FROM chat_orders WHERE sessionId IN (SELECT id FROM chat_sessions WHERE workerDeviceId = :workerDeviceId) AND createdAt > :since ORDER BY createdAt ASC")
    suspend fun getUpdatedOrdersForWorker(workerDeviceId: String, since: Long): List<ChatOrderEntity>

    /**
     * Both the exact msisdn and the exact amount in cents must match, and the order must not have
     * expired. Among several live candidates the newest wins. For example, two 5000-cent orders
     * for the same number resolve to the later one.
     */
    @Query("SELECT * FROM chat_orders WHERE status = 'AWAITING_PAYMENT' AND customerMsisdn = :msisdn AND amountCents = :amountCents AND expiresAt > :currentTime ORDER BY createdAt DESC LIMIT 1")
    suspend fun findAwaitingPayment(msisdn: String, amountCents: Long, currentTime: Long = System.currentTimeMillis()): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE status = 'AWAITING_PAYMENT' AND customerMsisdn LIKE :msisdnPattern AND amountCents = :amountCents AND expiresAt > :currentTime ORDER BY createdAt DESC LIMIT 1")
    suspend fun findAwaitingPaymentByPattern(msisdnPattern: String, amountCents: Long, currentTime: Long = System.currentTimeMillis()): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE onlineOrderId = :onlineOrderId LIMIT 1")
    suspend fun findByOnlineOrderId(onlineOrderId: String): ChatOrderEntity?

    @Query("""
        SELECT * FROM chat_orders
        WHERE status = 'AWAITING_PAYMENT' AND customerMsisdn = :msisdn AND expiresAt > :currentTime
        ORDER BY createdAt DESC LIMIT 1
    """)
    /**
     * Ignores the amount, so it returns the newest live awaiting order for the msisdn whatever its
     * price. It returns null once expiresAt is not after currentTime.
     */
    suspend fun getAwaitingPaymentForCustomer(msisdn: String, currentTime: Long = System.currentTimeMillis()): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE jobId = :jobId LIMIT 1")
    suspend fun getByJobId(jobId: String): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE mpesaReceipt = :receipt AND mpesaReceipt IS NOT NULL LIMIT 1")
    suspend fun getByReceipt(receipt: String): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE createdAt >= :startTime AND createdAt <= :endTime ORDER BY createdAt DESC")
    fun observeOrdersByDateRange(startTime: Long, endTime: Long): Flow<List<ChatOrderEntity>>

    /**
     * Both date bounds are inclusive, as in observeOrdersByDateRange, and status must match
     * exactly.
     */
    @Query("SELECT * FROM chat_orders WHERE status = :status AND createdAt >= :startTime AND createdAt <= :endTime ORDER BY createdAt DESC")
    fun observeOrdersByStatusAndDateRange(status: String, startTime: Long, endTime: Long): Flow<List<ChatOrderEntity>>

    /**
     * Emits the whole table, newest first, again on every change to chat_orders.
     */
    @Query("SELECT * FROM chat_orders ORDER BY createdAt DESC")
    fun observeAllOrders(): Flow<List<ChatOrderEntity>>

    @Query("SELECT * FROM chat_orders WHERE status = :status ORDER BY createdAt DESC")
    fun observeOrdersByStatus(status: String): Flow<List<ChatOrderEntity>>

    /**
     * Emits one row per status that occurs in the range. A status with no orders is absent rather
     * than counted as zero.
     */
    @Query("SELECT status, COUNT(*) as count FROM chat_orders WHERE createdAt >= :startTime AND createdAt <= :endTime GROUP BY status ORDER BY status")
    fun getOrderCountsByStatusInRange(startTime: Long, endTime: Long): Flow<List<OrderStatusCount>>

    /**
     * Uses the same grouping across all orders, ignoring dates.
     */
    @Query("SELECT status, COUNT(*) as count FROM chat_orders GROUP BY status ORDER BY status")
    fun getOrderCountsByStatus(): Flow<List<OrderStatusCount>>

    /**
     * Changes only status; the receipt, timestamps, jobId and errorMessage keep their values.
     */
    @Query("UPDATE chat_orders SET status = :status WHERE id = :orderId")
    suspend fun updateStatus(orderId: Long, status: String)

    /**
     * Sets status PAID together with the receipt, transactionId and paidAt. A null transactionId
     * clears any stored one. The current status is not checked, so an EXPIRED or CANCELLED order
     * can still become PAID.
     */
    @Query("UPDATE chat_orders SET status = 'PAID', mpesaReceipt = :receipt, transactionId = :transactionId, paidAt = :paidAt WHERE id = :orderId")
    suspend fun markPaid(orderId: Long, receipt: String, transactionId: Long?, paidAt: Long = System.currentTimeMillis())

    /**
     * Records the job id in the same statement as the move to FULFILLING, so getByJobId can later
     * find this order.
     */
    @Query("UPDATE chat_orders SET status = 'FULFILLING', jobId = :jobId WHERE id = :orderId")
    suspend fun markFulfilling(orderId: Long, jobId: String)

    /**
     * Leaves the receipt and paidAt written by markPaid unchanged.
     */
    @Query("UPDATE chat_orders SET status = 'FULFILLED', fulfilledAt = :fulfilledAt WHERE id = :orderId")
    suspend fun markFulfilled(orderId: Long, fulfilledAt: Long = System.currentTimeMillis())

    /**
     * Overwrites any earlier errorMessage.
     */
    @Query("UPDATE chat_orders SET status = 'FAILED', errorMessage = :errorMessage WHERE id = :orderId")
    suspend fun markFailed(orderId: Long, errorMessage: String)

    /**
     * Only AWAITING_PAYMENT rows strictly past expiresAt change; returns the count. A row
     * expiring exactly at currentTime is neither expired here nor found by findAwaitingPayment.
     */
    @Query("UPDATE chat_orders SET status = 'EXPIRED' WHERE status = 'AWAITING_PAYMENT' AND expiresAt < :currentTime")
    suspend fun expireStaleOrders(currentTime: Long = System.currentTimeMillis()): Int

    /**
     * Cancels the listed orders whatever their current status. Returns the number of rows changed;
     * ids with no row are skipped.
     */
    @Query("UPDATE chat_orders SET status = 'CANCELLED' WHERE id IN (:orderIds)")
    suspend fun cancelOrders(orderIds: List<Long>): Int

    /**
     * Returns the number of rows deleted.
     */
    @Query("DELETE FROM chat_orders WHERE id IN (:orderIds)")
    suspend fun deleteByIds(orderIds: List<Long>): Int

    /**
     * The cutoff is exclusive, and orders of every status are removed, including unpaid ones.
     */
    @Query("DELETE FROM chat_orders WHERE createdAt < :cutoffTime")
    suspend fun deleteOldOrders(cutoffTime: Long)

    @Query("DELETE FROM chat_orders")
    suspend fun deleteAll()

    /** Applies the order state reported by the server to the local row. */
    @Query("""
        UPDATE chat_orders SET
            status = :status,
            mpesaReceipt = COALESCE(:receipt, mpesaReceipt),
            paidAt = :paidAt,
            fulfilledAt = :fulfilledAt,
            errorMessage = :errorMessage,
            jobId = COALESCE(:jobId, jobId)
        WHERE id = :orderId
    """)
    /**
     * A null receipt or jobId keeps the stored value, but paidAt, fulfilledAt and errorMessage
     * always overwrite, so a null errorMessage clears the stored one.
     */
    suspend fun syncFromServer(
        orderId: Long,
        status: String,
        receipt: String?,
        paidAt: Long,
        fulfilledAt: Long,
        errorMessage: String?,
        jobId: String?,
    )
}
