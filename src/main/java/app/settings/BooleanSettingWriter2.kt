/*
 * Writes the Boolean captured at construction into the retryEnabled key of the given
 * MutablePreferences on each invocation.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

class BooleanSettingWriter2(private val value: Boolean) {
    suspend operator fun invoke(mutablePrefs: MutablePreferences) {
        mutablePrefs[AppSettings.retryEnabled] = value
    }
}
