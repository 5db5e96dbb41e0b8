/*
 * Defines the Room row for the "offers" table, which stores each offer's USSD template, prices and
 * commission in cents, visibility flags, success and failure counters, and an optional minute
 * window.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * With id left at 0, Room assigns the key on insert. copy() keeps the existing updatedAt unless a
 * new value is passed.
 */
@Entity(tableName = "offers")
data class OfferEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val ussdTemplate: String,
    val priceCents: Long,
    val safPriceCents: Long = 0L,  // Optional SAF-specific price. 0 = not set.
    val category: OfferCategory,
    val deliveryMethod: DeliveryMethod,
    val description: String? = null,
    val commissionCents: Long = 0,
    val priority: Int = 0,
    val isActive: Boolean = true,
    val isChatVisible: Boolean = false,
    val isOnlineVisible: Boolean = false,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    // Optional time window in minutes. Null = not set.
    val windowStartMinutes: Int? = null,
    val windowEndMinutes: Int? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
