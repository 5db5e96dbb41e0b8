package com.quabevel.bingwanext.data.local.dao

/**
 * Ledger change marker; a change in any of these aggregate fields signals a ledger mutation.
 */
data class LedgerChangeMarker(
    val maxId: Long,
    val maxDialedAt: Long,
    val maxNextRetryAt: Long,
    val openCount: Int,
    val reversedCount: Int
)
