/*
 * Room DAO for subscriptions. Task quota is spent one unit at a time with atomicDecrementTasks and
 * given back with atomicIncrementTasks. Each returns the number of rows changed, so a 0 from the
 * decrement means the quota is used up or the id is unknown.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity

@Dao
interface SubscriptionDao {
    /**
     * REPLACE deletes any row with the same key before inserting; the new rowid is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(subscription: SubscriptionEntity): Long

    /**
     * Matches the row by primary key; an entity that is not stored changes nothing.
     */
    @Update
    suspend fun update(subscription: SubscriptionEntity)

    /** The active subscription that runs longest at [now], or null. */
    @Query("SELECT * FROM subscriptions WHERE isActive = 1 AND endDate > :now ORDER BY endDate DESC LIMIT 1")
    suspend fun getActiveSubscriptionSync(now: Long): SubscriptionEntity?

    @Query("SELECT * FROM subscriptions WHERE isActive = 1 AND endDate > :now ORDER BY endDate DESC")
    suspend fun getAllActiveSubscriptions(now: Long): List<SubscriptionEntity>

    @Query("SELECT * FROM subscriptions ORDER BY createdAt DESC")
    suspend fun getAllSubscriptionsSync(): List<SubscriptionEntity>

    /** Takes one task; returns 0 when none is left. */
    @Query("UPDATE subscriptions SET remainingTasks = remainingTasks - 1 WHERE id = :id AND remainingTasks > 0")
    suspend fun atomicDecrementTasks(id: Long): Int

    /** Gives one task back. */
    @Query("UPDATE subscriptions SET remainingTasks = remainingTasks + 1 WHERE id = :id")
    suspend fun atomicIncrementTasks(id: Long): Int

    /**
     * Stamps only lastValidatedAt; no other column changes.
     */
    @Query("UPDATE subscriptions SET lastValidatedAt = :at WHERE id = :id")
    suspend fun updateLastValidatedAt(id: Long, at: Long)
}
