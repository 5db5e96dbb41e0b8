/*
 * Room DAO for worker_devices, keyed by a string id. insertWorker creates or replaces a device.
 * updateWorkerHeartbeat then refreshes its live figures and status in one statement.
 * getActiveWorkerCount counts ONLINE rows seen recently, and markAllWorkersOffline resets every
 * status at once.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkerDao {
    @Query("SELECT * FROM worker_devices WHERE id = :id")
    suspend fun getWorkerById(id: String): WorkerDeviceEntity?

    @Query("SELECT * FROM worker_devices WHERE id = :id")
    fun observeWorkerById(id: String): Flow<WorkerDeviceEntity?>

    @Query("SELECT * FROM worker_devices ORDER BY last_seen DESC")
    suspend fun getAllWorkers(): List<WorkerDeviceEntity>

    /**
     * REPLACE deletes the row with the same id and inserts anew, so every column comes from the
     * new entity, including those the heartbeat had updated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWorker(worker: WorkerDeviceEntity)

    /**
     * Also refreshes last_seen, so a status change counts as a sighting for getActiveWorkerCount.
     */
    @Query("UPDATE worker_devices SET status = :status, last_seen = :at WHERE id = :id")
    suspend fun updateWorkerStatus(id: String, status: String, at: Long)

    @Query("UPDATE worker_devices SET device_name = :name WHERE id = :id")
    suspend fun updateDeviceName(id: String, name: String)

    @Query("UPDATE worker_devices SET assignment_mode = :mode, display_name = :displayName WHERE id = :id")
    suspend fun updateAssignment(id: String, mode: String, displayName: String?)

    /**
     * Touches only the listed columns, so device_name, display_name and assignment_mode are kept.
     * An unknown workerId updates nothing.
     */
    @Query("""
        UPDATE worker_devices SET last_seen = :timestamp, battery_level = :battery, is_charging = :isCharging,
            last_known_balance = :lastKnownBalance, today_airtime = :airtimeUsedToday,
            today_commissions = :commissionsToday, plan_name = :planName, tasks_remaining = :tasksRemaining,
            plan_expiry = :planExpiry, success_count = :successCount, failure_count = :failedCount,
            total_processed = :totalProcessed, status = :status
        WHERE id = :workerId
    """)
    suspend fun updateWorkerHeartbeat(
        workerId: String, timestamp: Long, battery: Int, isCharging: Boolean, lastKnownBalance: String,
        airtimeUsedToday: Long, commissionsToday: Long, planName: String, tasksRemaining: Int,
        planExpiry: Long, successCount: Int, failedCount: Int, totalProcessed: Int, status: String
    )

    /**
     * Sets absolute totals rather than adding to the stored ones.
     */
    @Query("UPDATE worker_devices SET total_processed = :total, success_count = :success, failure_count = :failure WHERE id = :id")
    suspend fun updateWorkerStats(id: String, total: Int, success: Int, failure: Int)

    /** Workers ONLINE and seen at or after [since]. */
    @Query("SELECT COUNT(*) FROM worker_devices WHERE status = 'ONLINE' AND last_seen >= :since")
    suspend fun getActiveWorkerCount(since: Long): Int

    /**
     * Skips rows already OFFLINE and returns how many changed, so a second call in a row returns
     * 0.
     */
    @Query("UPDATE worker_devices SET status = 'OFFLINE' WHERE status != 'OFFLINE'")
    suspend fun markAllWorkersOffline(): Int
}
