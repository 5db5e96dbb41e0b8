package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An M-PESA receipt reported as reversed (table created by migration 59→60).
 */
@Entity(tableName = "reversed_receipts")
data class ReversedReceiptEntity(
    @PrimaryKey val receipt: String,
    val reversedAt: Long,
    val amountCents: Long?,
    val customerName: String?,
    val orgName: String?,
    val source: String,
    val raw: String?
)
