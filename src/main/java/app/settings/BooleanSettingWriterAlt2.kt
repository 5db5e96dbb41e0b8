/*
 * Stores the Boolean passed at construction under AppSettings.retryEnabledSetting each time the
 * instance is invoked on MutablePreferences.
 */
package app.settings

import androidx.datastore.preferences.core.MutablePreferences

class BooleanSettingWriterAlt2(private val value: Boolean) {
    suspend operator fun invoke(mutablePrefs: MutablePreferences) {
        mutablePrefs[AppSettings.retryEnabledSetting] = value
    }
}
