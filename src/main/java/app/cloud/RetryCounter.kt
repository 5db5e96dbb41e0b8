package app.cloud

/**
 * Counts the relay's refusals of a Firebase token, each followed by a retry with the fleet's HMAC,
 * by the close or HTTP code that carried them; the diagnostic report's CLOUD AUTH section shows
 * the [sharedState].
 */
object RetryCounter {

    class State {
        private val byCode = sortedMapOf<Int, Int>()
        private var lastAt = 0L

        @Synchronized
        fun record(code: Int) {
            byCode[code] = (byCode[code] ?: 0) + 1
            lastAt = System.currentTimeMillis()
        }

        @Synchronized
        fun summary(): String =
            if (byCode.isEmpty()) "Relay token refusals: none"
            else "Relay token refusals: ${byCode.values.sum()} (by code: " +
                byCode.entries.joinToString { "${it.key}×${it.value}" } + "), last at ${java.util.Date(lastAt)}"
    }

    val sharedState = State()

    fun record(code: Int) = sharedState.record(code)
}
