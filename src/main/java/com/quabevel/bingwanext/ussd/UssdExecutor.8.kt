package com.quabevel.bingwanext.ussd

import android.content.Context
import com.quabevel.bingwanext.data.local.entity.OfferEntity

// Holds the context and the nested result and offer-selection types used by the USSD flow.
class UssdExecutor(
    private val context: Context
) : UssdHandler {

    /**
     * Only success and errorType are readable from outside this class; the other two fields are
     * private.
     */
    private data class ExpressResult(
        val success: Boolean,
        val errorType: String?,
        private val errorMessage: String?,
        private val finalResponse: String?
    )

    /**
     * Sealed, so a when over a selection needs no else branch.
     */
    private sealed class OfferSelection {
        object Cancelled : OfferSelection()
        data class Selected(val offer: OfferEntity) : OfferSelection()
        object Empty : OfferSelection()
    }
}
