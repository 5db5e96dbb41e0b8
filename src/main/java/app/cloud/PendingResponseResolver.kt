package app.cloud

/**
 * Takes a pending entry out of the map.
 * With a requestId, only the matching entry is removed.
 * Without one, the sole entry is removed when there is exactly one;
 * otherwise nothing is removed. Returns the removed value, or null when
 * no entry matched.
 */
internal object PendingResponseResolver {
    fun takePending(
        pending: java.util.concurrent.ConcurrentHashMap<Int, kotlinx.coroutines.CompletableDeferred<String>>,
        hasRequestId: Boolean,
        requestId: Int
    ): kotlinx.coroutines.CompletableDeferred<String>? {
        return if (hasRequestId) {
            pending.remove(requestId)
        } else if (pending.size == 1) {
            // The elvis return covers the map emptying between the size check and reading its
            // keys.
            pending.remove(pending.keys.firstOrNull() ?: return null)
        } else {
            null
        }
    }
}
