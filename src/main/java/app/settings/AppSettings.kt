package app.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quabevel.bingwanext.data.local.DatabaseProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class AppSettings(
    private val context: Context
) {

    val nextTxnNumber: Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.NEXT_TXN_NUMBER] ?: 1
        }

    val isDebugEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.DEBUG_FLAG] ?: false
        }

    val verboseLogsEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.VERBOSE_LOGS] ?: false
        }
    val ussdSpeedDelayMs: Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.USSD_SPEED_DELAY_MS] ?: 6000
        }
    val stepTimeoutSeconds: Flow<Int> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.STEP_TIMEOUT_SECONDS] ?: 4
        }

    val isAutoReplyEnabled: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.AUTO_REPLY_ENABLED] ?: prefs[Keys.DEBUG_FLAG] ?: false
        }

    val processOffers: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.PROCESS_OFFERS] ?: true
        }

    val processTillPayment: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.PROCESS_TILL_PAYMENT] ?: true
        }

    val processPaybill: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.PROCESS_PAYBILL] ?: true
        }

    val processSendMoney: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.PROCESS_SEND_MONEY] ?: true
        }

    val processAlternate: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.PROCESS_ALTERNATE] ?: false
        }

    /**
     * This defaults to false, unlike the offer, till, paybill and send-money switches, which
     * default to true.
     */
    val processMpesaReceivedAlt: Flow<Boolean> =
        context.dataStore.data.map { prefs ->
            (prefs[Keys.PROCESS_MPESA_RECEIVED] ?: false)
        }

    /**
     * An unset number and an empty stored number both read as "".
     */
    val notificationShopNumber: Flow<String> =
        context.dataStore.data.map { prefs ->
            prefs[Keys.NOTIFICATION_SHOP_NUMBER].orEmpty()
        }

    suspend fun incrementAndGetNextTxnNumber(): Int {
        var newValue = 1
        // The read and the write happen in one edit transaction, so concurrent callers each get a
        // distinct value. newValue is set inside the transaction and returned only after it
        // commits.
        context.dataStore.edit { prefs ->
            val current = prefs[Keys.NEXT_TXN_NUMBER] ?: 1
            // The counter cycles through 1 to 12. A stored 11 becomes 12, and a stored 12, or
            // anything above it, becomes 1. An unset key counts as 1, so the first call returns 2.
            newValue = if (current >= 12) 1 else current + 1
            prefs[Keys.NEXT_TXN_NUMBER] = newValue
        }
        return newValue
    }

    suspend fun setDebugEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.DEBUG_FLAG] = enabled
        }
    }

    suspend fun setAutoReplyEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.AUTO_REPLY_ENABLED] = enabled
        }
    }

    suspend fun setVerboseLogsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.VERBOSE_LOGS] = enabled
        }
    }

    /**
     * No range is applied here, so the value is stored exactly as given.
     */
    suspend fun setUssdSpeedDelayMs(delayMs: Int) {
        context.dataStore.edit { prefs ->
            prefs[Keys.USSD_SPEED_DELAY_MS] = delayMs
        }
    }

    /**
     * For example, 0 is stored as 1 and 45 is stored as 30. The default of 4 in stepTimeoutSeconds
     * does not pass through this clamp.
     */
    suspend fun setStepTimeoutSeconds(seconds: Int) {
        context.dataStore.edit { prefs ->
            // Stored timeout is kept between 1 and 30 seconds
            prefs[Keys.STEP_TIMEOUT_SECONDS] = seconds.coerceIn(1, 30)
        }
    }

    suspend fun setProcessOffers(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROCESS_OFFERS] = enabled
        }
    }

    suspend fun setProcessTillPayment(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROCESS_TILL_PAYMENT] = enabled
        }
    }

    suspend fun setProcessPaybill(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROCESS_PAYBILL] = enabled
        }
    }

    suspend fun setProcessSendMoney(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROCESS_SEND_MONEY] = enabled
        }
    }

    suspend fun setProcessAlternate(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROCESS_ALTERNATE] = enabled
        }
    }

    suspend fun setProcessMpesaReceived(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[Keys.PROCESS_MPESA_RECEIVED] = enabled
        }
    }

    suspend fun setNotificationShopNumber(number: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.NOTIFICATION_SHOP_NUMBER] = number
        }
    }

    companion object {
        /**
         * The database lookup runs on the IO dispatcher so that callers on the main thread do not
         * block.
         */
        suspend fun getOfferById(context: Context, id: Long) =
            withContext(Dispatchers.IO) {
                DatabaseProvider.get(context).offerDao().getById(id)
            }
    }

    /**
     * These key names are what is persisted on disk. Renaming one orphans the saved value, and
     * readers fall back to their defaults.
     */
    private object Keys {
        val NEXT_TXN_NUMBER = intPreferencesKey("next_txn_number")
        val DEBUG_FLAG = booleanPreferencesKey("debug_flag")
        val AUTO_REPLY_ENABLED = booleanPreferencesKey("auto_reply_enabled")
        val VERBOSE_LOGS = booleanPreferencesKey("verbose_logs")
        val USSD_SPEED_DELAY_MS = intPreferencesKey("ussd_speed_delay_ms")
        val STEP_TIMEOUT_SECONDS = intPreferencesKey("step_timeout_seconds")
        val PROCESS_OFFERS = booleanPreferencesKey("process_offers")
        val PROCESS_TILL_PAYMENT = booleanPreferencesKey("process_till_payment")
        val PROCESS_PAYBILL = booleanPreferencesKey("process_paybill")
        val PROCESS_SEND_MONEY = booleanPreferencesKey("process_send_money")
        val PROCESS_ALTERNATE = booleanPreferencesKey("process_alternate")
        val PROCESS_MPESA_RECEIVED = booleanPreferencesKey("process_mpesa_received")
        val NOTIFICATION_SHOP_NUMBER = stringPreferencesKey("notification_shop_number")
    }
}
