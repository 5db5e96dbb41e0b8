/*
 * Collects this app's logcat output in two ways. readLogcatAsync runs a one-shot dump of recent
 * lines filtered to the current process; if that throws or comes back blank, it retries through
 * captureLogcat without the filter. ContinuousLogger keeps a daemon thread running a streaming
 * logcat, appending lines to continuous_1.log under filesDir/logs and rotating that file into
 * continuous_2.log. Its companion holds the single instance and a shared running flag: start and
 * stop toggle the flag, and the writer loop polls it. readLogFiles and readLogTail read the two
 * files back, oldest first.
 */
package app.diagnostics

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures logcat output for diagnostics.
 */
object LogcatReader {

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Dumps the last [lines] lines of logcat for this app's PID on [Dispatchers.IO],
     * falling back to an unfiltered dump if that fails or yields nothing.
     */
    suspend fun readLogcatAsync(lines: Int): String = withContext(Dispatchers.IO) {
        try {
            val pid = android.os.Process.myPid()
            // -d prints the buffered lines and exits instead of streaming, -t keeps only the
            // newest lines entries, and --pid drops other processes' lines.
            val process = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-v", "threadtime", "-t", lines.toString(), "--pid=$pid")
            )
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            // Stdout is read to the end before waitFor, so the child cannot stall on a full pipe;
            // the exit code is never checked.
            val output = reader.use { it.readText() }
            process.waitFor()
            if (output.isBlank()) {
                // Fall back to an unfiltered capture if --pid filtering produces nothing
                val fallback = captureLogcat(lines)
                fallback
            } else {
                output
            }
        } catch (e: Exception) {
            // Any exception from launching or reading the filtered dump also falls back to the
            // capture without --pid.
            captureLogcat(lines)
        }
    }

    // ── Implementation ──────────────────────────────────────────────────

    private fun captureLogcat(lines: Int): String {
        // Never throws: a failure comes back as a message string, which callers receive as if it
        // were log text.
        return try {
            val process = Runtime.getRuntime().exec(
                arrayOf("logcat", "-d", "-v", "threadtime", "-t", lines.toString())
            )
            val reader = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8))
            val output = reader.use { it.readText() }
            process.waitFor()
            output
        } catch (e: Exception) {
            "Failed to capture logcat: ${e.message}"
        }
    }

    // ── Continuous Logger ───────────────────────────────────────────────

    /**
     * Streams this app's logcat directly into app-internal files in a daemon thread.
     */
    class ContinuousLogger(private val appContext: Context) {

        /** Starts the background writer thread. */
        private fun startWriter() {
            // running has to be true before the thread starts, because writeLoop exits at once
            // when it sees false.
            running = true
            thread = Thread({ writeLoop() }, "ContinuousLogWriter")
            thread!!.isDaemon = true
            thread!!.start()
        }

        private fun stopCapture() {
            try {
                // Destroying logcat ends its output, so the writer's blocked readLine returns or
                // throws instead of waiting for another line.
                process?.destroy()
                process = null
            } catch (_: Exception) {}
            try {
                // The interrupt wakes the writer if it is in its backoff sleep, and the writer
                // then leaves its loop.
                thread?.interrupt()
                thread = null
            } catch (_: Exception) {}
        }

        /** Continuously reads logcat lines and appends them to the log file. */
        private fun writeLoop() {
            val logDir = File(appContext.filesDir, "logs").apply { mkdirs() }
            // Every start resumes in continuous_1.log and appends to whatever an earlier run left
            // there.
            var logFile = File(logDir, CONTINUOUS_LOG_1)
            var backoffDelayMs = 0L

            // Each outer pass is one logcat session, and a new session starts after the process
            // ends or a read fails, until running is cleared.
            while (running) {
                var bufferCount = 0
                var outputStream: FileOutputStream? = null
                var reader: BufferedReader? = null
                var lineCount = 0

                try {
                    val pid = android.os.Process.myPid()
                    // Without -d, logcat keeps streaming, so reads block until a line arrives or
                    // the process dies; the process is kept in a field so stopCapture can destroy
                    // it.
                    process = Runtime.getRuntime().exec(
                        arrayOf("logcat", "-v", "threadtime", "--pid=$pid")
                    )
                    reader = BufferedReader(InputStreamReader(process!!.inputStream))
                    outputStream = FileOutputStream(logFile, true)

                    while (running) {
                        val line = reader.readLine()
                        // A null line means logcat's output has ended; the session closes and is
                        // restarted after the backoff.
                        if (LogWriterPolicy.shouldStop(running, line) || line == null) break

                        outputStream!!.write("$line\n".toByteArray(Charsets.UTF_8))
                        lineCount++
                        bufferCount++

                        if (LogWriterPolicy.shouldFlush(bufferCount)) {
                            outputStream.flush()
                            bufferCount = 0
                        }

                        // Rotate: max 2.5 MB per file
                        if (logFile.length() > 2_500_000L) {
                            outputStream.flush()
                            outputStream.close()

                            if (logFile.name == CONTINUOUS_LOG_1) {
                                val bak = File(logDir, CONTINUOUS_LOG_2)
                                if (bak.exists()) bak.delete()
                                logFile.renameTo(bak)
                                logFile = File(logDir, CONTINUOUS_LOG_1)
                            } else {
                                logFile = File(logDir, CONTINUOUS_LOG_1)
                            }
                            outputStream = FileOutputStream(logFile, false)
                            bufferCount = 0
                        }
                    }
                } catch (_: Exception) {
                    // Fall through — will retry after backoff
                } finally {
                    // Each close has its own try block, so one failure does not skip the rest.
                    try { outputStream?.flush(); outputStream?.close() } catch (_: Exception) {}
                    try { reader?.close() } catch (_: Exception) {}
                    try { process?.destroy(); process = null } catch (_: Exception) {}
                }

                if (!running) break

                // The next wait is computed from the previous delay and the number of lines this
                // session wrote. An interrupt during the sleep ends the writer.
                backoffDelayMs = LogWriterPolicy.nextDelay(backoffDelayMs, lineCount)
                try {
                    Thread.sleep(backoffDelayMs)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }

        companion object {
            @Volatile
            private var instance: ContinuousLogger? = null

            @Volatile
            private var running = false

            /**
             * Starts continuous capture into filesDir/logs unless it is already running.
             */
            fun start(context: Context) {
                // If the flag is set and the thread is alive, nothing is done. Otherwise leftover
                // state, such as an instance whose thread has died, is torn down first.
                if (isLogging()) return
                if (running || instance != null) {
                    stop()
                }
                val logger = ContinuousLogger(context.applicationContext)
                instance = logger
                logger.startWriter()
            }

            /**
             * Stops continuous capture.
             */
            fun stop() {
                // Because running is cleared first, the writer exits at its next check even if the
                // destroy or the interrupt misses it.
                running = false
                instance?.stopCapture()
                instance = null
            }

            /** Returns the existing non-empty log files, older file first. */
            fun readLogFiles(context: Context): List<File> {
                val dir = File(context.filesDir, "logs")
                if (!dir.exists()) return emptyList<File>()
                // continuous_2.log holds the older rotated lines, so putting it first keeps the
                // list in time order.
                val files = listOf(File(dir, CONTINUOUS_LOG_2), File(dir, CONTINUOUS_LOG_1))
                return files.filter { it.exists() && it.length() > 0 }
            }

            /** Whether continuous logging is active. */
            fun isLogging(): Boolean {
                val inst = instance
                // The volatile instance is read once into a local so both checks see the same
                // object.
                val threadAlive = inst?.thread?.isAlive == true
                return LogWriterPolicy.isLogging(running, threadAlive)
            }

            /** Latest modification time of the log files, or 0 if there are none. */
            fun lastModifiedTime(context: Context): Long {
                return readLogFiles(context).maxOfOrNull { it.lastModified() } ?: 0L
            }

            /**
             * Reads combined log content, truncated to 2 MB.
             */
            fun readLogTail(context: Context): String {
                val files = readLogFiles(context)
                if (files.isEmpty()) return ""
                val combined = StringBuilder()
                // Files are visited newest first and each one is prepended, so the text still
                // reads oldest to newest and any truncation drops the oldest part.
                for (f in files.asReversed()) {
                    try {
                        // Whole files are prepended, newest first, while they fit. For example,
                        // with 1,500,000 chars already combined and a 2,400,000-byte file, the last
                        // 500,000 chars are kept and older files are skipped.
                        if (combined.length + f.length() <= MAX_OUTPUT_BYTES) {
                            combined.insert(0, f.readText())
                        } else {
                            val remaining = MAX_OUTPUT_BYTES - combined.length
                            if (remaining > 0) {
                                val text = f.readText()
                                val excess = text.length - remaining
                                combined.insert(0, text.substring(maxOf(0, excess)))
                            }
                            break
                        }
                    } catch (_: Exception) { continue }
                }
                return combined.toString()
            }

            private const val CONTINUOUS_LOG_1 = "continuous_1.log"
            private const val CONTINUOUS_LOG_2 = "continuous_2.log"

            /** Max characters returned by readLogTail(). */
            private const val MAX_OUTPUT_BYTES = 2_000_000
        }

        // ── Private members ────────────────────────────────────────────

        private var process: Process? = null
        /**
         * Assigned by startWriter and cleared by stopCapture; isLogging reads it to tell whether
         * the writer thread is still alive.
         */
        private var thread: Thread? = null
    }
}
