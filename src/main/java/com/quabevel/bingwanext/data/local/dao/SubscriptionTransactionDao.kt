/*
 * Room DAO for subscription payment attempts. insert returns the id that every update method
 * takes. Each update writes only its own columns, so the STK details, receipt and final outcome
 * can be set in separate calls without overwriting one another.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SubscriptionTransactionDao {
    /**
     * With the default conflict strategy a duplicate key aborts the insert.
     */
    @Insert
    suspend fun insert(transaction: SubscriptionTransactionEntity): Long

    @Query("SELECT * FROM subscription_transactions WHERE id = :id")
    suspend fun getById(id: Long): SubscriptionTransactionEntity?

    @Query("SELECT * FROM subscription_transactions ORDER BY createdAt DESC")
    suspend fun getAll(): List<SubscriptionTransactionEntity>

    /** The newest transaction in one of [statuses], or null. */
    @Query("SELECT * FROM subscription_transactions WHERE status IN (:statuses) ORDER BY createdAt DESC LIMIT 1")
    suspend fun getByStatuses(statuses: List<String>): SubscriptionTransactionEntity?

    @Query("SELECT * FROM subscription_transactions ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<SubscriptionTransactionEntity>>

    /**
     * Writes all five columns every time, so passing null for errorType, errorMessage or
     * ussdResponse clears any earlier value.
     */
    @Query("UPDATE subscription_transactions SET status = :status, completedAt = :completedAt, errorType = :errorType, errorMessage = :errorMessage, ussdResponse = :ussdResponse WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, completedAt: Long, errorType: String?, errorMessage: String?, ussdResponse: String?)

    /**
     * Sets the status together with the two request ids in one statement.
     */
    @Query("UPDATE subscription_transactions SET checkoutRequestId = :checkoutRequestId, paymentRequestId = :paymentRequestId, status = :status WHERE id = :id")
    suspend fun updateStkDetails(id: Long, checkoutRequestId: String?, paymentRequestId: String?, status: String)

    @Query("UPDATE subscription_transactions SET mpesaReceipt = :receipt WHERE id = :id")
    suspend fun updateMpesaReceipt(id: Long, receipt: String)

    /**
     * retryCount is raised in SQL, so a row at 1 goes to 2 while the caller sets the new status.
     */
    @Query("UPDATE subscription_transactions SET status = :status, retryCount = retryCount + 1 WHERE id = :id")
    suspend fun markForRetry(id: Long, status: String)
}
