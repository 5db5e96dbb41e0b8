package app.cloud

import android.content.Context
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Client of the back office (Supabase): tables through PostgREST under `/rest/v1/<table>`, RPCs
 * under `/rest/v1/rpc/<name>`, edge functions under `/functions/v1/<name>`. Filters and queries
 * are PostgREST query strings (`device_id=eq.x&select=*`).
 *
 * The address and key are the settings `supabase_url` and `supabase_key` in the app's
 * `app_settings` preferences; without both the client is not configured and callers skip their
 * sync. A failed or refused request gives null (or false).
 */
object SupabaseClient {

    data class EdgeResponse(val code: Int, val body: String?)

    private val http = OkHttpClient()
    private val jsonType = "application/json".toMediaType()

    private fun setting(name: String): String = try {
        FirebaseApp.getInstance().applicationContext
            .getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString(name, null).orEmpty()
    } catch (e: IllegalStateException) {
        "" // Firebase not initialised yet: no context to read the settings from
    }

    /** The back office's key; the relay also checks fleet tokens signed with it. */
    internal val key: String get() = setting("supabase_key")

    @get:JvmName("configured")
    val isConfigured: Boolean
        get() = setting("supabase_url").isNotEmpty() && key.isNotEmpty()

    fun isConfigured(): Boolean = isConfigured

    private suspend fun send(path: String, method: String, body: String? = null, prefer: String? = null, accept: String = "application/json"): EdgeResponse? =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(setting("supabase_url").trimEnd('/') + path)
                .header("apikey", key)
                .header("Authorization", "Bearer $key")
                .header("Accept", accept)
                .apply { if (prefer != null) header("Prefer", prefer) }
                .method(method, body?.toRequestBody(jsonType))
                .build()
            try {
                http.newCall(request).execute().use { EdgeResponse(it.code, it.body?.string()) }
            } catch (e: IOException) {
                null
            }
        }

    private fun EdgeResponse?.ok(): Boolean = this != null && code in 200..299

    private fun EdgeResponse?.rows(): JSONArray? = if (ok()) JSONArray(this!!.body.orEmpty().ifBlank { "[]" }) else null

    suspend fun fetchRows(table: String, query: String): JSONArray? = send("/rest/v1/$table?$query", "GET").rows()

    /** Inserts one row (a JSONObject) or several (a JSONArray). */
    suspend fun insertRow(table: String, data: Any): Boolean =
        send("/rest/v1/$table", "POST", data.toString(), "return=minimal").ok()

    suspend fun upsertMinimal(table: String, data: Any, conflictColumns: String): Boolean =
        send("/rest/v1/$table?on_conflict=$conflictColumns", "POST", data.toString(), "resolution=merge-duplicates,return=minimal").ok()

    suspend fun upsertReturning(table: String, data: Any, conflictColumns: String): JSONArray? =
        send("/rest/v1/$table?on_conflict=$conflictColumns", "POST", data.toString(), "resolution=merge-duplicates,return=representation").rows()

    suspend fun patchWhereMinimal(table: String, data: JSONObject, filter: String): Boolean =
        send("/rest/v1/$table?$filter", "PATCH", data.toString(), "return=minimal").ok()

    suspend fun patchWhereReturning(table: String, data: JSONObject, filter: String): JSONArray? =
        send("/rest/v1/$table?$filter", "PATCH", data.toString(), "return=representation").rows()

    suspend fun patchWhereReturning(table: String, where: String, payload: JSONObject): JSONArray? =
        patchWhereReturning(table, payload, where)

    suspend fun patchWhere(table: String, filter: String, data: JSONObject): Boolean = patchWhereMinimal(table, data, filter)

    suspend fun patchById(table: String, id: String, data: JSONObject): Boolean = patchWhereMinimal(table, data, "id=eq.$id")

    suspend fun deleteWhere(table: String, filter: String): Boolean = send("/rest/v1/$table?$filter", "DELETE").ok()

    /** The function's result as text (`true`, `{"is_open":true}`, `null`); [rawBytes] asks for it unconverted. */
    suspend fun rpc(name: String, params: JSONObject, rawBytes: Boolean = false): String? {
        val response = send("/rest/v1/rpc/$name", "POST", params.toString(), accept = if (rawBytes) "application/octet-stream" else "application/json")
        return if (response.ok()) response!!.body else null
    }

    /** Status and body of an edge function's answer, or null when it could not be reached. */
    suspend fun invokeEdgeFunction(name: String, body: JSONObject): EdgeResponse? = send("/functions/v1/$name", "POST", body.toString())

    suspend fun invokeFunctionBody(name: String, body: JSONObject): String? = invokeEdgeFunction(name, body)?.body

    suspend fun fetchAgentBySupabaseUid(uid: String): JSONObject? =
        fetchRows("agent_accounts", "select=*&id=eq.$uid&limit=1")?.optJSONObject(0)

    suspend fun checkHealth(): Boolean = send("/rest/v1/", "GET").ok()
}
