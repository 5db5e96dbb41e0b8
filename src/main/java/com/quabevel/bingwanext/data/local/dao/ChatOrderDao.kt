package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatOrderDao {

    @Insert
    suspend fun insert(order: ChatOrderEntity): Long

    @Update
    suspend fun update(order: ChatOrderEntity)

    /** Newest order belonging to the given chat session. */
    @Query("SELECT * FROM chat_orders WHERE sessionId = :sessionId ORDER BY createdAt DESC LIMIT 1")
    suspend fun getBySessionId(sessionId: Long): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE id = :orderId")
    suspend fun getById(orderId: Long): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE id IN (:orderIds)")
    suspend fun getByIds(orderIds: List<Long>): List<ChatOrderEntity>

    @Query("SELECT COUNT(*) FROM chat_orders")
    suspend fun count(): Int

    /**
     * Capped at 5000 rows unless the caller passes a larger limit.
     */
    @Query("SELECT * FROM chat_orders ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getAll(limit: Int = 5000): List<ChatOrderEntity>

    /**
     * Strictly after since, oldest change first, so the last row's updatedAt can be used as the
     * next since.
     */
    @Query("SELECT * FROM chat_orders WHERE workerDeviceId = :workerDeviceId AND updatedAt > :since ORDER BY updatedAt ASC")
    suspend fun getUpdatedOrdersForWorker(workerDeviceId: String, since: Long): List<ChatOrderEntity>

    /**
     * Only unexpired AWAITING_PAYMENT orders for this exact msisdn and amount; the newest wins
     * when several match. currentTime defaults to the clock at call time.
     */
    @Query("SELECT * FROM chat_orders WHERE state = 'AWAITING_PAYMENT' AND customerMsisdn = :msisdn AND amountCents = :amountCents AND paymentExpiresAt > :currentTime ORDER BY createdAt DESC LIMIT 1")
    suspend fun findAwaitingPayment(msisdn: String, amountCents: Long, currentTime: Long = System.currentTimeMillis()): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE state = 'AWAITING_PAYMENT' AND customerMsisdn LIKE :msisdnPattern AND amountCents = :amountCents AND paymentExpiresAt > :currentTime ORDER BY createdAt DESC LIMIT 1")
    suspend fun findAwaitingPaymentByPattern(msisdnPattern: String, amountCents: Long, currentTime: Long = System.currentTimeMillis()): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE onlineOrderId = :onlineOrderId LIMIT 1")
    suspend fun findByOnlineOrderId(onlineOrderId: String): ChatOrderEntity?

    @Query("""
        SELECT * FROM chat_orders
        WHERE state = 'AWAITING_PAYMENT' AND customerMsisdn = :msisdn AND paymentExpiresAt > :currentTime
        ORDER BY createdAt DESC LIMIT 1
    """)
    /**
     * Same as findAwaitingPayment but ignores the amount.
     */
    suspend fun getAwaitingPaymentForCustomer(msisdn: String, currentTime: Long = System.currentTimeMillis()): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE jobId = :jobId LIMIT 1")
    suspend fun getByJobId(jobId: String): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE mpesaReceipt = :receipt AND mpesaReceipt IS NOT NULL LIMIT 1")
    suspend fun getByReceipt(receipt: String): ChatOrderEntity?

    @Query("SELECT * FROM chat_orders WHERE updatedAt >= :startTime AND updatedAt <= :endTime ORDER BY updatedAt DESC")
    fun observeOrdersByDateRange(startTime: Long, endTime: Long): Flow<List<ChatOrderEntity>>

    /**
     * Both range ends are inclusive.
     */
    @Query("SELECT * FROM chat_orders WHERE state = :status AND updatedAt >= :startTime AND updatedAt <= :endTime ORDER BY updatedAt DESC")
    fun observeOrdersByStatusAndDateRange(status: String, startTime: Long, endTime: Long): Flow<List<ChatOrderEntity>>

    @Query("SELECT * FROM chat_orders ORDER BY createdAt DESC")
    fun observeAllOrders(): Flow<List<ChatOrderEntity>>

    @Query("SELECT * FROM chat_orders WHERE state = :status ORDER BY createdAt DESC")
    fun observeOrdersByStatus(status: String): Flow<List<ChatOrderEntity>>

    /**
     * Both range ends are inclusive; states with no orders in range produce no row.
     */
    @Query("SELECT state, COUNT(*) as count FROM chat_orders WHERE updatedAt >= :startTime AND updatedAt <= :endTime GROUP BY state ORDER BY state")
    fun getOrderCountsByStatusInRange(startTime: Long, endTime: Long): Flow<List<OrderStatusCount>>

    @Query("SELECT state, COUNT(*) as count FROM chat_orders GROUP BY state ORDER BY state")
    fun getOrderCountsByStatus(): Flow<List<OrderStatusCount>>

    /**
     * updatedAt comes from SQLite's clock in whole seconds times 1000, so the milliseconds are
     * always zero, e.g. 1700000000000 rather than 1700000000123, unlike markPaid's caller-supplied
     * time.
     */
    @Query("UPDATE chat_orders SET state = :status, updatedAt = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE id = :orderId")
    suspend fun updateStatus(orderId: Long, status: String)

    /**
     * updatedAt is set to paidAt so both columns agree.
     */
    @Query("UPDATE chat_orders SET state = 'PAID', mpesaReceipt = :receipt, transactionId = :transactionId, paidAt = :paidAt, updatedAt = :paidAt WHERE id = :orderId")
    suspend fun markPaid(orderId: Long, receipt: String, transactionId: Long?, paidAt: Long = System.currentTimeMillis())

    /**
     * updatedAt uses SQLite's clock at whole-second precision.
     */
    @Query("UPDATE chat_orders SET state = 'FULFILLING', jobId = :jobId, updatedAt = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE id = :orderId")
    suspend fun markFulfilling(orderId: Long, jobId: String)

    @Query("UPDATE chat_orders SET state = 'FULFILLED', fulfilledAt = :fulfilledAt, updatedAt = :fulfilledAt WHERE id = :orderId")
    suspend fun markFulfilled(orderId: Long, fulfilledAt: Long = System.currentTimeMillis())

    /**
     * Overwrites any earlier lastError; updatedAt uses SQLite's clock at whole-second precision.
     */
    @Query("UPDATE chat_orders SET state = 'FAILED', lastError = :errorMessage, updatedAt = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE id = :orderId")
    suspend fun markFailed(orderId: Long, errorMessage: String)

    /**
     * Only AWAITING_PAYMENT rows strictly past paymentExpiresAt change; returns the count. A row
     * expiring exactly at currentTime is neither expired here nor found by findAwaitingPayment.
     */
    @Query("UPDATE chat_orders SET state = 'EXPIRED', updatedAt = :currentTime WHERE state = 'AWAITING_PAYMENT' AND paymentExpiresAt < :currentTime")
    suspend fun expireStaleOrders(currentTime: Long = System.currentTimeMillis()): Int

    /**
     * Cancels the listed orders whatever their current state; returns the count, and an empty list
     * changes nothing.
     */
    @Query("UPDATE chat_orders SET state = 'CANCELLED', updatedAt = CAST(strftime('%s','now') AS INTEGER) * 1000 WHERE id IN (:orderIds)")
    suspend fun cancelOrders(orderIds: List<Long>): Int

    @Query("DELETE FROM chat_orders WHERE id IN (:orderIds)")
    suspend fun deleteByIds(orderIds: List<Long>): Int

    /**
     * Deletes by createdAt regardless of state, including unpaid or unfulfilled orders.
     */
    @Query("DELETE FROM chat_orders WHERE createdAt < :cutoffTime")
    suspend fun deleteOldOrders(cutoffTime: Long)

    @Query("DELETE FROM chat_orders")
    suspend fun deleteAll()

    /** Applies the order state reported by the server to the local row. */
    @Query("""
        UPDATE chat_orders SET
            state = :status,
            mpesaReceipt = COALESCE(:receipt, mpesaReceipt),
            paidAt = :paidAt,
            fulfilledAt = :fulfilledAt,
            lastError = :errorMessage,
            jobId = COALESCE(:jobId, jobId),
            updatedAt = CAST(strftime('%s','now') AS INTEGER) * 1000
        WHERE id = :orderId
    """)
    /**
     * A null receipt or jobId keeps the stored value, but paidAt, fulfilledAt and errorMessage
     * always overwrite, so a null errorMessage clears lastError.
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
