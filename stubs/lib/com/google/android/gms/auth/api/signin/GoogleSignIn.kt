// Stand-in for Google Sign-In: the sign-in runs in Google Play services, which these machines
// (and Robolectric) don't have; the client library (play-services-auth) only hands its intent
// there. Here the sign-in intent is the system's account picker for Google accounts; the picked
// account comes back as a GoogleSignInAccount whose ID token (a JWT, unsigned: the stand-in has no
// Google key) names it, as the Firebase Auth stand-in reads it. Only the members the app calls.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.UUID

class GoogleSignInOptions private constructor(internal val serverClientId: String?) {
    class Builder(@Suppress("UNUSED_PARAMETER") options: GoogleSignInOptions) {
        private var serverClientId: String? = null
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }
        fun requestEmail() = this
        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null)
}

class GoogleSignInAccount internal constructor(val email: String, val idToken: String?)

object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    /** The account picked in the sign-in intent, or SIGN_IN_CANCELLED (12501) when none was. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(12501)))
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val claims = JSONObject().put("sub", UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString())
            .put("email", email).put("name", email.substringBefore('@'))
        val token = Base64.encodeToString("""{"alg":"none"}""".toByteArray(), flags) + "." +
            Base64.encodeToString(claims.toString().toByteArray(), flags) + "."
        return Tasks.forResult(GoogleSignInAccount(email, token))
    }
}
