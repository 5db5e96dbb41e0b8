package com.quabevel.bingwanext.data.local.dao

/**
 * Summary of the ledger over a time window: total sales in cents, the number of
 * successful orders and the number of all orders.
 */
data class LedgerWindowAggregate(
    val totalSalesCents: Long,
    val successCount: Int,
    val totalCount: Int
)
