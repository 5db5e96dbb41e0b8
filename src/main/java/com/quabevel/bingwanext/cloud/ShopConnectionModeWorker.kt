/*
 * Works out this phone's connection mode from the "app_settings" preferences and writes it, with a
 * UTC timestamp, to the matching agent_mpesa_config row through SupabaseClient, filtered by agent
 * contact id and Android id. Two paths reach the patch: doWork, a WorkManager job queued by
 * enqueueWork that retries failed requests, and sendReportIfEnabled, which runs the patch on a
 * shared IO scope with a ten-second timeout and maps the outcome to ShopReportResult. Each
 * non-null patch response records in preferences whether a row matched, and on a match also the
 * mode sent; isOnlineShopOwner and getReportedMode read those values back.
 */
package com.quabevel.bingwanext.cloud

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.cloud.DeviceInfoProvider
import app.cloud.DeviceStore
import app.cloud.SupabaseClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports this phone's connection_mode to agent_mpesa_config when Supabase is configured.
 * SERVER with fleet mode "cloud" => "cloud"; other SERVER => "offline"; WORKER => null; otherwise "standalone".
 */
class ShopConnectionModeWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    /**
     * SENT means the patch returned at least one row; NOT_SENT covers an unconfigured client, a
     * null result, a thrown exception and a timeout.
     */
    enum class ShopReportResult {
        SENT,
        /** Request succeeded but no shop row matched this phone. */
        NOT_SHOP_PHONE,
        NOT_SENT
    }
    
    companion object ShopModeHelper {
        private const val SYNC_TIMEOUT_MS = 10_000L
        /**
         * Shared by every sendWithTimeout call; SupervisorJob keeps one failed child from
         * cancelling the others. A timed-out job is not cancelled, so it can still finish and
         * write preferences after NOT_SENT has been returned.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        
        /**
         * Patch shop row from current prefs mode. Returns null if there is no agent id or the request failed.
         */
        private suspend fun syncShopModeInternal(context: Context, mode: String?): JSONArray? {
            // With no agent contact id, null is returned before any network call, and callers
            // treat that the same as a failed request.
            val agentContactId = DeviceInfoProvider.getAgentContactId(context) ?: return null
            val androidId = DeviceInfoProvider.getAndroidId(context)
            val updatedAt = System.currentTimeMillis()
            val body = buildPayload(mode, updatedAt)
            val filter = buildQueryFilter(agentContactId, androidId)
            val patched = SupabaseClient.patchWhereReturning(
                table = "agent_mpesa_config",
                where = filter,
                payload = body
            ) ?: return null

            // The owner flag is overwritten on every non-null response, so an empty array sets it
            // to false. The reported mode is written only when a row matched, so a non-matching
            // response keeps the previously stored mode. The inner apply is Kotlin's scope
            // function; the trailing apply() persists the edits.
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("online_shop_row_owner", patched.length() > 0)
                .apply {
                    if (patched.length() > 0) {
                        putString("online_shop_reported_mode", mode)
                    }
                }
                .apply()

            // The device is touched only when a row matched in cloud mode, and it gets the same
            // timestamp that was sent as mode_updated_at.
            if (mode == "cloud" && patched.length() > 0) {
                DeviceStore.touchDevice(androidId, formatTimestamp(updatedAt))
            }
            return patched
        }
        
        /**
         * Run block with timeout; maps results to [ShopReportResult].
         */
        suspend fun sendWithTimeout(
            timeoutMs: Long,
            block: suspend () -> JSONArray?
        ): ShopReportResult {
            // runCatching turns any exception from the block into null, so a failure and a null
            // result both end up as NOT_SENT.
            val deferred = scope.async { 
                runCatching { 
                    block.invoke() 
                }.getOrNull() 
            }
            // withTimeoutOrNull yields null when the wait exceeds timeoutMs, for example 10_000 ms
            // from sendReportIfEnabled.
            val patched = withTimeoutOrNull(timeoutMs) { deferred.await() }
                ?: return ShopReportResult.NOT_SENT
            // A non-null but empty array means the request worked and no row has this agent_id and
            // device_id pair.
            return if (patched.length() > 0) {
                ShopReportResult.SENT
            } else {
                ShopReportResult.NOT_SHOP_PHONE
            }
        }
        
        /**
         * Build the query filter for agent_mpesa_config (agent_id and device_id of this phone).
         */
        fun buildQueryFilter(agentId: String, deviceId: String): String {
            // URL-encoding keeps characters such as & or = in an id from splitting the query
            // string.
            val enc = { value: String -> URLEncoder.encode(value, "UTF-8") }
            return "agent_id=eq.${enc(agentId)}&device_id=eq.${enc(deviceId)}&select=device_id"
        }
        
        /**
         * Check if mode is online (not offline).
         */
        fun isNotOffline(mode: String?): Boolean {
            // Null also counts as not offline, so this is true for "cloud", "standalone" and null.
            return mode != "offline"
        }
        
        /**
         * Check if this phone owns the online shop row in agent_mpesa_config.
         */
        fun isOnlineShopOwner(context: Context): Boolean {
            return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("online_shop_row_owner", false)
        }
        
        /**
         * Resolve connection mode from prefs (on this device).
         */
        fun resolveConnectionMode(context: Context): String? {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // A missing app_mode becomes STANDALONE, which maps to "standalone". A missing
            // fleet_connection_mode becomes "offline".
            val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
            return computeConnectionMode(
                appMode,
                prefs.getString("fleet_connection_mode", "offline")
            )
        }
        
        /**
         * Compute connection mode from app mode.
         */
        fun computeConnectionMode(appMode: String, connectionMode: String?): String? {
            // The match is exact. SERVER with "cloud" gives "cloud", SERVER with null gives
            // "offline", WORKER gives null, and any other string, including "server", gives
            // "standalone".
            return when (appMode) {
                "SERVER" -> if (connectionMode == "cloud") {
                    "cloud"
                } else {
                    "offline"
                }
                "WORKER" -> null
                else -> "standalone"
            }
        }
        
        /**
         * Build payload for patching shop row.
         */
        fun buildPayload(mode: String?, updatedAt: Long): JSONObject {
            return JSONObject().apply {
                // JSONObject.NULL is sent for a null mode because org.json's put with null removes
                // the key instead of writing a JSON null.
                put("connection_mode", mode ?: JSONObject.NULL)
                put("mode_updated_at", formatTimestamp(updatedAt))
            }
        }
        
        /**
         * Format timestamp in ISO 8601 UTC format.
         */
        private fun formatTimestamp(ms: Long): String {
            // Because a new formatter is built on each call, no SimpleDateFormat instance, which
            // is not thread-safe, is shared. For example, 0 ms formats as
            // "1970-01-01T00:00:00.000Z".
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            fmt.timeZone = TimeZone.getTimeZone("UTC")
            return fmt.format(Date(ms))
        }
        
        /**
         * Send shop mode report if Supabase is configured.
         */
        suspend fun sendReportIfEnabled(context: Context, mode: String?): ShopReportResult {
            if (!SupabaseClient.isConfigured()) {
                return ShopReportResult.NOT_SENT
            }
            
            // The application context is captured so the block running on the long-lived scope
            // does not hold the caller's context.
            val app = context.applicationContext
            return sendWithTimeout(SYNC_TIMEOUT_MS) {
                syncShopModeInternal(app, mode)
            }
        }
        
        /** Last connection_mode reported for this device's shop row. */
        fun getReportedMode(context: Context): String? =
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("online_shop_reported_mode", null)

        /**
         * Enqueue work: retry with backoff when connected to network.
         */
        fun enqueueWork(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // REPLACE drops any pending or running job with the same name, so only the latest
            // request runs. Exponential backoff waits about 30 s, then 60 s, then 120 s between
            // retries.
            val request = OneTimeWorkRequest.Builder(ShopConnectionModeWorker::class.java)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork("shop_connection_mode", ExistingWorkPolicy.REPLACE, request)
        }
        
        /**
         * Build user message for sync result.
         */
        fun buildMessage(connectionMode: String, report: ShopReportResult, fleetDetachedOffline: Boolean): String? {
            // SENT with "offline" gives "Online shop closed". NOT_SENT with fleetDetachedOffline
            // false gives null. NOT_SENT, detached, with "standalone" gives the closing warning,
            // because every mode other than cloud counts as not cloud.
            val isCloud = connectionMode == "cloud"
            return when {
                report == ShopReportResult.SENT && !isCloud -> "Online shop closed ✓"
                report == ShopReportResult.SENT -> "Online shop open ✓"
                report == ShopReportResult.NOT_SHOP_PHONE || !fleetDetachedOffline -> null
                !isCloud -> "No internet: your online shop will close automatically within about 25 minutes."
                else -> "Your online shop will reopen when this phone is back online."
            }
        }
    }

    override suspend fun doWork(): Result {
        // Success is returned here to stop retries when nothing can be sent.
        if (!SupabaseClient.isConfigured()) return Result.success()
        if (DeviceInfoProvider.getAgentContactId(applicationContext) == null) return Result.success()

        val mode = ShopModeHelper.resolveConnectionMode(applicationContext)
        // Unlike sendReportIfEnabled, this call has no timeout, and an empty array still counts as
        // success.
        val patched = ShopModeHelper.syncShopModeInternal(applicationContext, mode)
        if (patched != null) {
            return Result.success()
        }

        // null = request failed; retry until 8 attempts have been made
        return if (runAttemptCount < 8) Result.retry() else Result.success()
    }
}
