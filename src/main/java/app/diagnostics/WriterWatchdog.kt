package app.diagnostics

/**
 * Tells whether the continuous log files have stopped growing while their writer runs.
 */
object WriterWatchdog {
    private const val STALE_AFTER_MS = 5 * 60_000L

    // No write yet (0) also counts as stale.
    fun isStale(lastWrite: Long, now: Long): Boolean = now - lastWrite > STALE_AFTER_MS
}
