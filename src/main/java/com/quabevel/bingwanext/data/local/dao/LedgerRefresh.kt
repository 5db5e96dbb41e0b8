package com.quabevel.bingwanext.data.local.dao

/**
 * INTERVAL_MS of 15_000 means the ledger refreshes every 15 seconds.
 */
object LedgerRefresh {
    /** Refresh interval of the ledger, in milliseconds. */
    const val INTERVAL_MS = 15_000L
}
