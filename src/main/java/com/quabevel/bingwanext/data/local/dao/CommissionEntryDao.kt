/*
 * Keeps a ledger of commission entries with amounts in cents, offering recent lists, reads from a
 * given instant and running totals from it. Every time bound here is inclusive on receivedAt.
 */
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
     * IGNORE makes a clashing insert a no-op that returns -1 instead of a row id, so a caller can
     * tell a repeat from a new entry.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entry: CommissionEntryEntity): Long

    /**
     * Newest first, up to limit, which defaults to 50.
     */
    @Query("SELECT * FROM commission_entries ORDER BY receivedAt DESC LIMIT :limit")
    suspend fun recent(limit: Int = 50): List<CommissionEntryEntity>

    /** All ledger rows from [since] onwards, oldest-first. */
    @Query("SELECT * FROM commission_entries WHERE receivedAt >= :since ORDER BY receivedAt ASC")
    suspend fun getAfter(since: Long): List<CommissionEntryEntity>

    /**
     * SUM over no rows yields NULL, hence Long?. observeTodayCommission wraps the same sum in
     * COALESCE to get 0.
     */
    @Query("SELECT SUM(amountCents) FROM commission_entries WHERE receivedAt >= :since")
    suspend fun sumSince(since: Long): Long?

    /** Live daily commission total. Re-emits on every insert. */
    @Query("SELECT COALESCE(SUM(amountCents), 0) FROM commission_entries WHERE receivedAt >= :startOfDay")
    fun observeTodayCommission(startOfDay: Long): Flow<Long>

    /** Full ledger, newest first. The Flow re-emits on every insert. */
    @Query("SELECT * FROM commission_entries ORDER BY receivedAt DESC")
    fun observeAll(): Flow<List<CommissionEntryEntity>>

    /**
     * Empties the whole ledger, so later totals restart from zero.
     */
    @Query("DELETE FROM commission_entries")
    suspend fun deleteAll()

    /**
     * Counts rows with exactly this message text; 0 means no entry holds it.
     */
    @Query("SELECT COUNT(*) FROM commission_entries WHERE message = :message")
    suspend fun countByMessage(message: String): Int
}
