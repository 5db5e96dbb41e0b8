package com.quabevel.bingwanext.worker

import com.quabevel.bingwanext.data.local.entity.OfferEntity

/** One-line human summary of an offer, e.g. `Ksh 19.0 (Bundle A)`. */
private object OfferSummaryMapper : (OfferEntity) -> CharSequence {

    override fun invoke(offer: OfferEntity): CharSequence {
        return "Ksh ${offer.priceCents / 100.0} (${offer.name})"
    }
}
