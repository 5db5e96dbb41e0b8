package app.settings

import a1.MutablePreferences

internal class BoolFlagSetter(private val value: Boolean) {
    suspend operator fun invoke(receiver: MutablePreferences) {
        // Writes darkModeEnabled unchanged, with no default applied here.
        receiver[AppSettings.darkModeEnabled] = value
    }
}
