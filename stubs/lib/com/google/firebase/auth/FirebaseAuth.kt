// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which the package
// registry doesn't serve. A plain sign-in: a Google ID token (a JWT) signs in the user its payload
// names (sub, email, name), who stays signed in until signOut, in this process. Only the members
// the app calls.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = JSONObject(String(Base64.decode(credential.idToken.split('.')[1], Base64.URL_SAFE)))
        val user = FirebaseUser(claims.getString("sub"), claims.optString("email").ifBlank { null }, claims.optString("name").ifBlank { null })
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("Invalid Google ID token", e))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?) {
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
