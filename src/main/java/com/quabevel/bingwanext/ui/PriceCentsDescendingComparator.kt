/*
 * Reverses the natural Long order by comparing o2 against o1; equal prices give zero, so their
 * relative order depends on the sort used.
 */
package com.quabevel.bingwanext.ui

/**
 * Orders offers by priceCents, highest first.
 */
private class PriceCentsDescendingComparator : Comparator<com.quabevel.bingwanext.data.local.entity.OfferEntity> {
    override fun compare(
        o1: com.quabevel.bingwanext.data.local.entity.OfferEntity,
        o2: com.quabevel.bingwanext.data.local.entity.OfferEntity,
    ): Int = o2.priceCents.compareTo(o1.priceCents)
}
