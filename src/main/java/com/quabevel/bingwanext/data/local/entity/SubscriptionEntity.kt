package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One held subscription (table created by migration 16→17; task counts added by 17→18,
 * lastValidatedAt by 44→45).
 */
@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val planType: String,
    val startDate: Long,
    val endDate: Long,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val remainingTasks: Int = 0,
    val totalTasks: Int = 0,
    val lastValidatedAt: Long = 0
)
