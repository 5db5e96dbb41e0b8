/*
 * Reads, writes and prunes rows of the log_entries table, with Room generating the implementation.
 * Reads come newest first by timestamp: as one capped list, as pages via limit and offset, or as a
 * Flow that emits again whenever the table changes.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.LogEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LogEntryDao {

    @Query("DELETE FROM log_entries")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM log_entries")
    suspend fun count(): Int

    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getAllLogs(limit: Int = 1000): List<LogEntryEntity>

    /**
     * Offset counts rows skipped from the newest, so offset 0 with limit 50 gives the newest 50
     * and offset 50 gives the next 50.
     */
    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getLogs(limit: Int, offset: Int): List<LogEntryEntity>

    @Query("SELECT * FROM log_entries ORDER BY timestamp ASC LIMIT 1")
    suspend fun getOldestLog(): LogEntryEntity?

    /** Timestamp of the entry just past the newest [keepCount] entries, if any. */
    @Query("SELECT timestamp FROM log_entries ORDER BY timestamp DESC LIMIT 1 OFFSET :keepCount")
    suspend fun getTimestampAtOffset(keepCount: Int): Long?

    @Insert
    suspend fun insert(entry: LogEntryEntity)

    @Insert
    suspend fun insertAll(entries: List<LogEntryEntity>)

    @Query("SELECT * FROM log_entries ORDER BY timestamp DESC")
    fun observeLogs(): Flow<List<LogEntryEntity>>

    /**
     * Returns the number of rows deleted, and rows exactly at threshold stay. With the value from
     * getTimestampAtOffset(keepCount), the row at that offset and any rows sharing its timestamp
     * survive, so at least keepCount + 1 rows remain.
     */
    @Query("DELETE FROM log_entries WHERE timestamp < :threshold")
    suspend fun pruneOlderThan(threshold: Long): Int
}
