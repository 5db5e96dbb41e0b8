package startup

import android.app.Application
import app.diagnostics.AppLogger

/**
 * Writes an uncaught crash into the app's own log (the log viewer and support report read it)
 * before the crash goes on to the handler that was installed before (Crashlytics, the system).
 */
object StartupGuard {
    fun install(application: Application) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                AppLogger.error("StartupGuard", "Uncaught in ${thread.name} (${application.packageName}): ${throwable.message}", throwable, "CRASH")
            } catch (e: Exception) {
                e.message // the log may not be up yet; the crash still goes on
            }
            previous?.uncaughtException(thread, throwable)
        }
    }
}
