/*
 * Room entity for one learned outcome per offer. The unique index on offerId and outcomeType means
 * a second insert for the same pair conflicts.
 */
package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Learned USSD outcome per offer and outcome type (table created by migration 38→39).
 */
@Entity(
    tableName = "offer_outcome_baselines",
    indices = [Index("offerId"), Index(value = ["offerId", "outcomeType"], unique = true)]
)
/**
 * A new row starts with confidence 0.5 and matchCount 1, so its first sample counts, while the
 * verified and contradicted counters start at 0.
 */
data class OfferOutcomeBaselineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val offerId: Long,
    val outcomeType: String,
    val learnedKeywords: String,
    val sampleUssdResponse: String,
    val learningSource: String,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val confidence: Float = 0.5f,
    val matchCount: Int = 1,
    val verifiedCount: Int = 0,
    val contradictedCount: Int = 0
)
