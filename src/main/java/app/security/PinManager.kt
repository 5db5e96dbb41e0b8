package app.security

import android.content.Context
import java.security.MessageDigest

/**
 * The app's 4-digit PIN, kept as a SHA-256 hash (hex): one per signed-in user (Firebase uid), or one
 * default PIN where no user signs in.
 */
class PinManager(context: Context) {

    private val prefs = context.getSharedPreferences("pin_store", Context.MODE_PRIVATE)

    fun savePinForUser(userId: String, pin: String) = prefs.edit().putString("pin_hash_$userId", hash(pin)).apply()

    fun savePin(pin: String) = prefs.edit().putString(DEFAULT_PIN, hash(pin)).apply()

    fun getPinHash(userId: String): String? = prefs.getString("pin_hash_$userId", null)

    fun getDefaultPinHash(): String? = prefs.getString(DEFAULT_PIN, null)

    /** Whether [pin] is the PIN saved for [userId] (the default PIN when null); false when none is saved. */
    fun verifyPin(userId: String?, pin: String): Boolean {
        val saved = (if (userId != null) getPinHash(userId) else getDefaultPinHash()) ?: return false
        return MessageDigest.isEqual(saved.toByteArray(), hash(pin).toByteArray())
    }

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val DEFAULT_PIN = "pin_hash_default"
    }
}
