package app.diagnostics

/**
 * In-memory log of recent slow call results.
 *
 * Keeps the last 40 entries.
 */
object SlowCallLogger {

    // ── State ───────────────────────────────────────────────────────────

    private val recentLogs = ArrayDeque<String>()

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Adds a call result to the in-memory log if it took longer than 500 ms.
     */
    fun logIfSlow(name: String, ms: Long, count: Int) {
        // Exactly 500 ms is not logged.
        if (ms <= 500L) return

        val entry = "$name ${ms}ms rows=$count"
        // Trimming under the lock keeps at most 40 entries, oldest dropped first. getRecentLogs
        // copies under the same lock.
        synchronized(recentLogs) {
            recentLogs.addLast(entry)
            while (recentLogs.size > 40) {
                recentLogs.removeFirst()
            }
        }
    }

    /**
     * Returns the current slow-call buffer contents.
     */
    fun getRecentLogs(): List<String> = synchronized(recentLogs) { recentLogs.toList() }
}
