package com.quabevel.bingwanext.ussd

import android.telephony.TelephonyManager

/** Hands the response callback to sendUssdRequest as it is. */
object UssdCallbackWrapper {
    fun wrap(callback: TelephonyManager.UssdResponseCallback): TelephonyManager.UssdResponseCallback = callback
}
