/*
 * Writes the captured Boolean into AppSettings.retryTryAgainLater on the given MutablePreferences,
 * replacing any earlier value.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class BoolValueSetter(private val value: Boolean) {
    suspend operator fun invoke(receiver: MutablePreferences) {
        receiver[AppSettings.retryTryAgainLater] = value
    }
}
