package app.diagnostics

import android.content.Context
import android.provider.Settings

sealed class AutoTimeResult {
    object Ok : AutoTimeResult()

    // code and message are written onto the transaction row that the check stopped.
    data class Error(val code: String, val message: String) : AutoTimeResult()
}

/**
 * Transactions run only while the device takes its date, time and time zone from the network.
 * A setting that cannot be read counts as off.
 */
object AutoTimeChecker {
    fun checkAutoTime(context: Context): AutoTimeResult {
        val resolver = context.contentResolver
        if (Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME, 0) != 1) {
            return AutoTimeResult.Error("AUTO_TIME_DISABLED", "Automatic date & time is off. Turn it on in the phone settings.")
        }
        if (Settings.Global.getInt(resolver, Settings.Global.AUTO_TIME_ZONE, 0) != 1) {
            return AutoTimeResult.Error("AUTO_TIMEZONE_DISABLED", "Automatic time zone is off. Turn it on in the phone settings.")
        }
        return AutoTimeResult.Ok
    }
}
