/*
 * Keeps learned outcome baselines per offer and outcome type, with counters for verifications,
 * matches and contradictions, plus a confidence value and learned keywords. Each counter or field
 * update also stamps updatedAt, which defaults to the current time when the caller passes none.
 * Confidence splits rows into bands: below 0.7 counts as low, SUCCESS rows at 0.85 or above count
 * as high, and rows from 0.7 up to 0.85 fall in neither.
 */
package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.quabevel.bingwanext.data.local.entity.OfferOutcomeBaselineEntity

@Dao
interface OfferOutcomeBaselineDao {
    
    /**
     * outcomeType must match the stored text exactly, and null is returned when there is no match.
     */
    @Query("SELECT * FROM offer_outcome_baselines WHERE offerId = :offerId AND outcomeType = :outcomeType LIMIT 1")
    suspend fun getBaseline(offerId: Long, outcomeType: String): OfferOutcomeBaselineEntity?
    
    @Query("SELECT * FROM offer_outcome_baselines WHERE offerId = :offerId")
    suspend fun getBaselinesForOffer(offerId: Long): List<OfferOutcomeBaselineEntity>
    
    @Query("SELECT EXISTS(SELECT 1 FROM offer_outcome_baselines WHERE offerId = :offerId)")
    suspend fun hasBaseline(offerId: Long): Boolean
    
    @Query("SELECT EXISTS(SELECT 1 FROM offer_outcome_baselines WHERE offerId = :offerId AND outcomeType = 'SUCCESS')")
    suspend fun hasSuccessBaseline(offerId: Long): Boolean
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(baseline: OfferOutcomeBaselineEntity)
    
    /**
     * The row is found by its primary key, and an entity with no matching row changes nothing.
     */
    @Update
    suspend fun update(baseline: OfferOutcomeBaselineEntity)
    
    @Query("DELETE FROM offer_outcome_baselines WHERE offerId = :offerId")
    suspend fun deleteBaselinesForOffer(offerId: Long)
    
    /**
     * The increment runs in SQL rather than as a read and write in Kotlin, so concurrent calls do
     * not lose counts. This also holds for the match and contradiction counters.
     */
    @Query("UPDATE offer_outcome_baselines SET verifiedCount = verifiedCount + 1, updatedAt = :updatedAt WHERE id = :id")
    suspend fun incrementVerifiedCount(id: Long, updatedAt: Long = System.currentTimeMillis())
    
    @Query("UPDATE offer_outcome_baselines SET matchCount = matchCount + 1, updatedAt = :updatedAt WHERE id = :id")
    suspend fun incrementMatchCount(id: Long, updatedAt: Long = System.currentTimeMillis())
    
    @Query("UPDATE offer_outcome_baselines SET contradictedCount = contradictedCount + 1, updatedAt = :updatedAt WHERE id = :id")
    suspend fun incrementContradictedCount(id: Long, updatedAt: Long = System.currentTimeMillis())
    
    /**
     * The confidence is stored as given, with no clamping to any range here.
     */
    @Query("UPDATE offer_outcome_baselines SET confidence = :confidence, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateConfidence(id: Long, confidence: Float, updatedAt: Long = System.currentTimeMillis())
    
    /**
     * The keywords are written as one string and are not split or checked here.
     */
    @Query("UPDATE offer_outcome_baselines SET learnedKeywords = :keywords, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateKeywords(id: Long, keywords: String, updatedAt: Long = System.currentTimeMillis())
    
    @Query("SELECT DISTINCT offerId FROM offer_outcome_baselines")
    suspend fun getOffersWithBaselines(): List<Long>
    
    /**
     * The comparison is strict, so a confidence of exactly 0.7 is not low.
     */
    @Query("SELECT * FROM offer_outcome_baselines WHERE confidence < 0.7")
    suspend fun getLowConfidenceBaselines(): List<OfferOutcomeBaselineEntity>
    
    /**
     * An empty offerIds list returns no rows, and a confidence of exactly 0.85 is included.
     */
    @Query("SELECT * FROM offer_outcome_baselines WHERE outcomeType = 'SUCCESS' AND confidence >= 0.85 AND offerId IN (:offerIds)")
    suspend fun getHighConfidenceSuccessBaselines(offerIds: List<Long>): List<OfferOutcomeBaselineEntity>
    
    @Query("SELECT COUNT(*) FROM offer_outcome_baselines")
    suspend fun countAll(): Int
    
    @Query("DELETE FROM offer_outcome_baselines")
    suspend fun deleteAll()
}
