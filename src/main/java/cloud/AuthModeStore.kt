package cloud

/** The fleet's sign-in mode, the back office's `app_config` value `auth_mode`, as last read. */
object AuthModeStore {
    @Volatile
    var mode: String? = null
        private set

    fun setAuthMode(authMode: String?) {
        mode = authMode
    }

    /** Whether [authMode] asks for Google sign-in before the PIN: every mode but "pin" (PIN only) does. */
    fun requiresSignIn(authMode: String? = mode): Boolean = !authMode.equals("pin", ignoreCase = true)
}
