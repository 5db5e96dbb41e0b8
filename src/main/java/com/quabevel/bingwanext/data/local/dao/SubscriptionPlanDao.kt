/*
 * Room DAO for the plan catalogue. Calling deleteAll and then insertAll replaces the whole set.
 * Lookups by slug or name return the first match, or null.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity

@Dao
interface SubscriptionPlanDao {
    /**
     * Inactive plans stay stored but are left out; sortOrder gives the display order, lowest
     * first.
     */
    @Query("SELECT * FROM subscription_plans WHERE isActive = 1 ORDER BY sortOrder ASC")
    suspend fun getActivePlans(): List<SubscriptionPlanEntity>

    @Query("SELECT * FROM subscription_plans WHERE slug = :slug LIMIT 1")
    suspend fun getPlanBySlug(slug: String): SubscriptionPlanEntity?

    @Query("SELECT * FROM subscription_plans WHERE name = :name LIMIT 1")
    suspend fun getPlanByName(name: String): SubscriptionPlanEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(plans: List<SubscriptionPlanEntity>)

    @Query("DELETE FROM subscription_plans")
    suspend fun deleteAll()
}
