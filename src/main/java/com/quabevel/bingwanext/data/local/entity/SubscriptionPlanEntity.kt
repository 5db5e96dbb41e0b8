package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A plan offered for sale, cached from the server (table created by migration 29→30).
 */
@Entity(tableName = "subscription_plans", indices = [Index(value = ["slug"], unique = true)])
data class SubscriptionPlanEntity(
    @PrimaryKey val id: String,
    val slug: String,
    val name: String,
    val type: String = "time",
    val priceKes: Int = 0,
    val minAmount: Int? = null,
    val durationHours: Int? = null,
    val tasksPerKes: Int? = null,
    val description: String? = null,
    val icon: String = "clock",
    val color: String = "#10b981",
    val sortOrder: Int = 0,
    val isFeatured: Boolean = false,
    val isActive: Boolean = true,
    val syncedAt: Long = 0
)
