/*
 * Room DAO that moves each scheduled row through the statuses listed below. A due row is found
 * with getDueForExecution and claimed with markExecuting, where 0 means it is no longer SCHEDULED.
 * It is then closed with markExecuted or markFailed, or for a repeat with updateForNextExecution,
 * which returns it to SCHEDULED at a later time. pause and resume only switch between SCHEDULED
 * and PAUSED, while deleteAllHistory removes only finished rows.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import kotlinx.coroutines.flow.Flow

/**
 * Statuses: SCHEDULED, PAUSED and EXECUTING are active; EXECUTED, FAILED and CANCELLED are history.
 */
@Dao
interface ScheduledTransactionDao {
    /**
     * With the default conflict strategy a duplicate key aborts; the returned rowid is the id the
     * other methods take.
     */
    @Insert
    suspend fun insert(transaction: ScheduledTransactionEntity): Long

    @Query("SELECT * FROM scheduled_transactions WHERE id = :id")
    suspend fun getById(id: Long): ScheduledTransactionEntity?

    @Query("SELECT * FROM scheduled_transactions WHERE status IN ('SCHEDULED', 'PAUSED', 'EXECUTING') ORDER BY scheduledAt ASC")
    fun getActive(): Flow<List<ScheduledTransactionEntity>>

    @Query("SELECT * FROM scheduled_transactions WHERE status IN ('EXECUTED', 'FAILED', 'CANCELLED') ORDER BY scheduledAt DESC LIMIT :limit")
    fun getHistory(limit: Int): Flow<List<ScheduledTransactionEntity>>

    @Query("SELECT * FROM scheduled_transactions ORDER BY scheduledAt DESC")
    suspend fun getAllSync(): List<ScheduledTransactionEntity>

    /**
     * Includes now, so a row scheduled at exactly now is due. PAUSED rows are left out even when
     * overdue, so once resumed they are due at once if scheduledAt has passed.
     */
    @Query("SELECT * FROM scheduled_transactions WHERE status = 'SCHEDULED' AND scheduledAt <= :now ORDER BY scheduledAt ASC")
    suspend fun getDueForExecution(now: Long): List<ScheduledTransactionEntity>

    /**
     * Has no status condition, unlike cancelByLinkedTransactionId, so it rewrites a row in any
     * status and stamps executedAt with the cancel time.
     */
    @Query("UPDATE scheduled_transactions SET status = 'CANCELLED', executedAt = :at WHERE id = :id")
    suspend fun cancel(id: Long, at: Long)

    /** Cancels the pending schedules that were to run for parsed message [txId]. */
    @Query("UPDATE scheduled_transactions SET status = 'CANCELLED' WHERE linkedTransactionId = :txId AND status IN ('SCHEDULED', 'PAUSED')")
    suspend fun cancelByLinkedTransactionId(txId: Long): Int

    /**
     * Changes nothing unless the row is SCHEDULED, and returns no count, so a no-op cannot be told
     * apart from success.
     */
    @Query("UPDATE scheduled_transactions SET status = 'PAUSED' WHERE id = :id AND status = 'SCHEDULED'")
    suspend fun pause(id: Long)

    /**
     * Changes nothing unless the row is PAUSED.
     */
    @Query("UPDATE scheduled_transactions SET status = 'SCHEDULED' WHERE id = :id AND status = 'PAUSED'")
    suspend fun resume(id: Long)

    /**
     * Sets SCHEDULED whatever the current status, so it also revives PAUSED, FAILED or CANCELLED
     * rows.
     */
    @Query("UPDATE scheduled_transactions SET status = 'SCHEDULED', scheduledAt = :nextAt WHERE id = :id")
    suspend fun reschedule(id: Long, nextAt: Long)

    @Query("DELETE FROM scheduled_transactions WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM scheduled_transactions WHERE status IN ('EXECUTED', 'FAILED', 'CANCELLED')")
    suspend fun deleteAllHistory()

    /** Claims a due run; returns 0 when the row is no longer SCHEDULED. */
    @Query("UPDATE scheduled_transactions SET status = 'EXECUTING' WHERE id = :id AND status = 'SCHEDULED'")
    suspend fun markExecuting(id: Long): Int

    /**
     * The caller supplies the status. executionCount is raised inside SQL, so a row at 2 ends at
     * 3.
     */
    @Query("UPDATE scheduled_transactions SET status = :status, executedAt = :lastExecutedAt, linkedTransactionId = :linkedTxId, executionCount = executionCount + 1 WHERE id = :id")
    suspend fun markExecuted(id: Long, status: String, lastExecutedAt: Long, linkedTxId: Long?)

    /**
     * Leaves executedAt and executionCount as they were.
     */
    @Query("UPDATE scheduled_transactions SET status = 'FAILED', errorMessage = :errorMessage WHERE id = :transactionId")
    suspend fun markFailed(transactionId: Long, errorMessage: String)

    /**
     * Puts the row straight back to SCHEDULED; nextScheduledAt must be later than now, or
     * getDueForExecution returns the row again at once.
     */
    @Query("UPDATE scheduled_transactions SET status = 'SCHEDULED', scheduledAt = :nextScheduledAt, executedAt = :lastExecutedAt, linkedTransactionId = :linkedTxId, executionCount = executionCount + 1 WHERE id = :id")
    suspend fun updateForNextExecution(id: Long, nextScheduledAt: Long, lastExecutedAt: Long, linkedTxId: Long?)
}
