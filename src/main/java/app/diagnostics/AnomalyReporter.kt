/*
 * Stores diagnostic anomalies as rows in the local database. For errors it also forwards the
 * throwable to App.logException and asks WorkManager for one immediate cloud sync. init keeps the
 * application context and starts a background read of the device id and user email, and each later
 * report copies those two values into its row. Calls made before init do nothing, and reports that
 * run before the identity read finishes carry null ids. Each report runs in its own IO coroutine,
 * so the caller never waits on the insert.
 */
package app.diagnostics

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.quabevel.bingwanext.App
import com.quabevel.bingwanext.cloud.CloudSyncWorker
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.AnomalyEntity
import com.quabevel.bingwanext.data.local.entity.AnomalySeverity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Reports anomalies to Room and schedules a cloud sync via Worker for errors.
 * Database work runs on the IO dispatcher and exceptions are swallowed.
 */
object AnomalyReporter {

    private var appContext: Context? = null
    private var deviceId: String? = null
    private var userEmail: String? = null

    /**
     * Renders the full printed trace, causes included, and keeps only its first 2000 characters,
     * so a deep or chained trace loses its tail.
     */
    private fun stackTraceOf(e: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        return sw.toString().take(2000)
    }

    fun init(context: Context) {
        // The application context, not the caller's context, is held, so the object stays usable
        // after the calling screen is gone.
        appContext = context.applicationContext
        loadIdentity()
    }

    private fun loadIdentity() {
        val ctx = appContext ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val prefs = ctx.getSharedPreferences("quabevel_device", Context.MODE_PRIVATE)
                deviceId = prefs.getString("device_id", null)
                userEmail = ctx.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).getString("user_email", null)
            } catch (_: Exception) {}
        }
    }

    fun reportInfo(category: AnomalyCategory, message: String, metadata: Map<String, Any?>? = null) {
        report(AnomalySeverity.INFO, category, message, null, metadata)
    }

    fun reportWarning(category: AnomalyCategory, message: String, metadata: Map<String, Any?>? = null) {
        report(AnomalySeverity.WARNING, category, message, null, metadata)
    }

    fun reportError(category: AnomalyCategory, message: String, throwable: Throwable? = null, metadata: Map<String, Any?>? = null) {
        report(AnomalySeverity.ERROR, category, message, throwable, metadata)
    }

    fun report(severity: AnomalySeverity, category: AnomalyCategory, message: String, throwable: Throwable?, metadata: Map<String, Any?>?) {
        // Without init there is no context for opening the database, so the report is dropped
        // before any coroutine starts.
        val ctx = appContext ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Metadata is stored as the text of a JSON object built from the map, and a null
                // map leaves the column null. Severity and category are stored by enum name.
                val anomaly = AnomalyEntity(
                    severity = severity.name,
                    category = category.name,
                    message = message,
                    stackTrace = throwable?.let { stackTraceOf(it) },
                    metadata = metadata?.let { JSONObject(it).toString() },
                    deviceId = deviceId,
                    email = userEmail,
                    appVersion = "4.0.25"
                )
                DatabaseProvider.getDatabase(ctx).anomalyDao().insert(anomaly)
            } catch (_: Exception) {
                // A failed insert ends the coroutine here, so an error that could not be stored is
                // neither mirrored to App.logException nor followed by a sync.
                return@launch
            }

            // Mirror errors to App.logError and trigger a cloud sync
            try {
                if (severity == AnomalySeverity.ERROR) {
                    if (throwable != null) {
                        // Throwables that are not Exceptions, such as an Error, are wrapped so
                        // that App.logException always receives an Exception.
                        App.logException(throwable as? Exception ?: Exception(throwable), message)
                    }
                    syncCloud()
                }
            } catch (_: Exception) {}
        }
    }

    fun syncCloud() {
        val ctx = appContext ?: return
        try {
            val workRequest = OneTimeWorkRequestBuilder<CloudSyncWorker>().build()
            // With KEEP, a new request is discarded while work named cloud_sync_immediate is still
            // enqueued or running, so a burst of errors produces a single sync.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "cloud_sync_immediate", ExistingWorkPolicy.KEEP, workRequest
            )
        } catch (_: Exception) {}
    }
}
