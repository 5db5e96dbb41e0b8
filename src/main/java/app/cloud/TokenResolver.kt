package app.cloud

import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await
import java.net.URLEncoder

/**
 * The token a relay socket opens with: the signed-in user's Firebase ID token, or the HMAC of the
 * fleet id ([DeviceInfoProvider.hmacFleetId]) when there is none or the relay refused one lately.
 */
object TokenResolver {

    data class Resolution(val token: String, val isFirebase: Boolean)

    private const val BLOCK_MS = 3 * 60 * 60 * 1000L
    private val AUTH_CODES = setOf(401, 403, 4401, 4403)

    @Volatile private var firebaseBlockedUntil = 0L

    suspend fun fetchFirebaseToken(): String? {
        if (System.currentTimeMillis() < firebaseBlockedUntil) return null
        val user = FirebaseAuth.getInstance().currentUser ?: return null
        return try {
            user.getIdToken(false).await().token
        } catch (e: Exception) {
            null
        }
    }

    suspend fun resolve(fleetId: String): Resolution =
        fetchFirebaseToken()?.let { Resolution(it, true) } ?: Resolution(DeviceInfoProvider.hmacFleetId(fleetId), false)

    fun encodeForUrl(value: String): String = URLEncoder.encode(value, "UTF-8")

    fun urlEncode(value: String): String = encodeForUrl(value)

    /**
     * Whether a closed or failed socket was the relay refusing a Firebase token, so that a retry
     * with the HMAC can help: only while a Firebase token was used and no fallback was made yet,
     * and only for an auth code (HTTP or close code) or reason.
     */
    fun isAuthFailure(usingFirebase: Boolean, fallbackUsed: Boolean, code: Int?, reason: String?, status: Int?): Boolean {
        if (!usingFirebase || fallbackUsed) return false
        if (code in AUTH_CODES || status in AUTH_CODES) return true
        val text = reason?.lowercase() ?: return false
        return "unauthorized" in text || "forbidden" in text
    }

    /** Firebase tokens are not offered again for three hours after a refusal at [nowMs]. */
    fun blockForThreeHours(nowMs: Long) {
        firebaseBlockedUntil = nowMs + BLOCK_MS
    }
}
