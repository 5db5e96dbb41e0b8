package com.quabevel.bingwanext.ui.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import app.autoreply.AuthRepository
import app.security.PinManager
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.databinding.ActivityPinLoginBinding

/** PIN log-in: the saved PIN (the signed-in user's, else the default one) opens the main screen; a wrong one is refused. */
class PinLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityPinLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val userId = AuthRepository(this).getUserId()
        val digits = listOf(binding.pinDigit1, binding.pinDigit2, binding.pinDigit3, binding.pinDigit4)
        binding.titleText.text = "Enter your PIN"
        binding.loginButton.text = "Log in"
        digits.forEachIndexed { i, field ->
            field.doAfterTextChanged {
                if (it?.length == 1) digits.getOrNull(i + 1)?.requestFocus()
                binding.errorText.visibility = View.GONE
            }
        }
        binding.loginButton.setOnClickListener {
            if (PinManager(this).verifyPin(userId, digits.joinToString("") { it.text.toString() })) {
                if (userId != null) getSharedPreferences(SplashActivity.AUTH_STATE, MODE_PRIVATE).edit().putBoolean("pin_verified_$userId", true).apply()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else {
                digits.forEach { it.text.clear() }
                digits[0].requestFocus()
                binding.errorText.text = "Wrong PIN. Try again."
                binding.errorText.visibility = View.VISIBLE
            }
        }
    }
}
