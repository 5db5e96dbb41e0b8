package com.quabevel.bingwanext.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.autoreply.AuthRepository

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val authRepository = AuthRepository(application)

    sealed class AuthState {
        object Idle    : AuthState()
        object Loading : AuthState()
        object Success : AuthState()
        data class Error(val message: String) : AuthState()
    }

    private val _uiState = MutableStateFlow<AuthState>(AuthState.Idle)
    val uiState: StateFlow<AuthState> = _uiState.asStateFlow()

    private val userFlow: StateFlow<FirebaseUser?> = authRepository.userFlow
    private val currentUser: StateFlow<FirebaseUser?> = userFlow

    /**
     * Loading is set before the coroutine starts, so observers see it before sign-in begins.
     */
    fun signIn(idToken: String) {
        _uiState.value = AuthState.Loading
        viewModelScope.launch {
            try {
                authRepository.signInWithToken(idToken)
                _uiState.value = AuthState.Success
            } catch (e: Exception) {
                // An exception without a message falls back to fixed text, so Error always carries
                // a message.
                _uiState.value = AuthState.Error(e.message ?: "Google Sign-In failed")
            }
        }
    }
}
