package com.quabevel.bingwanext.data.local.dao

/**
 * Aggregated purchase statistics for one phone number.
 */
data class CustomerPhoneStats(
    val totalSpentCents: Long?,
    val successCount: Int,
    val totalCount: Int,
    val firstSeen: Long?,
    val lastSeen: Long?
)
