/*
 * Collects a four-digit PIN twice, once to enter it and once to confirm it, using four
 * single-character fields, and stores it and opens MainActivity when both entries match. Text
 * watchers move focus forward as digits are typed and hide the error text on every edit, while key
 * listeners step back on backspace. The submit listener switches between the entry and
 * confirmation stages using firstPin and isConfirming, and resets both when the entries differ.
 * The PIN is saved under the user id when AuthRepository returns one, and otherwise through
 * savePin.
 */
package com.quabevel.bingwanext.ui.auth

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.autoreply.AuthRepository
import app.security.PinManager
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.databinding.ActivityPinSetupBinding

class PinSetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPinSetupBinding
    private lateinit var pinManager: PinManager
    private lateinit var authRepository: AuthRepository
    /**
     * Holds the first entry while isConfirming is true; both are reset when the confirmation
     * doesn't match.
     */
    private var firstPin = ""
    private var isConfirming = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPinSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        pinManager = PinManager(this)
        authRepository = AuthRepository(this)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Captured once so each insets pass adds to the layout's own padding instead of piling up:
        // a top padding of 16 plus a 24 status bar stays 40 on every pass rather than 40, then 64.
        val initialPadding = intArrayOf(
            binding.root.paddingLeft,
            binding.root.paddingTop,
            binding.root.paddingRight,
            binding.root.paddingBottom
        )
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                initialPadding[0] + systemBars.left,
                initialPadding[1] + systemBars.top,
                initialPadding[2] + systemBars.right,
                initialPadding[3] + systemBars.bottom
            )
            // The insets are returned unconsumed so child views still receive them.
            insets
        }

        setupPinFields()
        setSubmitListener()
    }

    private fun setupPinFields() {
        val pinFields = listOf(binding.pinDigit1, binding.pinDigit2, binding.pinDigit3, binding.pinDigit4)

        for (i in pinFields.indices) {
            pinFields[i].addTextChangedListener(PinFieldWatcher(i, pinFields, this))
            // Backspace on an empty field moves back to the previous field and clears it
            pinFields[i].setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DEL && pinFields[i].text.isEmpty() && i > 0 && event.action == KeyEvent.ACTION_DOWN) {
                    pinFields[i - 1].requestFocus()
                    pinFields[i - 1].text.clear()
                    true
                } else false
            }
        }
        binding.pinDigit1.requestFocus()
    }

    private fun setSubmitListener() {
        binding.confirmButton.setOnClickListener {
            val pin = getPin()

            // Any empty field shortens the joined string below 4 characters, so this check catches
            // incomplete entry.
            if (pin.length != 4) {
                showError("Please enter a 4-digit PIN")
                return@setOnClickListener
            }

            // The first valid submit only records the PIN and switches the screen to the
            // confirmation stage.
            if (!isConfirming) {
                firstPin = pin
                isConfirming = true
                binding.titleText.text = "Confirm your PIN"
                binding.confirmButton.text = "Confirm PIN"
                clearPinFields()
            } else {
                if (pin == firstPin) {
                    val userId = authRepository.getUserId()
                    if (userId != null) {
                        pinManager.savePinForUser(userId, pin)
                        // Mark the PIN as verified for this user
                        val sharedPref = getSharedPreferences("auth_state", MODE_PRIVATE)
                        sharedPref.edit().putBoolean("pin_verified_$userId", true).apply()
                    } else {
                        pinManager.savePin(pin)
                    }
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes setup from the back stack, so Back from MainActivity
                    // doesn't return here.
                    finish()
                } else {
                    isConfirming = false
                    firstPin = ""
                    binding.titleText.text = "Enter your PIN"
                    binding.confirmButton.text = "Set PIN"
                    clearPinFields()
                    // Shown after the fields are cleared, whose watchers hide the error text.
                    showError("PINs don't match. Try again.")
                }
            }
        }
    }

    private fun getPin(): String {
        // Empty fields add nothing, so digits "1", "2", "" and "4" join to "124", which has length
        // 3 and is rejected.
        return "${binding.pinDigit1.text}${binding.pinDigit2.text}${binding.pinDigit3.text}${binding.pinDigit4.text}"
    }

    /**
     * Each clear fires that field's watcher, which hides errorText, and focus then returns to the
     * first digit.
     */
    private fun clearPinFields() {
        binding.pinDigit1.text.clear()
        binding.pinDigit2.text.clear()
        binding.pinDigit3.text.clear()
        binding.pinDigit4.text.clear()
        binding.pinDigit1.requestFocus()
    }

    private fun showError(message: String) {
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
    }

    private class PinFieldWatcher(
        private val index: Int,
        private val pinFields: List<EditText>,
        private val activity: PinSetupActivity
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // Focus moves forward only when a field holds one character and isn't the last one, so
            // a deletion, which leaves length 0, keeps focus in place.
            if (s?.length == 1 && index < pinFields.size - 1) {
                pinFields[index + 1].requestFocus()
            }
            // This runs on every change, including programmatic clears, so any edit dismisses a
            // shown error.
            activity.binding.errorText.visibility = View.GONE
        }
    }
}
