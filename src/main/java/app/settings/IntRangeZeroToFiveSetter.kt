/*
 * Stores the captured Int in AppSettings.MAX_RETRY_COUNT clamped to 0..5, so -1 is saved as 0 and
 * 7 as 5.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class IntRangeZeroToFiveSetter(private val value: Int) {
    suspend operator fun invoke(receiver: MutablePreferences) {
        receiver[AppSettings.MAX_RETRY_COUNT] = value.coerceIn(0, 5)
    }
}
