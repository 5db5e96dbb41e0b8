/*
 * Renders an offer entity's id as text through toString.
 */
package app.cloud

import com.quabevel.bingwanext.data.local.entity.OfferEntity

object OfferIdMapper {
    fun toDeviceText(offer: OfferEntity): String = offer.id.toString()
}
