package com.quabevel.bingwanext.ui

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wipes the offer's learned baselines and step labels off the main thread, then
 *  tells the user and refreshes the USSD intelligence view. */
private suspend fun OfferEditorActivity.clearBaselines(offerId: Long) {
    withContext(Dispatchers.IO) {
        clearBaselinesAndLabels(offerId)
    }
    // Runs only after the IO block has finished, so the refresh sees the cleared state.
    Snackbar.make(binding.root, "Baselines cleared — next run will re-learn", Snackbar.LENGTH_SHORT).show()
    loadUssdIntelligence(offerId)
}
