package app.cloud

import org.json.JSONArray

/**
 * Reads the minimum supported app version from the `app_config` table
 * (row key = `min_version`, column `value` holds the version string).
 *
 * Returns:
 *  - null     → not configured / could not fetch or parse
 *  - ""       → no row returned
 *  - otherwise the trimmed `value` of the first row
 */
object MinVersionLoader {
    suspend fun load(): String? {
        if (!SupabaseClient.isConfigured) return null
        val rows = try {
            // A failed fetch returns null, the same as the unconfigured case, so callers cannot
            // tell the two apart.
            SupabaseClient.fetchRows("app_config", "key=eq.min_version&select=value&limit=1")
        } catch (e: Exception) {
            return null
        }
        return try {
            val arr: JSONArray = rows ?: return null
            if (arr.length() == 0) return ""
            // A row without a `value` column also gives an empty string.
            arr.getJSONObject(0).optString("value", "").trim()
        } catch (e: Exception) {
            null
        }
    }
}
