package com.quabevel.bingwanext.worker

import h7.u
import app.settings.AppSettings

private suspend fun AppSettings.collectOffers(): String? {
    return offersFlow.u()
}
