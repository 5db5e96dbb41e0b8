/*
 * Suspends until the settings flow emits, then returns that first alt-offers value.
 */
package com.quabevel.bingwanext.worker

import kotlinx.coroutines.flow.first
import app.settings.AppSettings

private suspend fun AppSettings.collectAltOffers(): String? {
    return altOffersFlow.first()
}
