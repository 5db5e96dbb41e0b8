/*
 * Orders offers by ascending priceCents using Long.compareTo, so offers with equal prices compare
 * as zero.
 */
package com.quabevel.bingwanext.ui

/** Lowest price first. */
private class PriceCentsAscendingComparator : Comparator<com.quabevel.bingwanext.data.local.entity.OfferEntity> {
    override fun compare(
        o1: com.quabevel.bingwanext.data.local.entity.OfferEntity,
        o2: com.quabevel.bingwanext.data.local.entity.OfferEntity,
    ): Int = o1.priceCents.compareTo(o2.priceCents)
}
