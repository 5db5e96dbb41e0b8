package com.quabevel.bingwanext.ui.auth

import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.databinding.ActivityAuthBinding
import kotlinx.coroutines.launch

/** Sign-in with Google, where the fleet's auth mode asks for it; then the route goes on. */
class AuthActivity : AppCompatActivity() {

    private val viewModel: AuthViewModel by viewModels()
    private lateinit var binding: ActivityAuthBinding

    private val googleSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(result.data).getResult(ApiException::class.java)
            viewModel.signIn(account.idToken ?: throw ApiException(Status(12500)))
        } catch (e: ApiException) {
            binding.thirdTextView.text = "Google Sign-In was cancelled or failed (${e.statusCode})"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAuthBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.firstTextView.text = getString(R.string.app_name)
        binding.secondTextView.text = "Sign in with the Google account of your shop"
        binding.firstButton.text = "Sign in with Google"
        binding.firstButton.setOnClickListener {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()
            googleSignIn.launch(GoogleSignIn.getClient(this, options).signInIntent)
        }
        lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                binding.progressBar.visibility = if (state is AuthViewModel.AuthState.Loading) View.VISIBLE else View.GONE
                binding.firstButton.isEnabled = state !is AuthViewModel.AuthState.Loading
                binding.thirdTextView.text = (state as? AuthViewModel.AuthState.Error)?.message.orEmpty()
                if (state is AuthViewModel.AuthState.Success) SplashActivity.proceed(this@AuthActivity)
            }
        }
    }
}
