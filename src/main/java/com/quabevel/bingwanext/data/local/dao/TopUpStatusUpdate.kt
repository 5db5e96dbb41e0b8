package com.quabevel.bingwanext.data.local.dao

/** A transaction's current status and offer name, as sent back to the worker that handled it. */
data class TopUpStatusUpdate(val receipt: String?, val status: String?, val offerName: String?)
