/*
 * Contract for the per-transaction log, implemented by hand outside Room's generator. Entries are
 * added with insert and pruned by deleteOldLogs, deleteLogsForTransaction or deleteAll. deleteAll
 * and deleteOldLogs return row counts, while observeLogsForTransaction streams one transaction's
 * entries.
 */
package com.quabevel.bingwanext.data.local.dao

import com.quabevel.bingwanext.data.local.entity.TransactionLogEntity
import kotlinx.coroutines.flow.Flow

/** Implemented by the hand-kept TransactionLogDao_Impl. */
interface TransactionLogDao {
    suspend fun count(): Int
    suspend fun deleteAll(): Int
    suspend fun deleteLogsForTransaction(transactionId: Long)
    suspend fun deleteOldLogs(cutoffTime: Long): Int
    suspend fun getLogsForTransaction(transactionId: Long, limit: Int): List<TransactionLogEntity>
    suspend fun getRecentLogs(limit: Int): List<TransactionLogEntity>
    suspend fun getTimestampAtOffset(offset: Int): Long?
    suspend fun insert(entity: TransactionLogEntity): Long
    fun observeLogsForTransaction(transactionId: Long): Flow<List<TransactionLogEntity>>
}
