package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.CommissionEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CommissionEntryDao {

    /**
     * IGNORE: a conflicting entry is skipped and the call returns -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: CommissionEntryEntity): Long

    @Query("SELECT * FROM commission_entry ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recent(limit: Int = 50): List<CommissionEntryEntity>

    /** All ledger rows from [since] onwards, oldest-first. */
    @Query("SELECT * FROM commission_entry WHERE createdAt >= :since ORDER BY createdAt ASC")
    suspend fun getAfter(since: Long): List<CommissionEntryEntity>

    /**
     * SUM over no rows yields null, hence the nullable return.
     */
    @Query("SELECT SUM(commissionCents) FROM commission_entry WHERE createdAt >= :since")
    suspend fun sumSince(since: Long): Long?

    /** Live daily commission total. Re-emits on every insert. */
    @Query("SELECT COALESCE(SUM(commissionCents), 0) FROM commission_entry WHERE createdAt >= :startOfDay")
    fun observeTodayCommission(startOfDay: Long): Flow<Long>

    /** Full ledger, newest first. The Flow re-emits on every insert. */
    @Query("SELECT * FROM commission_entry ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<CommissionEntryEntity>>

    /**
     * Clears the whole ledger.
     */
    @Query("DELETE FROM commission_entry")
    suspend fun deleteAll()

    /**
     * Counts rows with identical message text; a nonzero result means that message was already
     * recorded.
     */
    @Query("SELECT COUNT(*) FROM commission_entry WHERE txMessage = :message")
    suspend fun countByMessage(message: String): Int
}
