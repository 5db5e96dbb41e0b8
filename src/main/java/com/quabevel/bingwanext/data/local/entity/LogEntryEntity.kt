package com.quabevel.bingwanext.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Log entry representing a structured application log
 */
@Entity(
    tableName = "log_entries",
    indices = [
        Index(value = ["timestamp"], name = "idx_log_timestamp")
    ]
)
/**
 * An id of 0 lets Room assign the key on insert. The index on timestamp serves time-ordered
 * queries.
 */
data class LogEntryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val timestamp: Long,          // Epoch timestamp
    val level: String,            // Log level
    val tag: String,              // Tag for filtering
    val message: String,          // Log message
    @ColumnInfo(name = "stack_trace") val stackTrace: String? = null,
    val category: String,
    val source: String,
    val metadata: String? = null  // Extra context
)
