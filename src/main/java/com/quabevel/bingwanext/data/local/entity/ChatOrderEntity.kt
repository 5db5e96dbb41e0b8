/*
 * Room entity for one order, indexed for lookups by customer, status, expiry and session. The
 * nullable columns start empty and are filled in later, as the order is paid or fulfilled, or
 * fails.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One SMS/online shop order (table created by migration 45→46, source and onlineOrderId added by
 * 55→56).
 */
@Entity(
    tableName = "chat_orders",
    indices = [Index("customerMsisdn"), Index("status"), Index("expiresAt"), Index("sessionId")]
)
/**
 * sessionId and expiresAt have no default and must be supplied; source defaults to SMS.
 */
data class ChatOrderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val customerMsisdn: String,
    val recipientMsisdn: String,
    val offerId: Long,
    val offerName: String,
    val amountCents: Long,
    val status: String,
    val mpesaReceipt: String? = null,
    val jobId: String? = null,
    val transactionId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val paidAt: Long? = null,
    val fulfilledAt: Long? = null,
    val errorMessage: String? = null,
    val expiresAt: Long,
    val source: String = "SMS",
    val onlineOrderId: String? = null
)
