/*
 * Copies one boolean from a JSON object into the process_bonga preference during a preferences
 * edit.
 */
package app.backup

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import org.json.JSONObject

private class SetBongaFlag(private val json: JSONObject) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(editor: MutablePreferences) {
        // A missing key, or a value that can't be coerced to boolean, falls back to true.
        editor[booleanPreferencesKey("process_bonga")] =
            json.optBoolean("processBongaPoints", true)
    }
}
