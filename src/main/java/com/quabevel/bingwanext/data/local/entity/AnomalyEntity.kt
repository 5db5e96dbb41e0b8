package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One recorded anomaly (table created by migration 34→35). syncedAt stays null until the row is
 * uploaded.
 */
@Entity(tableName = "anomalies", indices = [Index("createdAt"), Index("syncedAt")])
data class AnomalyEntity(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val severity: String,
    val category: String,
    val message: String,
    val stackTrace: String? = null,
    val metadata: String? = null,
    val deviceId: String? = null,
    val email: String? = null,
    val appVersion: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null
)
