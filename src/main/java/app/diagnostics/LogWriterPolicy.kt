package app.diagnostics

/**
 * Decisions of the continuous logcat writer (LogcatReader.ContinuousLogger).
 */
object LogWriterPolicy {
    // A stop request or the end of logcat's output ends the read loop.
    fun shouldStop(running: Boolean, line: String?): Boolean = !running || line == null

    // The file is flushed every 50 lines.
    fun shouldFlush(count: Int): Boolean = count >= 50

    /**
     * Wait before logcat is started again: 1 s after a run that wrote lines, otherwise double the
     * previous wait, at most one minute.
     */
    fun nextDelay(prevMs: Long, lines: Int): Long =
        if (lines > 0) 1_000L else (prevMs * 2).coerceIn(1_000L, 60_000L)

    fun isLogging(running: Boolean, threadAlive: Boolean): Boolean = running && threadAlive
}
