package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Represents an imported customer record.
 */
@Entity(
    tableName = "imported_customers",
    indices = [Index(value = ["phone"], unique = true)]  // Index for fast phone number lookups
)
/**
 * Unlike CustomerEntity, phone is not the key; its unique index keeps one row per phone.
 */
data class ImportedCustomerEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    val phone: String,
    
    val name: String? = null,
    
    val totalSpentCents: Long = 0,
    
    val transactionCount: Int = 0,
    
    val lastSeen: Long = 0,
    
    // When this record was imported
    val importedAt: Long = System.currentTimeMillis()
)
