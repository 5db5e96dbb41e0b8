package com.quabevel.bingwanext.data.local.dao

import com.quabevel.bingwanext.data.local.entity.ReversedReceiptEntity

/** Implemented by the hand-kept ReversedReceiptDao_Impl. */
interface ReversedReceiptDao {
    /** Returns -1 when the receipt is already stored. */
    suspend fun insert(entity: ReversedReceiptEntity): Long
    suspend fun getByReceipt(receipt: String): ReversedReceiptEntity?
    suspend fun getRecent(limit: Int): List<ReversedReceiptEntity>
    suspend fun count(): Int
    suspend fun isReversed(receipt: String): Boolean
    suspend fun countSince(since: Long): Int
    suspend fun getReversedWithLiveJobs(): List<ReversedLiveJob>
}
