/*
 * Fetches the active offers from the local database through its offer DAO.
 */
package com.quabevel.bingwanext.ui

import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun OfferEditorActivity.loadActiveOffers() = DatabaseProvider.get(this).offerDao().getActive()
