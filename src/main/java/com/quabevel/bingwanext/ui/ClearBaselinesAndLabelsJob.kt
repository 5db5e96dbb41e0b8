/*
 * Deletes an offer's stored menu and outcome baselines from the database, then removes its entries
 * from the ussd_step_labels preferences.
 */
package com.quabevel.bingwanext.ui

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider

internal suspend fun OfferEditorActivity.clearBaselinesAndLabels(offerId: Long) {
    DatabaseProvider.get(this).offerMenuBaselineDao().deleteBaselinesForOffer(offerId)
    DatabaseProvider.get(this).offerOutcomeBaselineDao().deleteBaselinesForOffer(offerId)
    val prefs = getSharedPreferences("ussd_step_labels", Context.MODE_PRIVATE)
    prefs.edit().apply {
        // Keys containing _<id>_ belong to this offer; for id 7 the suffix "_7_" matches "a_7_b"
        // but not "a_17_b".
        val suffix = "_${offerId}_"
        prefs.all.keys
            .filter { it.contains(suffix) }
            .forEach { remove(it) }
    }.apply()
}
