/*
 * Maps an offer entity to its name, used as that offer's display text.
 */
package com.quabevel.bingwanext.ui

private object OfferNameMapper {
    fun mapOffer(o: com.quabevel.bingwanext.data.local.entity.OfferEntity): CharSequence = o.name
}
