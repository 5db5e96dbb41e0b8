package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Holds one parsed message. receivedAt defaults to the time of construction, and copy() keeps the
 * existing value instead of taking a new time. Money fields are whole cents. offerId is the only
 * var, so changing it also changes equals and hashCode.
 */
@Entity(
    tableName = "parsed_messages",
    indices = [
        Index("status"), Index("ussdDialedAt"), Index("nextRetryAt"),
        Index(value = ["receipt"], unique = true), Index(value = ["msisdn", "receivedAt"])
    ]
)
data class ParsedMessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val receipt: String?,
    val amountCents: Long?,
    
    val msisdn: String?,
    
    val customerName: String? = null,
    
    // Full original message text
    val raw: String,
    
    // Timestamps
    val receivedAt: Long = System.currentTimeMillis(),
    val ussdDialedAt: Long? = null,
    val ussdCompletedAt: Long? = null,
    
    // Processing state of the message, new entries start as "PENDING"
    val status: String = "PENDING",

    // Error metadata for retry handling
    val errorType: String? = null,
    val errorMessage: String? = null,
    val retryCount: Int = 0,
    val nextRetryAt: Long? = null,
    
    // Offer execution metadata
    var offerId: Long? = null,
    val offerName: String? = null,
    
    // Commission amount in cents
    val commissionCents: Long = 0,

    val priority: Int = 5,
    
    // Final USSD response after processing
    val finalUssdResponse: String? = null,
    
    val commissionProcessed: Boolean = false,
    
    val originalWorkerId: String? = null,

    // Timestamp parsed from the M-PESA message
    val mpesaTimestamp: Long? = null,

    // Original masked MSISDN
    val maskedMsisdn: String? = null,

    // Whether the masked MSISDN was resolved to a full number
    val msisdnResolved: Boolean = false,

    // Where the unmasked MSISDN came from
    val msisdnSource: String? = null,

    val maskedAutoForwarded: Boolean = false,
    val forwardedTo334At: Long? = null,
    val reversedAt: Long? = null
)
