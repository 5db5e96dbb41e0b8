/*
 * Stores per-offer menu baselines keyed by offerId and stepIndex, together with a confirmed flag,
 * a match count and a last-verified time. confirmBaselines marks every row of an offer at once.
 * deleteUnconfirmedBaselines then drops only the rows still unconfirmed and leaves the confirmed
 * ones in place.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.OfferMenuBaselineEntity

@Dao
interface OfferMenuBaselineDao {

    @Query("UPDATE offer_menu_baselines SET isConfirmed = 1 WHERE offerId = :offerId")
    suspend fun confirmBaselines(offerId: Long)

    @Query("DELETE FROM offer_menu_baselines")
    suspend fun deleteAll()

    @Query("DELETE FROM offer_menu_baselines WHERE offerId = :offerId")
    suspend fun deleteBaselinesForOffer(offerId: Long)

    @Query("DELETE FROM offer_menu_baselines WHERE offerId = :offerId AND isConfirmed = 0")
    suspend fun deleteUnconfirmedBaselines(offerId: Long)

    /**
     * Returns null when no row has this offer and step, and only one row when several do.
     */
    @Query("SELECT * FROM offer_menu_baselines WHERE offerId = :offerId AND stepIndex = :stepIndex LIMIT 1")
    suspend fun getBaseline(offerId: Long, stepIndex: Int): OfferMenuBaselineEntity?

    @Query("SELECT * FROM offer_menu_baselines WHERE offerId = :offerId ORDER BY stepIndex ASC")
    suspend fun getBaselinesForOffer(offerId: Long): List<OfferMenuBaselineEntity>

    @Query("SELECT DISTINCT offerId FROM offer_menu_baselines")
    suspend fun getOffersWithBaselines(): List<Long>

    @Query("SELECT EXISTS(SELECT 1 FROM offer_menu_baselines WHERE offerId = :offerId)")
    suspend fun hasBaseline(offerId: Long): Boolean

    /**
     * REPLACE deletes any row that clashes on a key before inserting, so the stored row is
     * replaced whole rather than merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(baseline: OfferMenuBaselineEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(baselines: List<OfferMenuBaselineEntity>)

    /**
     * The increment happens inside the SQL statement, so concurrent calls each add one. The
     * default time is taken when the call is made.
     */
    @Query("UPDATE offer_menu_baselines SET matchCount = matchCount + 1, lastVerifiedAt = :verifiedAt WHERE id = :id")
    suspend fun recordMatch(id: Long, verifiedAt: Long = System.currentTimeMillis())
}
