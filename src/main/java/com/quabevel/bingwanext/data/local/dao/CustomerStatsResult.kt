package com.quabevel.bingwanext.data.local.dao

/** Result of computing customer stats from transactions. */
data class CustomerStatsResult(
    val totalSpentCents: Long?,
    val successCount: Int,
    val totalCount: Int,
    val lastSeen: Long?
)
