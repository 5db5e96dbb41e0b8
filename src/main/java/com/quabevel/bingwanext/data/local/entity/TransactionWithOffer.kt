package com.quabevel.bingwanext.data.local.entity

/**
 * A parsed message joined with its offer: offerName falls back to the offer's name, and
 * offerCategory is the offer's category.
 */
data class TransactionWithOffer(
    val id: Long,
    val receipt: String?,
    val amountCents: Long?,
    val msisdn: String?,
    val customerName: String?,
    val raw: String,
    val receivedAt: Long,
    val ussdDialedAt: Long?,
    val ussdCompletedAt: Long?,
    val status: String,
    val errorType: String?,
    val errorMessage: String?,
    val retryCount: Int,
    val nextRetryAt: Long?,
    val offerId: Long?,
    val priority: Int,
    val finalUssdResponse: String?,
    val commissionProcessed: Boolean,
    val commissionCents: Long,
    val mpesaTimestamp: Long?,
    val offerName: String?,
    val offerCategory: String?
)
