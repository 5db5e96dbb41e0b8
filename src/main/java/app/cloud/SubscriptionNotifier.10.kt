package app.cloud

import android.content.Context
import android.os.Build
import app.db.framework.AppDatabase
import app.offer.window.OfferWindowValidator
import app.update.UpdateValidator
import com.quabevel.bingwanext.data.local.entity.AppConfigEntity
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import subscription.TrustedClock

class SubscriptionNotifier(private val context: Context) {

    private val database: Lazy<AppDatabase> = lazy { AppDatabase.getInstance(context) }

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)

    // Time of the last hourly sync block.
    private var lastSyncMillis = 0L

    companion object {
        /** Writes the offer window into [json], or nulls when the window is not valid. */
        @Throws(JSONException::class)
        fun putOfferWindow(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            val valid = OfferWindowValidator.isValidWindow(startMinutes, endMinutes)
            json.put("window_start_minutes", if (valid) startMinutes else JSONObject.NULL)
            json.put("window_end_minutes", if (valid) endMinutes else JSONObject.NULL)
        }
    }

    /**
     * Runs one sync pass. The first steps run every time; the second block runs at most
     * once an hour.
     */
    suspend fun runPeriodicSync(): Int {
        TrustedClock.sync(context)
        syncSubscriptionStatus()
        syncAgentMetadata()
        syncPromotions()
        syncPromotions2()
        syncSubscriptions()
        syncOffers()

        val now = System.currentTimeMillis()
        if (now - lastSyncMillis < 3600000L) {
            val minutesSinceLastSync = (now - lastSyncMillis) / 60000
        } else {
            syncDailySummary()
            syncSubscriptionPlans()
            restoreFromServer()
            syncAppConfig()
            syncTasks()
            syncSubscriptions2()
            lastSyncMillis = now
        }

        syncSettings()
        refreshDeviceFlag()
        return 0
    }

    suspend fun fetchLatestVersion(): AppVersionInfo? = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext null
        try {
            val rows = SupabaseClient.fetchRows(
                table = "app_versions",
                query = "select=version,changelog,url,is_active,sha256,size_bytes,version_code,rollout_percent,target_agent_ids&is_active=eq.true&order=created_at.desc&limit=1",
            ) ?: return@withContext null
            if (rows.length() == 0) return@withContext null
            val row = rows.getJSONObject(0)

            val targetAgentIds = mutableListOf<String>()
            row.optJSONArray("target_agent_ids")?.let { arr ->
                for (i in 0 until arr.length()) targetAgentIds.add(arr.optString(i))
            }
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentEmail = FirebaseAuth.getInstance().currentUser?.email
            val rolloutPercent = row.optInt("rollout_percent", 100)

            // Staged rollout + agent gate: if this device isn't eligible, behave as "no update".
            if (!UpdateValidator.isInRollout(deviceId, rolloutPercent) ||
                !UpdateValidator.isAllowedTarget(agentEmail, targetAgentIds)
            ) {
                return@withContext null
            }

            val info = AppVersionInfo(
                version = row.getString("version"),
                changelog = row.optString("changelog", "").ifBlank { null },
                url = row.optString("url", "").ifBlank { null },
                isActive = row.optBoolean("is_active", true),
                sha256 = row.optString("sha256", "").ifBlank { null },
                sizeBytes = if (row.isNull("size_bytes")) null else row.optLong("size_bytes"),
                versionCode = if (row.isNull("version_code")) null else row.optLong("version_code"),
            )
            info.version
            info
        } catch (e: Exception) {
            null
        }
    }

    suspend fun fetchAgentStatus(): Boolean? = withContext(Dispatchers.IO) {
        try {
            val uid = FirebaseAuth.getInstance().currentUser?.uid
                ?: return@withContext null
            val row = SupabaseClient.fetchAgentBySupabaseUid(uid)
                ?: return@withContext null
            row.getBoolean("is_active")
        } catch (e: Exception) {
            null
        }
    }

    suspend fun uploadSubscriptionPayment(
        paymentReference: String,
        planType: String,
        amountKes: Int,
        tasksAllocated: Int,
        paymentMethod: String,
        fleetDeviceCount: Int = 1,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext false
        try {
            val agentId = DeviceInfoProvider.getAgentContactId(context)
                ?: return@withContext false
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val normalizedPlanType = planType.trim()

            val payload = JSONObject().apply {
                put("payment_reference", paymentReference)
                put("agent_id", agentId)
                put("device_id", deviceId)
                put("plan_type", normalizedPlanType)
                put("amount_paid_cents", amountKes * 100)
                put("tasks_purchased", tasksAllocated)
                put("payment_method", paymentMethod)
                put("status", "SUCCESS")
                put("paid_at", dateFormat.format(Date()))
                put("device_model", Build.MODEL)
                put("app_version", "4.0.25")
                put("fleet_device_count", fleetDeviceCount)
            }

            SupabaseClient.insertRow("subscription_payments", payload)
        } catch (e: Exception) {
            false
        }
    }

    suspend fun syncAppConfig(): Int = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured()) return@withContext 0

        try {
            val rows = SupabaseClient.fetchRows(
                table = "app_config",
                query = "select=*",
            ) ?: return@withContext 0

            val dao = database.value.appConfigDao()
            var count = 0
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val key = row.getString("key")
                val value = row.getString("value")

                dao.setValue(AppConfigEntity(key = key, value = value))
                // Mirror the fleet `auth_mode` toggle into AuthSettings.
                if (key == "auth_mode") {
                    AuthSettings.set(value)
                    AuthSettings.mode().name.lowercase()
                }
                count++
            }

            count
        } catch (e: Exception) {
            0
        }
    }

}
