/*
 * Keeps a list of blocked msisdns. Lookups are exact string matches on msisdn, and lists come back
 * most recently blocked first, either as a live Flow or as a one-shot read.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.BlockedCustomerEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockedCustomerDao {

    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM blocked_customers WHERE msisdn = :msisdn LIMIT 1)")
    suspend fun isBlocked(msisdn: String): Boolean

    /**
     * Check if a pattern (like 07xxxxxxxx) is blocked.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM blocked_customers WHERE msisdn = :msisdnPattern LIMIT 1)")
    suspend fun isBlockedByPattern(msisdnPattern: String): Boolean

    @Query("SELECT * FROM blocked_customers ORDER BY blockedAt DESC")
    fun getAllBlocked(): Flow<List<BlockedCustomerEntity>>

    @Query("SELECT * FROM blocked_customers ORDER BY blockedAt DESC")
    suspend fun getAllBlockedSync(): List<BlockedCustomerEntity>

    @Query("SELECT * FROM blocked_customers WHERE msisdn = :msisdn LIMIT 1")
    suspend fun getByMsisdn(msisdn: String): BlockedCustomerEntity?

    @Query("SELECT COUNT(*) FROM blocked_customers")
    suspend fun getBlockedCount(): Int

    /**
     * REPLACE overwrites a row whose key clashes, so blocking a number again refreshes its stored
     * fields instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun block(customer: BlockedCustomerEntity)

    /**
     * Unblocking a number that is not in the list does nothing.
     */
    @Query("DELETE FROM blocked_customers WHERE msisdn = :msisdn")
    suspend fun unblock(msisdn: String)

    @Query("DELETE FROM blocked_customers")
    suspend fun unblockAll()

    /**
     * The same query string is matched against msisdn, customerName and reason. The caller
     * supplies any % wildcards, so a bare term matches only a whole field.
     */
    @Query("SELECT * FROM blocked_customers WHERE msisdn LIKE :query OR customerName LIKE :query OR reason LIKE :query ORDER BY blockedAt DESC")
    fun searchBlocked(query: String): Flow<List<BlockedCustomerEntity>>
}
