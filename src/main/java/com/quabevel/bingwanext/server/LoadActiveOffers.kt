package com.quabevel.bingwanext.server

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider

/**
 * There is no dispatcher switch here, so this runs on the caller's context.
 */
private suspend fun loadActiveOffers(context: Context) =
    DatabaseProvider.get(context).offerDao().getActive()
