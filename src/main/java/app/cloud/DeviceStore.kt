package app.cloud

import org.json.JSONArray
import org.json.JSONObject

/**
 * Device Store.
 *
 * Manages the device registry: agent accounts in `agent_accounts` and
 * per-device rows in `devices`.
 */
object DeviceStore {

    // ── Field routing ─────────────────────────────────────────────────────────
    // Agent-identity columns on agent_accounts
    private val AGENT_FIELDS = setOf(
        "email", "display_name", "full_name", "business_name",
        "till_number", "pin_hash", "plan_name", "subscription_expires_at"
    )
    // Fields that are not synced to the cloud
    private val DEFERRED_FIELDS = setOf("name", "error_breakdown")
    // Everything else → the devices row

    /**
     * Update last_active_at for a device.
     *
     * @return true if at least one row was updated
     */
    suspend fun touchDevice(deviceId: String, lastActiveAt: String): Boolean {
        if (deviceId.isBlank()) return false
        val update = JSONObject().apply {
            put("last_active_at", lastActiveAt)
        }
        val arr = SupabaseClient.patchWhereReturning(
            table = "devices",
            data = update,
            filter = "device_id=eq.$deviceId"
        )
        // The returned rows show whether anything matched; an empty array means no devices row has
        // this device_id.
        return arr != null && arr.length() > 0
    }

    /**
     * Look up the agent_accounts id for the given email.
     * Returns null if no account exists or the request fails.
     */
    suspend fun findAgentIdByEmail(email: String): String? {
        if (email.isBlank()) return null
        val rows = SupabaseClient.fetchRows(
            table = "agent_accounts",
            query = "select=id&email=eq.${email.lowercase().trim()}&limit=1"
        )
        if (rows == null || rows.length() == 0) return null
        // optString gives "" for a missing id, which becomes null here.
        return rows.getJSONObject(0).optString("id").takeIf { it.isNotBlank() }
    }

    // ── FCM token for a device ────────────────────────────────────────────────

    /**
     * Read the device's current FCM registration token from `devices.fcm_token`.
     *
     * Returns null if the row doesn't exist, the token is null or blank, or
     * fetchRows returns null.
     */
    suspend fun findFcmToken(deviceId: String): String? {
        if (deviceId.isBlank()) return null
        val rows = SupabaseClient.fetchRows(
            table = "devices",
            query = "select=fcm_token&device_id=eq.$deviceId&fcm_token=not.is.null&limit=1"
        )
        if (rows == null || rows.length() == 0) return null
        return rows.getJSONObject(0).optString("fcm_token").takeIf { it.isNotBlank() }
    }

    // ── Pause check ───────────────────────────────────────────────────────────

    /**
     * Read the is_paused flag for one device.
     * Returns true if the device is paused, false if not, or null if there is
     * no row, the flag is null, or the request fails.
     */
    suspend fun isDevicePaused(deviceId: String): Boolean? {
        if (deviceId.isBlank()) return null
        val rows = SupabaseClient.fetchRows(
            table = "devices",
            query = "select=is_paused&device_id=eq.$deviceId&limit=1"
        ) ?: return null
        if (rows.length() == 0) return null
        val row = rows.getJSONObject(0)
        // A SQL null is reported as null rather than false; the false default applies only if the
        // value is not a boolean.
        return if (row.isNull("is_paused")) null else row.optBoolean("is_paused", false)
    }

    /**
     * Write device fields to the devices table.
     * Strips agent-identity and deferred fields, which don't belong on the devices row.
     *
     * @return true if the write succeeded or there was nothing to write
     */
    suspend fun updateDeviceFields(deviceId: String, fields: JSONObject): Boolean {
        if (deviceId.isBlank()) return false

        // Strip agent-identity + deferred fields — they don't belong on the devices row
        val deviceData = JSONObject()
        val keys = fields.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (key !in AGENT_FIELDS && key !in DEFERRED_FIELDS) {
                // Putting a Kotlin null into a JSONObject removes the key, so JSONObject.NULL is
                // used to keep it and send an explicit null to the column.
                deviceData.put(key, fields.opt(key) ?: JSONObject.NULL)
            }
        }

        // Calls with only agent or deferred fields succeed without a request.
        if (deviceData.length() == 0) return true // nothing device-level to write this pass

        return SupabaseClient.patchWhereMinimal(
            table = "devices",
            data = deviceData,
            filter = "device_id=eq.$deviceId"
        )
    }

    /**
     * Upsert agent-identity fields to the agent_accounts table.
     * Uses email as the merge key — creates the row if it doesn't exist yet.
     *
     * @return The agent account ID, or null on failure
     */
    suspend fun upsertAgentAccount(email: String, fields: JSONObject): String? {
        if (email.isBlank()) return null

        val agentData = JSONObject().apply {
            put("email", email.lowercase().trim())
            // Only copy known agent fields — silently ignore other keys
            val keys = fields.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A caller-supplied "email" is skipped so the normalised argument always wins as
                // the merge key.
                if (key != "email" && key in AGENT_FIELDS) {
                    put(key, fields.opt(key) ?: JSONObject.NULL)
                }
            }
        }

        val rows = SupabaseClient.upsertReturning(
            table = "agent_accounts",
            data = agentData,
            conflictColumns = "email"   // merge on email
        )
        if (rows == null || rows.length() == 0) return null
        return rows.getJSONObject(0).optString("id").takeIf { it.isNotBlank() }
    }

    /**
     * Full device registration.
     * Step 1: upsert agent_accounts row (by email)
     * Step 2: upsert devices row linked to the agent_accounts id
     *
     * @param email      Agent's email (login identity)
     * @param deviceId   Unique device ID
     * @param fields     Combined fields — agent fields + device fields together;
     *                   routing splits them automatically
     * @return true if both steps succeeded
     */
    suspend fun registerDevice(email: String, deviceId: String, fields: JSONObject): Boolean {
        if (email.isBlank() || deviceId.isBlank()) return false

        // Split fields into agent-identity vs device-level
        val agentFields = JSONObject()
        val deviceFields = JSONObject()
        val deferredLog = mutableListOf<String>()
        fields.keys().forEach { key ->
            when {
                // Deferred keys such as "name" are routed to neither table. They are checked
                // before agent fields, although the two sets share no keys.
                key in DEFERRED_FIELDS -> deferredLog.add(key)
                key in AGENT_FIELDS -> agentFields.put(key, fields.opt(key) ?: JSONObject.NULL)
                else -> deviceFields.put(key, fields.opt(key) ?: JSONObject.NULL)
            }
        }
        if (deferredLog.isNotEmpty()) {
            deferredLog.toString()
        }

        // The account must exist first because the device row needs its id; if this upsert fails,
        // no device row is written.
        val accountId = upsertAgentAccount(email, agentFields) ?: return false

        val deviceRow = buildDeviceRow(deviceFields, accountId, deviceId)
        // The merge key is the account and device pair, so the same device_id under another
        // account gets its own row.
        return SupabaseClient.upsertMinimal(
            table = "devices",
            data = deviceRow,
            conflictColumns = "account_id,device_id"
        )
    }

    /**
     * Adds account_id and device_id to the given device fields, and sets
     * identifier to the device ID if it isn't present. Modifies and returns
     * the same object.
     */
    fun buildDeviceRow(deviceFields: JSONObject, accountId: String, deviceId: String): JSONObject {
        deviceFields.put("account_id", accountId)
        deviceFields.put("device_id", deviceId)
        // An identifier supplied by the caller is kept; the device ID is only the default.
        if (!deviceFields.has("identifier")) {
            deviceFields.put("identifier", deviceId)
        }
        return deviceFields
    }
}
