package com.quabevel.bingwanext.data.local.dao

/** Transactions since a point in time, by outcome. */
data class TransactionCounts(val successCount: Int, val pendingCount: Int, val failedCount: Int)
