package app.cloud

import com.quabevel.bingwanext.App
import java.util.Date
import org.json.JSONObject

/**
 * Writes the FCM token and the time of the update to this device's record.
 * Returns false when not configured, the token is blank, no agent contact is
 * known, or the write fails.
 */
object FcmTokenSyncer {
    suspend fun sync(
        fcmToken: String,
        notifier: SubscriptionNotifier,
    ): Boolean {
        if (!SupabaseClient.isConfigured) return false
        if (fcmToken.isBlank()) return false
        return try {
            val appContext = notifier.appContext()
            val agentMobile = DeviceInfoProvider.getAgentContactId(appContext) ?: return false
            if (agentMobile.isBlank()) return false

            val deviceIdentifier = DeviceInfoProvider.getAndroidId(appContext)
            val agentEmail =
                if (agentMobile.contains("@")) agentMobile else "$agentMobile@agent.local"

            val patch =
                JSONObject().apply {
                    put("identifier", deviceIdentifier)
                    put("fcm_token", fcmToken)
                    // The timestamp is in whatever string format the notifier's dateFormat
                    // produces.
                    put("fcm_updated_at", notifier.dateFormat().format(Date()))
                }
            DeviceStore.registerDevice(agentEmail, deviceIdentifier, patch)
        } catch (e: Exception) {
            App.logException(e, "sync_fcm_token")
            false
        }
    }
}
