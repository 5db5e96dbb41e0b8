package com.quabevel.bingwanext.cloud

import android.content.Context
import app.cloud.DeviceInfoProvider
import app.cloud.SupabaseClient
import org.json.JSONObject

/**
 * Single source of truth for the shop's actual connection state.
 */
enum class ShopConnectionState {
    /** Shop is open. */
    OPEN,

    /** Shut deliberately (offline mode). */
    CLOSED_OFFLINE,

    /** Server reports closed and the connection mode is not offline. */
    CLOSED_SERVER_SILENT,

    /** Shop is meant to go offline, the server can't be reached and offline mode isn't confirmed yet. */
    CLOSING_NO_INTERNET,

    /** Shop is meant to run in cloud mode but the server can't be reached, so the state is unknown. */
    UNKNOWN_NO_INTERNET;

    companion object {
        /**
         * Pure decision: combine the three inputs into a state.
         *
         * @param answer        what the server told us (see [ShopAnswer]).
         * @param intendedMode  the mode the user wants the shop running in.
         * @param reportedMode  the mode the device last confirmed to the server.
         */
        fun resolve(
            answer: ShopAnswer,
            intendedMode: String?,
            reportedMode: String?
        ): ShopConnectionState? = when (answer) {
            is ShopAnswer.Live -> when {
                // An open reply wins over any connection mode, so an open shop is always OPEN.
                answer.isOpen -> OPEN
                // This mode comes from the agent_mpesa_config row, not from the slug reply.
                answer.connectionMode == "offline" -> CLOSED_OFFLINE
                else -> CLOSED_SERVER_SILENT
            }
            // Not tied to a shop → nothing to report.
            ShopAnswer.Inactive -> null
            // With no server answer, the locally stored modes decide. Any intended mode other than
            // null, "offline" or "cloud" resolves to OPEN.
            ShopAnswer.Unavailable -> when (intendedMode) {
                // Can't tell what the mode is → no state.
                null -> null
                "offline" -> when (reportedMode) {
                    // Offline mode already confirmed.
                    "offline" -> CLOSED_OFFLINE
                    else -> CLOSING_NO_INTERNET
                }
                // Cloud mode but no server answer → can't be sure → "unknown".
                "cloud" -> UNKNOWN_NO_INTERNET
                else -> OPEN
            }
        }

        /** Fetch the shop truth and combine it with what the caller already reads locally. */
        suspend fun resolveState(context: Context): ShopConnectionState? {
            // Network lookup happens here; resolve itself stays a pure function of its three
            // inputs.
            val shopAnswer = fetchConfig(context)
            val worker = ShopConnectionModeWorker
            return resolve(
                answer = shopAnswer,
                intendedMode = worker.resolveConnectionMode(context),
                reportedMode = worker.getReportedMode(context)
            )
        }

        /**
         * Look up this link's agent config. Distinguishes "definitively not a shop"
         * ([ShopAnswer.Inactive]) from "couldn't reach / don't know" ([ShopAnswer.Unavailable]).
         */
        suspend fun fetchConfig(context: Context): ShopAnswer {
            // Treated as Unavailable, not Inactive, so the local modes still pick a state.
            if (!SupabaseClient.isConfigured()) return ShopAnswer.Unavailable
            val agentId = DeviceInfoProvider.getAgentContactId(context)
                ?: return ShopAnswer.Inactive
            // The agent id goes into a query-string filter, so it must be URL-encoded.
            val encoded = java.net.URLEncoder.encode(agentId, "UTF-8")
            val path = "agent_id=eq.$encoded&select=shop_slug,is_active,connection_mode"
            val rows = SupabaseClient.fetchRows("agent_mpesa_config", path)
                ?: return ShopAnswer.Unavailable // unreachable / error → unknown
            if (rows.length() == 0) return ShopAnswer.Inactive // no shop configured
            // Only the first matching row is used.
            val config = rows.getJSONObject(0)
            val slug = config.optString("shop_slug", "")
            // A missing is_active counts as false.
            if (!config.optBoolean("is_active", false) || slug.isBlank()) {
                return ShopAnswer.Inactive
            }
            // A JSON null must become Kotlin null; optString on a null value would otherwise yield
            // a non-null string.
            val mode = if (config.isNull("connection_mode")) null
            else config.optString("connection_mode")
            return fetchBySlug(slug, mode)
        }

        suspend fun fetchBySlug(slug: String, connectionMode: String?): ShopAnswer {
            if (!SupabaseClient.isConfigured()) return ShopAnswer.Unavailable
            if (slug.isBlank()) return ShopAnswer.Inactive
            val params = JSONObject().put("p_slug", slug)
            val body = SupabaseClient.rpc("get_agent_by_slug", params, false) ?: return ShopAnswer.Unavailable
            return parseShopAnswer(body, connectionMode)
        }

        /** Turns the body of the slug lookup into a [ShopAnswer]. */
        fun parseShopAnswer(body: String, connectionMode: String?): ShopAnswer {
            // Checked before parsing, because a literal null cannot be parsed as an object and
            // would otherwise end up as Unavailable.
            if (body.trim() == "null") return ShopAnswer.Inactive // slug unknown to the shop service
            val parsed = runCatching { JSONObject(body) }.getOrNull()
                ?: return ShopAnswer.Unavailable
            // A missing or null is_open is "don't know", not closed.
            if (!parsed.has("is_open") || parsed.isNull("is_open")) return ShopAnswer.Unavailable
            return ShopAnswer.Live(
                isOpen = parsed.optBoolean("is_open"),
                connectionMode = connectionMode
            )
        }

        /** Maps a connection mode to the shop state. */
        fun stateForMode(mode: String?): ShopConnectionState =
            if (ShopConnectionModeWorker.isNotOffline(mode)) OPEN else CLOSED_OFFLINE
    }

    /** What the server told us about the shop. */
    sealed class ShopAnswer {
        data class Live(val isOpen: Boolean, val connectionMode: String?) : ShopAnswer()

        /**
         * This link is definitively not an active shop — no agent id, no `agent_mpesa_config`
         * row, `is_active` false, a blank slug, or a slug the server doesn't know.
         */
        object Inactive : ShopAnswer()

        /** Couldn't reach the server, or the reply was unparseable. */
        object Unavailable : ShopAnswer()
    }
}
