/*
 * Room row for one customer chat, where state holds one of the STATE_ strings below and the
 * selected offer and recipient stay null until they are set. The timestamp defaults are read from
 * the clock when an instance is built, and the table is indexed on customerMsisdn, state and
 * expiresAt.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Represents a chat session with a customer.
 * Sessions expire 15 minutes after creation by default.
 */
@Entity(tableName = "chat_sessions", indices = [Index("customerMsisdn"), Index("state"), Index("expiresAt")])
data class ChatSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val customerMsisdn: String,
    val workerDeviceId: String? = null,
    val state: String,
    val selectedOfferId: Long? = null,
    val selectedOfferName: String? = null,
    val selectedOfferPriceCents: Long? = null,
    val recipientMsisdn: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + DEFAULT_EXPIRY_MS
) {
    companion object {
        /**
         * These are plain strings, so Room does not check them and any other text also fits the
         * state column.
         */
        const val STATE_AWAITING_OFFER_SELECTION = "AWAITING_OFFER_SELECTION"
        const val STATE_AWAITING_PHONE = "AWAITING_PHONE"
        const val STATE_AWAITING_PAYMENT = "AWAITING_PAYMENT"
        const val STATE_COMPLETED = "COMPLETED"
        const val STATE_EXPIRED = "EXPIRED"
        
        /**
         * 15 × 60 × 1000 = 900,000 ms; createdAt and expiresAt each read the clock separately, so
         * their gap can be slightly more than this.
         */
        const val DEFAULT_EXPIRY_MS = 15 * 60 * 1000L // 15 minutes
    }
}
