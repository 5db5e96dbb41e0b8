// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the package
// registry doesn't serve. A plain sign-in: a Google ID token (a JWT) signs in the user its payload
// names (sub, email, name), who stays signed in until signOut (kept in the app's preferences, as
// Firebase keeps its user across restarts). Only the members the app calls.
package com.google.firebase.auth

import android.content.Context
import android.util.Base64
import com.google.firebase.FirebaseApp
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {

    private val store get() = FirebaseApp.getInstance().applicationContext.getSharedPreferences("firebase_auth_user", Context.MODE_PRIVATE)

    val currentUser: FirebaseUser?
        get() = store.getString("user", null)?.let { JSONObject(it) }?.let {
            FirebaseUser(it.getString("uid"), it.optString("email").ifBlank { null }, it.optString("name").ifBlank { null })
        }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = JSONObject(String(Base64.decode(credential.idToken.split('.')[1], Base64.URL_SAFE)))
        val user = FirebaseUser(claims.getString("sub"), claims.optString("email").ifBlank { null }, claims.optString("name").ifBlank { null })
        store.edit().putString("user", JSONObject().put("uid", user.uid).put("email", user.email).put("name", user.displayName).toString()).commit()
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("Invalid Google ID token", e))
    }

    fun signOut() {
        store.edit().remove("user").commit()
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
    val phoneNumber: String? get() = null // a Google sign-in carries no phone number
    /** An ID token naming this user (unsigned: the stand-in has no Google key to sign with). */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val payload = JSONObject().put("user_id", uid).put("email", email).put("iat", System.currentTimeMillis() / 1000)
        val token = Base64.encodeToString("""{"alg":"none"}""".toByteArray(), flags) + "." +
            Base64.encodeToString(payload.toString().toByteArray(), flags) + "."
        return Tasks.forResult(GetTokenResult(token))
    }
}

class GetTokenResult internal constructor(val token: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

open class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
