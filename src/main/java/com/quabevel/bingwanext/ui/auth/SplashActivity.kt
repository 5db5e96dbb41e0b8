package com.quabevel.bingwanext.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.autoreply.AuthRepository
import app.autoreply.UserProfileRepository
import app.security.PinManager
import cloud.AuthModeStore
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.databinding.ActivitySplashBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The launcher: shows the app's name while it works out the first screen of the route, then opens it. */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.titleText.text = getString(R.string.app_name)
        binding.subtitleText.text = "Airtime and bundles, sold for you"
        lifecycleScope.launch { proceed(this@SplashActivity, atStart = true) }
    }

    companion object {
        /** auth_state: onboarding seen; `pin_verified_<uid>`: the user's PIN was set or entered. */
        const val AUTH_STATE = "auth_state"

        /**
         * The screen the route goes on to: onboarding on first run, sign-in where the stored auth
         * mode asks for it and nobody is signed in, the signed-in user's profile until it is
         * complete, PIN set-up while there is no PIN, PIN log-in at each start (and for a user who
         * hasn't entered it yet), else the main screen.
         */
        suspend fun nextScreen(context: Context, atStart: Boolean): Class<out Activity> = withContext(Dispatchers.IO) {
            val state = context.getSharedPreferences(AUTH_STATE, Context.MODE_PRIVATE)
            val uid = AuthRepository(context).getUserId()
            val pins = PinManager(context)
            val authMode = AuthModeStore.mode ?: DatabaseProvider.get(context).appConfigDao().getValue("auth_mode")
            when {
                !state.getBoolean("onboarding_done", false) -> OnboardingActivity::class.java
                uid == null && AuthModeStore.requiresSignIn(authMode) -> AuthActivity::class.java
                uid != null && UserProfileRepository(context).fetchProfile(uid)?.profileCompleted != true -> ProfileSetupActivity::class.java
                (if (uid != null) pins.getPinHash(uid) else pins.getDefaultPinHash()) == null -> PinSetupActivity::class.java
                atStart || (uid != null && !state.getBoolean("pin_verified_$uid", false)) -> PinLoginActivity::class.java
                else -> MainActivity::class.java
            }
        }

        /** Opens the next screen of the route in place of [activity]. */
        suspend fun proceed(activity: Activity, atStart: Boolean = false) {
            activity.startActivity(Intent(activity, nextScreen(activity, atStart)))
            activity.finish()
        }
    }
}
