/*
 * Room DAO for the promotions table. The stored list can be replaced by calling clearAll and then
 * insertAll. Active rows are read soonest-expiring first. Local use goes through the atomic
 * decrement and increment queries, which set isDirty so getDirtyPromotions returns the row until
 * markAsSynced clears the flag.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.PromotionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PromotionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(promotions: List<PromotionEntity>)

    @Query("DELETE FROM promotions")
    suspend fun clearAll()

    /**
     * The comparison is strict, so a promotion whose expiresAt equals now is already left out.
     */
    @Query("SELECT * FROM promotions WHERE status = 'active' AND expiresAt > :now ORDER BY expiresAt ASC")
    fun getActivePromotions(now: Long): Flow<List<PromotionEntity>>

    /**
     * Uses the same filter as getActivePromotions, but reads once instead of returning a Flow that
     * re-emits when the table changes.
     */
    @Query("SELECT * FROM promotions WHERE status = 'active' AND expiresAt > :now ORDER BY expiresAt ASC")
    suspend fun getActivePromotionsSync(now: Long): List<PromotionEntity>

    /** Promotions consumed locally since their last upload. */
    @Query("SELECT * FROM promotions WHERE isDirty = 1")
    suspend fun getDirtyPromotions(): List<PromotionEntity>

    @Query("UPDATE promotions SET isDirty = 0 WHERE id = :id")
    suspend fun markAsSynced(id: String)

    /** Takes one unit; returns 0 when none is left. */
    @Query("UPDATE promotions SET remainingValue = remainingValue - 1, isDirty = 1 WHERE id = :id AND remainingValue > 0")
    suspend fun atomicDecrementValue(id: String): Int

    /** Gives one unit back. */
    @Query("UPDATE promotions SET remainingValue = remainingValue + 1, isDirty = 1 WHERE id = :id")
    suspend fun atomicIncrementValue(id: String): Int
}
