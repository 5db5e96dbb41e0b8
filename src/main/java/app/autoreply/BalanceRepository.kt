/*
 * Keeps the airtime balance as a text value in a state flow, loads it from saved settings at
 * start-up and refreshes it by dialing a USSD code silently. refreshBalance lets one refresh run
 * at a time, dials, and tries to parse the reply directly. If the reply only confirms the request,
 * it polls the SMS inbox instead. Both paths end in saveBalance, which formats cents to two
 * decimals, saves the value, updates the flow and broadcasts it. Failures are logged and rethrown
 * to the caller.
 */
package app.autoreply

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.diagnostics.AppLogger
import app.settings.AppSettings
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.SilentUssdDialer
import com.quabevel.bingwanext.ussd.UssdBalanceParser
import com.quabevel.bingwanext.ussd.UssdUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.TimeoutCancellationException

class BalanceRepository(private val context: Context) {
    private val TAG = "BalanceRepository"
    private val prefs = AppSettings(context)
    /**
     * Holds "0.00" until the init load finishes, so early collectors may see this default before
     * the saved value arrives.
     */
    private val balanceFlow = MutableStateFlow("0.00")
    private val mutex = Mutex()

    companion object {}

    init {
        // The constructor returns before this load completes, because the load runs in its own IO
        // scope.
        CoroutineScope(Dispatchers.IO).launch {
            // first() takes a single emission, and a missing saved value falls back to "0.00".
            val saved = prefs.getFlowByKey("airtime_balance").first() ?: "0.00"
            balanceFlow.value = saved
            AppLogger.debug(TAG, "Loaded saved balance: $saved", "USSD")
        }
    }

    /**
     * Callers get a read-only view and cannot assign the value.
     */
    fun getBalance() = balanceFlow.asStateFlow()

    /**
     * Checks if the USSD response is a confirmation that the request was received
     * and the actual balance will arrive via SMS later.
     */
    private fun isConfirmationMessage(message: String): Boolean {
        // Matching ignores case and looks for substrings, so "Your request has been received."
        // counts as a confirmation.
        val lower = message.lowercase().trim()
        return lower.contains("message has been sent") ||
               lower.contains("request has been received") ||
               lower.contains("request submitted") ||
               lower.contains("sent successfully") ||
               lower.contains("your request is being processed")
    }

    /**
     * Queries the SMS inbox for a balance message from Safaricom.
     * Returns the parsed balance in cents, or null if not found.
     */
    private fun queryInboxBalance(since: Long): Long? {
        var cursor: android.database.Cursor? = null
        try {
            // Keeps only messages dated strictly after since whose address contains one of three
            // spellings of Safaricom. The newest come first, and the sort argument caps the result
            // at five rows.
            cursor = context.contentResolver.query(
                Uri.parse("content://sms/inbox"),
                arrayOf("address", "body", "date"),
                "date > ? AND (address LIKE ? OR address LIKE ? OR address LIKE ?)",
                arrayOf(since.toString(), "%Safaricom%", "%SAFARICOM%", "%safaricom%"),
                "date DESC LIMIT 5"
            )

            if (cursor != null && cursor.moveToFirst()) {
                // Returns the first body that parses, so the newest parseable message wins and
                // bodies that don't parse are skipped.
                do {
                    val body = cursor.getString(cursor.getColumnIndexOrThrow("body"))
                    if (body != null) {
                        val address = cursor.getString(cursor.getColumnIndexOrThrow("address")) ?: ""
                        AppLogger.debug(TAG, "Checking SMS from '$address': ${body.take(80)}...", "USSD")
                        val balance = UssdBalanceParser.parseBalance(body)
                        if (balance != null) {
                            AppLogger.info(TAG, "Parsed balance from Safaricom SMS: ${balance / 100.0} KSH", "USSD")
                            return balance
                        }
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: SecurityException) {
            // Without SMS read permission this returns null, so waitForSmsBalance keeps polling
            // until it gives up.
            AppLogger.error(TAG, "No permission to read SMS inbox: ${e.message}", null, "USSD")
        } catch (e: Exception) {
            AppLogger.error(TAG, "Error reading SMS inbox: ${e.message}", e, "USSD")
        } finally {
            // Runs even after the early return inside the loop, so the cursor is always closed.
            cursor?.close()
        }
        return null
    }

    private suspend fun saveBalance(balance: Long): String {
        // The balance is in cents, so 12345 becomes "123.45". The default-locale format can
        // produce a comma separator in some locales.
        val formatted = "%.2f".format(balance / 100.0)
        AppLogger.info(TAG, "Saving balance: $formatted", "USSD")
        withContext(Dispatchers.IO) {
            prefs.setStringForKey("airtime_balance", formatted)
            balanceFlow.value = formatted
        }
        val intent = Intent("com.quabevel.bingwanext.BALANCE_UPDATED")
        intent.putExtra("balance", formatted)
        // Limits delivery to receivers inside this app's package.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
        return formatted
    }

    /**
     * Polls the SMS inbox for the balance message from Safaricom until the wait time runs out.
     */
    private suspend fun waitForSmsBalance(since: Long): String {
        // Each pass delays first and then checks, so checks happen at 2, 4, … 16 seconds elapsed.
        // That is eight checks in about 16 s, because 14 < 15 still allows one more pass.
        val maxWaitMs = 15_000L // 15 seconds total
        val intervalMs = 2_000L // check every 2 seconds
        var elapsed = 0L

        while (elapsed < maxWaitMs) {
            // Wait before each check to let the SMS arrive
            delay(intervalMs)
            elapsed += intervalMs

            AppLogger.debug(TAG, "Polling SMS inbox for balance... (${elapsed / 1000}s / ${maxWaitMs / 1000}s)", "USSD")
            val smsBalance = withContext(Dispatchers.IO) {
                queryInboxBalance(since)
            }
            if (smsBalance != null) {
                AppLogger.info(TAG, "Balance found in SMS: $smsBalance", "USSD")
                return saveBalance(smsBalance)
            }
        }

        // refreshBalance catches this exception, logs it and rethrows it.
        throw Exception("Balance SMS not received within ${maxWaitMs / 1000} seconds. Check your SMS inbox manually.")
    }

    suspend fun refreshBalance(): String {
        // Only one refresh runs at a time
        mutex.lock()
        // The lock is taken before the try, so a second caller waits here until the first caller's
        // finally releases the lock.
        try {
            // Pick the correct SIM slot
            val subId: Int? = UssdUtils.chooseSimSlot(context, prefs)
            // A null subscription id means the dialer uses the default SIM, as the log shows.
            AppLogger.info(TAG, "Starting silent balance refresh via USSD *144# (subscriptionId: ${subId ?: "default"})", "USSD")
            
            // Record timestamp before sending USSD to filter SMS
            val smsQueryStart = System.currentTimeMillis()

            // The 15 s withTimeout bounds only the dial. A timeout raises
            // TimeoutCancellationException, which is handled by the first catch.
            val dialer = SilentUssdDialer(context)
            val result = AccessibilityController.runSilently {
                withTimeout(15_000L) {
                    withContext(Dispatchers.IO) {
                        dialer.dial("*144#", subId)
                    }
                }
            }

            // The reply is parsed only when it succeeded and has a response; otherwise the
            // dialer's error message, or a generic one, is thrown.
            if (result.success && result.response != null) {
                val ussdResponse = result.response
                AppLogger.info(TAG, "Silent USSD response: $ussdResponse", "USSD")

                // Try to parse balance directly from USSD response
                val parsedBalance = UssdBalanceParser.parseBalance(ussdResponse)
                
                // A balance found in the USSD reply itself is saved at once, with no SMS wait.
                if (parsedBalance != null) {
                    return saveBalance(parsedBalance)
                }

                // If USSD response is a confirmation, check SMS inbox
                if (isConfirmationMessage(ussdResponse)) {
                    AppLogger.info(TAG, "USSD response indicates balance will arrive via SMS. Waiting for Safaricom SMS...", "USSD")
                    // The timestamp is taken before dialing, so an SMS that arrives during the
                    // dial is still found and older balance messages are ignored.
                    return waitForSmsBalance(smsQueryStart)
                }

                // Parsing failed and it's not a confirmation either
                throw Exception("Failed to parse balance from USSD response: $ussdResponse")
            } else {
                throw Exception(result.errorMessage ?: "USSD request failed")
            }
        } catch (e: TimeoutCancellationException) {
            AppLogger.error(TAG, "Balance refresh timed out", e, "USSD")
            throw e
        } catch (e: Exception) {
            AppLogger.error(TAG, "Balance refresh failed: ${e.message}", e, "USSD")
            throw e
        } finally {
            // Frees the lock on every exit path so the next waiting refresh can run.
            if (mutex.isLocked) mutex.unlock()
        }
    }
}
