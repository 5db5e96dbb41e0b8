package com.quabevel.bingwanext.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Per-step USSD menu baseline snapshot for an offer.
 */
@Entity(
    tableName = "offer_menu_baselines",
    indices = [Index("offerId"), Index(value = ["offerId", "stepIndex"], unique = true)]
)
data class OfferMenuBaselineEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val offerId: Long,
    /** Step index within the USSD template */
    val stepIndex: Int,
    /** The option sent at this step */
    val optionSent: String,
    /** The option label at this step */
    val optionLabel: String,
    /** Menu text captured at this step */
    val menuSnapshot: String,
    val recordedAt: Long = System.currentTimeMillis(),
    /** Whether this step's baseline is confirmed */
    val isConfirmed: Boolean = false,
    /** Number of matches recorded for this step */
    val matchCount: Int = 0,
    val lastVerifiedAt: Long? = null
)
