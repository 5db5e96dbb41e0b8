package com.quabevel.bingwanext.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A paired worker phone; status is ONLINE, OFFLINE or PAUSED (table recreated by migration 21→22,
 * columns added by 24→25, 25→26, 26→27, 47→48 and 48→49).
 */
@Entity(tableName = "worker_devices")
data class WorkerDeviceEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "device_name") val deviceName: String,
    @ColumnInfo(name = "ip_address") val ipAddress: String,
    val status: String = "OFFLINE",
    @ColumnInfo(name = "last_seen") val lastSeen: Long = 0,
    @ColumnInfo(name = "total_processed") val totalProcessed: Int = 0,
    @ColumnInfo(name = "success_count") val successCount: Int = 0,
    @ColumnInfo(name = "failure_count") val failureCount: Int = 0,
    @ColumnInfo(name = "registered_at") val registeredAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "battery_level") val batteryLevel: Int = -1,
    @ColumnInfo(name = "is_charging") val isCharging: Boolean = false,
    @ColumnInfo(name = "last_known_balance") val lastKnownBalance: String = "Unknown",
    @ColumnInfo(name = "today_airtime") val todayAirtime: Long = 0,
    @ColumnInfo(name = "today_commissions") val todayCommissions: Long = 0,
    val capabilities: String = "[]",
    @ColumnInfo(name = "plan_name") val planName: String = "Go Plan",
    @ColumnInfo(name = "tasks_remaining") val tasksRemaining: Int = 0,
    @ColumnInfo(name = "plan_expiry") val planExpiry: Long = 0,
    @ColumnInfo(name = "assignment_mode") val assignmentMode: String = "AUTOMATIC",
    @ColumnInfo(name = "sms_capable") val smsCapable: Boolean = true,
    @ColumnInfo(name = "display_name") val displayName: String? = null
)
