/*
 * Stores the captured Int in AppSettings.CARRIER_MAX_RETRIES clamped to 1..5, so 0 is saved as 1
 * and 9 as 5.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class IntRangeOneToFiveSetter(private val value: Int) {
    suspend operator fun invoke(receiver: MutablePreferences) {
        receiver[AppSettings.CARRIER_MAX_RETRIES] = value.coerceIn(1, 5)
    }
}
