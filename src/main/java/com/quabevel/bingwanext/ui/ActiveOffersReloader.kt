/*
 * Re-reads the active offers from the offer DAO, with an explicit List<OfferEntity> return type.
 */
package com.quabevel.bingwanext.ui

import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity

private suspend fun OfferEditorActivity.reloadActiveOffers(): List<OfferEntity> =
    DatabaseProvider.get(this).offerDao().getActive()
