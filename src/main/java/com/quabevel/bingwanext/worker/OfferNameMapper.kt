/*
 * A stateless function object maps an offer entity to its nullable name, passing it through
 * unchanged.
 */
package com.quabevel.bingwanext.worker

import com.quabevel.bingwanext.data.local.entity.OfferEntity

private object OfferNameMapper : (OfferEntity) -> CharSequence? {

    override fun invoke(offer: OfferEntity): CharSequence? {
        return offer.name
    }
}
