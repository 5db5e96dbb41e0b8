/*
 * Stores the captured Int in AppSettings.CARRIER_RETRY_DELAY_SECONDS clamped to 1..10, so -3 is
 * saved as 1 and 12 as 10.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class IntRangeOneToTenSetter(private val value: Int) {
    suspend operator fun invoke(receiver: MutablePreferences) {
        receiver[AppSettings.CARRIER_RETRY_DELAY_SECONDS] = value.coerceIn(1, 10)
    }
}
