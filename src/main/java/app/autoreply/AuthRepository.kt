package app.autoreply

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/** The signed-in user (Firebase Auth, signed in with a Google ID token). */
class AuthRepository(context: Context) {

    private val appContext = context.applicationContext
    private val auth = FirebaseAuth.getInstance()
    private val user = MutableStateFlow(auth.currentUser)
    val userFlow: StateFlow<FirebaseUser?> = user.asStateFlow()

    /** Signs in with a Google ID token; throws when Firebase refuses it. */
    suspend fun signInWithToken(idToken: String) {
        val signedIn = auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user
        user.value = signedIn
        // DeviceInfoProvider.getAgentContactId falls back to the email stored at sign-in.
        appContext.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).edit()
            .putString("user_email", signedIn?.email).apply()
    }

    fun getUserId(): String? = auth.currentUser?.uid

    fun getUserEmail(): String? = auth.currentUser?.email
}
