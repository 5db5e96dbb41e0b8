package com.quabevel.bingwanext.ui.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.data.model.UserProfile
import com.quabevel.bingwanext.databinding.ActivityProfileSetupBinding
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import app.autoreply.AuthRepository
import app.autoreply.UserProfileRepository

/**
 * ProfileSetupActivity — collects the signed-in user's profile details
 * and saves them before continuing to the main screen.
 */
class ProfileSetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityProfileSetupBinding
    private lateinit var authRepository: AuthRepository
    private lateinit var profileRepository: UserProfileRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        authRepository = AuthRepository(this)
        profileRepository = UserProfileRepository(this)

        setupViews()
        prefillName()
    }

    private fun setupViews() {
        // Show signed-in email
        val email = authRepository.getUserEmail() ?: ""
        binding.titleText.text = "Signed in as $email"

        // Submit button
        binding.saveButton.setOnClickListener {
            if (validateInputs()) submitProfile()
        }
    }

    private fun prefillName() {
        // Read once at creation; with no user or a blank display name the field stays empty.
        val user: FirebaseUser? = authRepository.userFlow.value
        user?.displayName?.takeIf { it.isNotBlank() }?.let { binding.lastNameInput.setText(it) }
    }

    private fun submitProfile() {
        // The save button stays disabled until setLoading(false), which every exit path below
        // calls, so a second tap cannot start another upload.
        setLoading(true)

        val userId = authRepository.getUserId()
        if (userId == null) {
            Toast.makeText(this, "Error: Not authenticated", Toast.LENGTH_SHORT).show()
            setLoading(false)
            return
        }

        val lastName = binding.lastNameInput.text.toString().trim()
        
        // The trimmed input becomes the local part of the number, e.g. "712345678" gives
        // "+254712345678".
        val formattedPhone = "+254${binding.emailInput.text.toString().trim()}"

        val firstName = binding.firstNameInput.text.toString().trim()
        val secondPhone = binding.phoneInput.text.toString().trim()
        val email = authRepository.getUserEmail() ?: ""

        lifecycleScope.launch {
            // Get FCM token to save alongside profile
            val fcmToken = try {
                FirebaseMessaging.getInstance().token.await()
            } catch (e: Exception) { "" }

            try {
                val profile = UserProfile(
                    userId = userId,
                    email = email,
                    firstName = lastName,
                    lastName = lastName,
                    phoneNumber = formattedPhone,
                    secondPhoneNumber = firstName,
                    bankDetails = secondPhone,
                    fcmToken = fcmToken,
                    updatedAt = System.currentTimeMillis(),
                    profileCompleted = true
                )
                // If the upload throws, the catch clears loading and stays here; token sync and
                // navigation run only after a successful upload.
                profileRepository.uploadProfile(profile)
                // Register token with server
                sendTokenToServer(fcmToken)
                setLoading(false)
                Toast.makeText(this@ProfileSetupActivity, "Profile saved!", Toast.LENGTH_SHORT).show()
                goToMain()
            } catch (e: Exception) {
                setLoading(false)
                Toast.makeText(this@ProfileSetupActivity, "Failed to save: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun validateInputs(): Boolean {
        // Every field is checked without returning early, so all invalid fields show their errors
        // at once.
        var valid = true

        // 1. Validate Full Name
        val lastName = binding.lastNameInput.text.toString().trim()
        if (lastName.isBlank()) {
            binding.lastNameLayout.error = "Please enter your full name"
            valid = false
        } else if (lastName.length < 2) {
            binding.lastNameLayout.error = "Name is too short"
            valid = false
        } else {
            binding.lastNameLayout.error = null
        }

        // 2. Validate Phone Number
        val phoneInput = binding.emailInput.text.toString().trim()
        if (phoneInput.isBlank()) {
            binding.emailLayout.error = "Please enter your phone number"
            valid = false
        } else if (phoneInput.length < 9) {
            binding.emailLayout.error = "Enter 9 digits (e.g., 712345678)"
            valid = false
        } else {
            binding.emailLayout.error = null
        }

        return valid
    }

    private fun setLoading(loading: Boolean) {
        binding.avatarContainer.visibility = if (loading) View.VISIBLE else View.GONE
        binding.saveButton.isEnabled = !loading
    }

    private fun goToMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Clearing the task removes this screen from the back stack, so back from the main
            // screen cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        Toast.makeText(this, "Please complete your profile to continue", Toast.LENGTH_SHORT).show()
        // Do NOT call super — block back press until profile is saved
    }

    private suspend fun sendTokenToServer(fcmToken: String) {
        // A blank token comes from a failed fetch in submitProfile, so there is nothing to
        // register.
        if (fcmToken.isBlank()) return
        try {
            val notifier = SubscriptionNotifier(this)
            notifier.syncForAgent(fcmToken)
        } catch (ignored: Exception) {}
    }
}
