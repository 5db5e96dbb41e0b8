package app.diagnostics

object TimedCall {
    /**
     * Times [op], reports slow completions via [SlowCallLogger], and returns the result.
     *
     * @param name      Human-readable name for the call
     * @param rows      Extracts a row count from the result (for collection results)
     * @param op        The suspend operation to execute
     * @return The result of [op]
     */
    suspend inline fun <T> measureSuspend(
        name: String,
        crossinline rows: (T) -> Number,
        noinline op: suspend () -> T
    ): T {
        val start = System.nanoTime()
        val r = op()
        // Integer division truncates, e.g. 1,999,999 ns gives 1 ms. If op throws, nothing is logged.
        val ms = (System.nanoTime() - start) / 1_000_000
        // Counts beyond Int range are truncated by toInt.
        SlowCallLogger.logIfSlow(name, ms, rows(r).toInt())
        return r
    }
}
