/*
 * Maps a TopUpOption to the name of its target OfferEntity.
 */
package com.quabevel.bingwanext.server

private object TopUpOfferNameSelector : (TopUpOption) -> CharSequence {
    override fun invoke(option: TopUpOption): CharSequence {
        return option.targetOffer.name
    }
}
