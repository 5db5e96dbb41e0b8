/*
 * Runs a USSD code through TelephonyManager.sendUssdRequest and suspends the caller until the
 * carrier answers, then returns the outcome as a UssdResult. dial checks the platform version and
 * the CALL_PHONE permission, picks a subscription-specific TelephonyManager when an id is given,
 * and then bridges the callback into a coroutine. Every failure path, including thrown exceptions,
 * is returned as a result with success false rather than rethrown.
 */
package com.quabevel.bingwanext.ussd

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.diagnostics.AppLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class SilentUssdDialer(private val context: Context) {

    private val logTag = "SilentUssdDialer"

    /**
     * success is true only when the carrier returned a non-null response; every failure path sets
     * errorMessage and leaves response null.
     */
    data class UssdResult(
        val success: Boolean,
        val response: String? = null,
        val errorMessage: String? = null
    )

    suspend fun dial(ussdCode: String, subscriptionId: Int?): UssdResult {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return UssdResult(false, errorMessage = "Silent USSD requires Android 8.0 or higher")
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            AppLogger.error(logTag, "CALL_PHONE permission not granted", null, "USSD")
            return UssdResult(false, errorMessage = "CALL_PHONE permission not granted")
        }

        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        /**
         * The SDK_INT check is always true here, because the earlier O check already returned for
         * older versions; a null subscriptionId keeps the default manager.
         */
        val dialerManager = if (subscriptionId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppLogger.info(logTag, "Using TelephonyManager for subscriptionId: $subscriptionId", "USSD")
            telephonyManager.createForSubscriptionId(subscriptionId)
        } else {
            telephonyManager
        }

        /**
         * There is no timeout, so the call stays suspended until a callback fires, an exception is
         * caught, or the coroutine is cancelled. The isActive checks stop any resume after
         * cancellation or a second resume.
         */
        return suspendCancellableCoroutine { cont ->
            try {
                AppLogger.info(logTag, "Executing silent USSD: $ussdCode", "USSD")
                val callback = object : TelephonyManager.UssdResponseCallback() {
                    override fun onReceiveUssdResponse(
                        telephonyManager: TelephonyManager,
                        request: String,
                        response: CharSequence?
                    ) {
                        AppLogger.info(logTag, "USSD Response received: $response", "USSD")
                        if (cont.isActive) {
                            // A successful callback with no text is still reported as a failure.
                            if (response == null) {
                                cont.resume(UssdResult(false, errorMessage = "Carrier returned null USSD response"))
                                return
                            }
                            cont.resume(UssdResult(true, response = response.toString()))
                        }
                    }

                    override fun onReceiveUssdResponseFailed(
                        telephonyManager: TelephonyManager,
                        request: String,
                        failureCode: Int
                    ) {
                        val errorMsg = buildFailureMessage(failureCode)
                        AppLogger.error(logTag, "USSD failed: $errorMsg (code: $failureCode)", null, "USSD")
                        if (cont.isActive) {
                            cont.resume(UssdResult(false, errorMessage = errorMsg))
                        }
                    }
                }

                // Passing a main-looper Handler makes both callbacks run on the main thread,
                // whatever thread dial was called from.
                dialerManager.sendUssdRequest(ussdCode, UssdCallbackWrapper.wrap(callback), Handler(Looper.getMainLooper()))

                // Cancellation only logs; the request already sent is not withdrawn, so a late
                // callback finds the continuation inactive and its result is dropped.
                cont.invokeOnCancellation {
                    AppLogger.warning(logTag, "USSD request cancelled", null, "USSD")
                }
            } catch (e: SecurityException) {
                // SecurityException gets its own "Permission denied" message, separate from the
                // generic "Error:" prefix used for any other exception.
                AppLogger.error(logTag, "SecurityException: ${e.message}", e, "USSD")
                if (cont.isActive) cont.resume(UssdResult(false, errorMessage = "Permission denied: ${e.message}"))
            } catch (e: Exception) {
                AppLogger.error(logTag, "Error executing silent USSD: ${e.message}", e, "USSD")
                if (cont.isActive) cont.resume(UssdResult(false, errorMessage = "Error: ${e.message}"))
            }
        }
    }

    /**
     * Codes -1 and -2 get fixed text; any other code is embedded in the message as a number.
     */
    private fun buildFailureMessage(code: Int): String {
        return when (code) {
            -1 -> "USSD operation failed"
            -2 -> "USSD service unavailable"
            else -> "USSD failed with code: $code"
        }
    }
}
