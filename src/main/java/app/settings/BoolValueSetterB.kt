/*
 * Writes the captured Boolean into AppSettings.retryUnknownResult on the given MutablePreferences,
 * replacing any earlier value.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class BoolValueSetterB(private val value: Boolean) {
    suspend operator fun invoke(receiver: MutablePreferences) {
        receiver[AppSettings.retryUnknownResult] = value
    }
}
