/*
 * Defines the Room row for one log line. It is linked to its transaction only by the transactionId
 * value, and the two explicitly named indexes speed lookups by transaction and by time.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One log line of a transaction (table created by migration 7→8).
 */
@Entity(
    tableName = "transaction_logs",
    indices = [
        Index(value = ["transactionId"], name = "idx_transaction_logs_id"),
        Index(value = ["timestamp"], name = "idx_transaction_logs_timestamp")
    ]
)
data class TransactionLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val transactionId: Long,
    val timestamp: Long,
    val level: String,
    val tag: String,
    val message: String,
    val details: String? = null
)
