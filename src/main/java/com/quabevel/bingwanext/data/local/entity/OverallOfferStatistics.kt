package com.quabevel.bingwanext.data.local.entity

/** Totals over all offers for a date range. */
data class OverallOfferStatistics(
    val totalOffers: Int,
    val activeOffers: Int,
    val totalTransactions: Int,
    val totalSuccessful: Int,
    val totalFailed: Int,
    val averageSuccessRate: Float,
    val totalRevenueCents: Long,
    val totalCommissionCents: Long,
    val topPerformingOfferByVolume: String?,
    val topPerformingOfferBySuccessRate: String?,
    val topPerformingOfferByRevenue: String?
)
