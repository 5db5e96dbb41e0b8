/*
 * Plain data holder for one offer's figures, plus derived display strings.
 */
package com.quabevel.bingwanext.data.local.entity

import java.util.Locale

/** One offer's figures over a date range; rank 1 is the most used offer. */
data class OfferStatistics(
    val offerId: Long,
    val offerName: String,
    val category: String,
    val priceCents: Long,
    val totalTransactions: Int,
    val successfulTransactions: Int,
    val failedTransactions: Int,
    val totalRevenueCents: Long,
    val totalCommissionCents: Long,
    val averageProcessingTimeMillis: Long,
    val lastUsedAt: Long?,
    val rank: Int = 0
) {
    /**
     * Gives a percentage, not a fraction: 45 successes out of 60 gives 75.0. With zero
     * transactions it returns 0 instead of dividing by zero.
     */
    val successRate: Float
        get() = if (totalTransactions > 0) successfulTransactions * 100f / totalTransactions else 0f
    val successRateString: String get() = String.format(Locale.US, "%.1f%%", successRate)
    /**
     * Integer division drops the cents, so 12345 cents shows as Ksh 123.
     */
    val totalRevenueString: String get() = "Ksh ${totalRevenueCents / 100}"
    /**
     * Truncates to whole seconds, so 2500 ms shows as 2s.
     */
    val averageProcessingTimeString: String get() = "${averageProcessingTimeMillis / 1000}s"
}
