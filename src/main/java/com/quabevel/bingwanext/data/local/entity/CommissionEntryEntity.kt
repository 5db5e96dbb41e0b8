/*
 * Room row for one commission message, with the amount in cents, the received time, and an
 * optional sender number and receipt.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Only receivedAt is indexed, under an explicit name.
 */
@Entity(tableName = "commission_entries", indices = [Index(value = ["receivedAt"], name = "idx_commission_received")])
data class CommissionEntryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val msisdn: String?,
    val amountCents: Long,
    val message: String,
    val receivedAt: Long,
    val receipt: String? = null
)
