package com.quabevel.bingwanext.data.local.dao

/** Lightweight per-customer purchase aggregate for sync. */
data class CustomerSyncSummary(
    val phone: String,
    val name: String?,
    val totalPurchases: Int,
    val successfulPurchases: Int,
    val totalSpentCents: Long,
    val firstPurchase: Long,
    val lastPurchase: Long
)
