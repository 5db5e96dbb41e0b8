package app.cloud

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.firebase.auth.FirebaseAuth
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Who this device and its agent are, as the back office and the relay know them. */
object DeviceInfoProvider {

    /** The signed-in agent's email (else the one stored at sign-in), or null with no agent. */
    fun getAgentContactId(context: Context): String? =
        FirebaseAuth.getInstance().currentUser?.email?.takeIf { it.isNotBlank() }
            ?: context.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).getString("user_email", null)?.takeIf { it.isNotBlank() }

    /** The device's ANDROID_ID, kept as `quabevel_device/device_id` so it never changes once used. */
    fun getAndroidId(context: Context): String {
        val prefs = context.getSharedPreferences("quabevel_device", Context.MODE_PRIVATE)
        prefs.getString("device_id", null)?.let { return it }
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: UUID.randomUUID().toString()
        prefs.edit().putString("device_id", id).apply()
        return id
    }

    /** The `devices` row fields that describe the phone and how it runs. */
    fun buildDeviceInfo(context: Context): JSONObject = JSONObject().apply {
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("android_version", Build.VERSION.RELEASE)
        put("app_version", context.packageManager.getPackageInfo(context.packageName, 0).versionName)
        put("operation_mode", context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE"))
    }

    /** HMAC-SHA256 (hex) of the fleet id under the back office's key: the relay's fallback token. Empty when no key is set. */
    fun hmacFleetId(fleetId: String): String {
        val key = SupabaseClient.key
        if (key.isEmpty()) return ""
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(fleetId.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun getCurrentUid(): String? = FirebaseAuth.getInstance().currentUser?.uid
}
