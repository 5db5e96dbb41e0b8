package com.quabevel.bingwanext.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One statistics sample (table created by migration 9→10).
 */
@Entity(
    tableName = "statistics",
    indices = [Index(value = ["type", "timestamp"]), Index("timestamp"), Index("type")]
)
data class StatisticsEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: StatisticsType,
    @ColumnInfo(name = "reference_id") val referenceId: String?,
    val value: Double,
    val timestamp: Long,
    val metadata: String?
)
