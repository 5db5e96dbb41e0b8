package com.quabevel.bingwanext.data.local.dao

/**
 * Lifetime purchase statistics for one phone number.
 */
data class CustomerLifetimeExtra(
    val phone: String,
    val firstPurchase: Long,
    val lastPurchase: Long,
    val totalPurchases: Int,
    val successfulPurchases: Int,
    val totalSpentCents: Long
)
