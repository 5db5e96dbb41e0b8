package com.quabevel.bingwanext.data.local.entity

/**
 * Category for offers.
 */
enum class OfferCategory {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal-based comparisons.
     */
    DATA,       // Data bundles
    MINUTES,    // Airtime/minutes packages
    SMS         // SMS bundles
}
