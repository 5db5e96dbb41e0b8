package app.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Single DataStore instance for the app; a corrupted file is replaced with empty preferences.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
    name = "quabevel_settings",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() }
)
