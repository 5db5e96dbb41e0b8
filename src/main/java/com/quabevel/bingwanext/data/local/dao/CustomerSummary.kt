package com.quabevel.bingwanext.data.local.dao

/** Lightweight per-customer aggregate. */
data class CustomerSummary(
    val name: String?,
    val phone: String,
    val totalSpentCents: Long,
    val transactionCount: Int,
    val lastSeen: Long
)
