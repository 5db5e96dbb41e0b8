/*
 * Builds a bullet line showing an offer's price relative to a reference price.
 */
package com.quabevel.bingwanext.ui

private class OfferPriceLineFormatter(private val current: Long) {
    fun format(o: com.quabevel.bingwanext.data.local.entity.OfferEntity): CharSequence {
        // Integer division truncates to whole shillings: 15050 minus 5000 cents gives 10050, so
        // the line shows KES 100.
        val price = (o.priceCents - current) / 100
        return "• KES $price → ${o.name}"
    }
}
