/*
 * Gives the app one logging entry point that turns each call into a database log row through a
 * LogBuffer, which batches rows into the log repository off the calling thread. init builds that
 * buffer once from the database's log DAO, and until then every call is silently skipped. Each
 * call passes the current verbose flag along, so DEBUG entries are kept only while
 * setVerboseEnabled(true) is in effect.
 */
package app.diagnostics

import android.content.Context
import app.autoreply.LogRepository
import com.quabevel.bingwanext.data.local.DatabaseProvider

object AppLogger {
    private var writer: LogBuffer? = null
    /**
     * Volatile, so a toggle made on one thread is seen by loggers on other threads without
     * locking.
     */
    @Volatile private var verboseEnabled: Boolean = false

    fun init(context: Context) {
        if (writer == null) {
            val db = DatabaseProvider.get(context.applicationContext)
            writer = LogBuffer(LogRepository(db.logEntryDao()))
        }
    }

    fun setVerboseEnabled(enabled: Boolean) { verboseEnabled = enabled }

    fun error(tag: String, message: String, throwable: Throwable? = null, category: String = "GENERAL") {
        write("ERROR", tag, message, throwable, category)
    }

    fun warning(tag: String, message: String, throwable: Throwable? = null, category: String = "GENERAL") {
        write("WARNING", tag, message, throwable, category)
    }

    fun info(tag: String, message: String, category: String = "GENERAL") {
        write("INFO", tag, message, null, category)
    }

    fun debug(tag: String, message: String, category: String = "GENERAL") {
        write("DEBUG", tag, message, null, category)
    }

    // Short names some callers use for the same four levels.
    fun d(tag: String, message: String, category: String = "GENERAL") = debug(tag, message, category)

    fun i(tag: String, message: String, category: String = "GENERAL") = info(tag, message, category)

    fun w(tag: String, message: String, throwable: Throwable? = null, category: String = "GENERAL") =
        warning(tag, message, throwable, category)

    fun warn(tag: String, message: String, throwable: Throwable? = null, category: String = "GENERAL") =
        warning(tag, message, throwable, category)

    fun e(tag: String, message: String, throwable: Throwable? = null, category: String = "GENERAL") =
        error(tag, message, throwable, category)

    /**
     * source defaults to the tag, so callers that do not name a source get their tag stored in
     * both columns.
     */
    fun write(level: String, tag: String, message: String, throwable: Throwable? = null, category: String = "GENERAL", source: String = tag) {
        writer?.enqueue(level, tag, message, throwable, category, source, verboseEnabled)
    }
}
