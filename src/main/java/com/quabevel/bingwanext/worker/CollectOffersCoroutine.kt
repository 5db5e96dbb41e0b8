/*
 * Takes the first emitted offers value, then stops collecting the settings flow.
 */
package com.quabevel.bingwanext.worker

import kotlinx.coroutines.flow.first
import app.settings.AppSettings

private suspend fun AppSettings.collectOffers(): String? {
    return offersFlow.first()
}
