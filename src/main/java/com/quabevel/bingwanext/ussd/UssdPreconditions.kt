package com.quabevel.bingwanext.ussd

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

/** Whether the phone can start a USSD session now: not in airplane mode, with a SIM in it. */
object UssdPreconditions {
    data class Result(val ok: Boolean, val reason: String? = null)

    fun check(context: Context): Result {
        if (Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1) {
            return Result(false, "Airplane mode is on.")
        }
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (telephony.simState == TelephonyManager.SIM_STATE_ABSENT) {
            return Result(false, "No SIM card in the phone.")
        }
        return Result(true)
    }
}
