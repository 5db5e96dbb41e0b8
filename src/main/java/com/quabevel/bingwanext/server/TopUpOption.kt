package com.quabevel.bingwanext.server

/** A top-up option: amount in cents and the target offer */
internal data class TopUpOption(
    val topUpCents: Long,
    val targetId: Long,
    val targetOffer: com.quabevel.bingwanext.data.local.entity.OfferEntity
)
