package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A number barred from purchases (table created by migration 27→28).
 */
@Entity(tableName = "blocked_customers")
data class BlockedCustomerEntity(
    @PrimaryKey val msisdn: String,
    val reason: String? = null,
    val customerName: String? = null,
    val blockedAt: Long = System.currentTimeMillis(),
    val blockedBy: String = "user"
)
