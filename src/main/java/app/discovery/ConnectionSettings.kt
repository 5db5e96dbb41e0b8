/*
 * Holds pure rules for authentication timeouts, exponential retry backoff, endpoint identity keys
 * and refresh decisions. Callers keep the current retry delay themselves and pass it back into
 * retryDelay on each attempt.
 */
package app.discovery

/**
 * Общие правила для подключения к серверу и выбора endpoint.
 * Логика детерминирована и не зависит от Android.
 */
object ConnectionSettings {
    const val BASE_RETRY_DELAY_MS = 15_000L
    const val MAX_RETRY_DELAY_MS = 300_000L
    const val DEFAULT_AUTH_TIMEOUT_MS = 30_000L
    const val FAST_AUTH_TIMEOUT_CAP_MS = 15_000L

    fun pickTimeout(fastServerMode: Boolean, requestedTimeoutMs: Long): Long {
        return if (fastServerMode) {
            // Fast mode caps the requested timeout at 15 s, so 20000 becomes 15000. Otherwise the
            // requested value is ignored.
            requestedTimeoutMs.coerceAtMost(FAST_AUTH_TIMEOUT_CAP_MS)
        } else {
            DEFAULT_AUTH_TIMEOUT_MS
        }
    }

    fun retryDelay(currentDelay: Long): Long {
        // A zero or negative delay restarts the backoff. Doubling then gives 15, 30, 60, 120 and
        // 240 s, after which 480 s is clamped to 300 s.
        if (currentDelay <= 0L) return BASE_RETRY_DELAY_MS
        val next = currentDelay * 2L
        return if (next > MAX_RETRY_DELAY_MS) MAX_RETRY_DELAY_MS else next
    }

    fun endpointKey(
        connectCloudServer: Boolean,
        activeCloudUrl: String?,
        tcpAddressKey: String?
    ): String {
        // A null URL or address still yields a bare prefix such as "cloud:".
        return if (connectCloudServer) {
            "cloud:${activeCloudUrl ?: ""}"
        } else {
            "tcp:${tcpAddressKey ?: ""}"
        }
    }

    /** Без положительного уровня сети scope считается изменённым; пустой scope не сравнивается. */
    fun isScopeChanged(
        savedScope: String,
        currentScope: String,
        networkStateLevel: Int
    ): Boolean {
        if (networkStateLevel <= 0) {
            return true
        }
        if (currentScope.isEmpty() || savedScope.isEmpty()) {
            return false
        }
        return savedScope != currentScope
    }

    fun shouldRefresh(force: Boolean, routeAgeMs: Long, thresholdMs: Long): Boolean {
        // The check is strictly greater, so a route whose age equals the threshold is not
        // refreshed.
        return force || routeAgeMs > thresholdMs
    }
}
