package com.quabevel.bingwanext.data.local.dao

/**
 * Per-offer counts of successful and failed orders together with the revenue in cents.
 */
data class OfferSyncStats(
    val offerId: Long,
    val successCount: Int,
    val failedCount: Int,
    val revenueCents: Long
)
