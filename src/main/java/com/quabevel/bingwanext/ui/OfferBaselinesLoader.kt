/*
 * Reads the menu baselines stored for one offer id from the database.
 */
package com.quabevel.bingwanext.ui

import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun OfferEditorActivity.loadOfferBaselines(offerId: Long) =
    DatabaseProvider.get(this).offerMenuBaselineDao().getBaselinesForOffer(offerId)
