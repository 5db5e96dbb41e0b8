package app.cloud

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Stamps crash reports with who runs this device and in which role (SERVER, WORKER, STANDALONE). */
object AuthStamper {
    fun stampRole(context: Context) {
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setUserId(DeviceInfoProvider.getAgentContactId(context) ?: DeviceInfoProvider.getAndroidId(context))
            crashlytics.setCustomKey("role", context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE") ?: "STANDALONE")
        } catch (e: Exception) {
            e.message // Crashlytics not available: nothing to stamp
        }
    }
}
