/*
 * Asks the offer DAO for the active offers matching a given price in cents.
 */
package com.quabevel.bingwanext.ui

import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun OfferEditorActivity.loadActiveOffersByPrice(priceCents: Long) =
    DatabaseProvider.get(this).offerDao().getActiveByPriceCents(priceCents)
