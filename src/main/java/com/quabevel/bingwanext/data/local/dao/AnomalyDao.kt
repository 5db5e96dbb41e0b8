package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.AnomalyEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AnomalyDao {
    /**
     * REPLACE means an anomaly whose key already exists overwrites the stored row, including its
     * syncedAt value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(anomaly: AnomalyEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(anomalies: List<AnomalyEntity>)

    /**
     * Oldest first, so anomalies are uploaded in the order they were recorded.
     */
    @Query("SELECT * FROM anomalies WHERE syncedAt IS NULL ORDER BY createdAt ASC")
    suspend fun getUnsyncedAnomalies(): List<AnomalyEntity>

    @Query("SELECT * FROM anomalies ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getRecentAnomalies(limit: Int = 50): List<AnomalyEntity>

    /**
     * Reactive list of recent anomalies, newest first, capped to the same 50-row
     * window used by getRecentAnomalies(). Flows re-emit on every insert.
     */
    @Query("SELECT * FROM anomalies ORDER BY createdAt DESC LIMIT 50")
    fun observeRecentAnomalies(): Flow<List<AnomalyEntity>>

    /**
     * An empty ids list matches no rows and changes nothing.
     */
    @Query("UPDATE anomalies SET syncedAt = :syncTime WHERE id IN (:ids)")
    suspend fun markAsSynced(ids: List<String>, syncTime: Long)

    @Query("DELETE FROM anomalies WHERE syncedAt IS NOT NULL AND createdAt < :cutoffTime")
    suspend fun deleteOldSyncedAnomalies(cutoffTime: Long)

    @Query("SELECT COUNT(*) FROM anomalies WHERE syncedAt IS NULL")
    suspend fun getUnsyncedCount(): Int

    /**
     * Despite the name, only synced rows are removed, so unsynced anomalies survive and can still
     * be uploaded.
     */
    @Query("DELETE FROM anomalies WHERE syncedAt IS NOT NULL")
    suspend fun deleteAll()

    /**
     * Removes every anomaly recorded before [timestamp], synced or not; the cutoff is exclusive.
     * Returns the number removed.
     */
    @Query("DELETE FROM anomalies WHERE createdAt < :timestamp")
    suspend fun deleteOlderThan(timestamp: Long): Int
}
