package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Represents a unique customer, keyed by phone number.
 * The source defaults to transactions.
 */
@Entity(tableName = "customers", indices = [Index("name"), Index("localPhone")])
data class CustomerEntity(
    @PrimaryKey
    val phone: String,
    val name: String? = null,
    val localPhone: String? = null,
    val totalSpentCents: Long = 0,
    val transactionCount: Int = 0,
    val lastSeen: Long = System.currentTimeMillis(),
    val source: String = "TRANSACTION"
)
