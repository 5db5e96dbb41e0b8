package app.autoreply

import android.content.Context
import app.cloud.DeviceStore
import app.cloud.SupabaseClient
import com.quabevel.bingwanext.data.model.UserProfile
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The signed-in user's profile: kept on the phone per user id, and uploaded to the agent's account
 * in the back office when one is configured.
 */
class UserProfileRepository(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("user_profiles", Context.MODE_PRIVATE)

    /** Throws when the back office is configured but refuses the account. */
    suspend fun uploadProfile(profile: UserProfile) = withContext(Dispatchers.IO) {
        if (SupabaseClient.isConfigured() &&
            DeviceStore.upsertAgentAccount(profile.email, JSONObject().put("display_name", profile.firstName).put("full_name", profile.lastName)) == null
        ) throw IOException("The back office did not save the profile")
        prefs.edit().putString(profile.userId, JSONObject()
            .put("email", profile.email).put("firstName", profile.firstName).put("lastName", profile.lastName)
            .put("phoneNumber", profile.phoneNumber).put("secondPhoneNumber", profile.secondPhoneNumber)
            .put("bankDetails", profile.bankDetails).put("fcmToken", profile.fcmToken)
            .put("updatedAt", profile.updatedAt).put("profileCompleted", profile.profileCompleted).toString()).apply()
        // The agent's phone, read by the transaction export.
        appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putString("agent_phone", profile.phoneNumber).apply()
    }

    suspend fun fetchProfile(uid: String): UserProfile? = withContext(Dispatchers.IO) {
        prefs.getString(uid, null)?.let { JSONObject(it) }?.run {
            UserProfile(uid, getString("email"), getString("firstName"), getString("lastName"), getString("phoneNumber"),
                getString("secondPhoneNumber"), getString("bankDetails"), getString("fcmToken"), getLong("updatedAt"), getBoolean("profileCompleted"))
        }
    }
}
