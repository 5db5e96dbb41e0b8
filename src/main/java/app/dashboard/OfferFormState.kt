/*
 * Holds the values of an offer editing form as one immutable value whose fields all have defaults.
 */
package app.dashboard

import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory

/**
 * Price, Saf price and commission are kept as raw text, with commission starting at "0".
 */
data class OfferFormState(
    val name: String = "",
    val ussdTemplate: String = "",
    val price: String = "",
    val safPrice: String = "",
    val category: OfferCategory = OfferCategory.DATA,
    val deliveryMethod: DeliveryMethod = DeliveryMethod.EXPRESS,
    val commission: String = "0",
    val isActive: Boolean = true,
    val offerId: Long? = null,
    val windowStartMinutes: Int? = null,
    val windowEndMinutes: Int? = null
)
