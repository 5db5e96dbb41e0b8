package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One redeemed promotion; type "TOKEN" or "TIME" (table created by migration 28→29, isDirty and
 * lastConsumedAt added by 30→31).
 */
@Entity(tableName = "promotions")
data class PromotionEntity(
    @PrimaryKey val id: String,
    val promotionId: String,
    val name: String,
    val type: String,
    val value: Int,
    val remainingValue: Int,
    val expiresAt: Long,
    val status: String,
    val syncedAt: Long = System.currentTimeMillis(),
    val isDirty: Boolean = false,
    val lastConsumedAt: Long? = null
)
