/*
 * Sets all five payment-processing preference flags (M-Pesa received, till, paybill, buy goods,
 * Bonga) to true in one preferences edit.
 */
package app.backup

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * It only writes values and never reads the existing ones, so any earlier setting is overwritten.
 */
private class EnableAllPaymentFlags : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(editor: MutablePreferences) {
        editor[booleanPreferencesKey("process_mpesa_received")] = true
        editor[booleanPreferencesKey("process_till_payment")] = true
        editor[booleanPreferencesKey("process_paybill")] = true
        editor[booleanPreferencesKey("process_buy_goods")] = true
        editor[booleanPreferencesKey("process_bonga")] = true
    }
}
