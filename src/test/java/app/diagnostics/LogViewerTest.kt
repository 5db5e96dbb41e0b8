/*
 * Logs one error through AppLogger, waits for its buffered write to reach the database, then
 * checks the row in LogViewerActivity's list and in the CSV export shared from its menu. After
 * each test the AppLogger writer, the DatabaseProvider instance and FileProvider's static cache
 * are reset through reflection, since all three are static.
 */
package app.diagnostics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.dashboard.LogEntryAdapter
import app.res.ResourceIds
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ui.LogViewerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LogViewerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun forgetSingletons() {
        // Nulled so the next test's AppLogger.init does not reuse this test's writer.
        AppLogger::class.java.getDeclaredField("writer").apply { isAccessible = true }.set(AppLogger, null)
        val field = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(DatabaseProvider) as AppDatabase?)?.close()
        field.set(DatabaseProvider, null)
        // FileProvider keeps each authority's folders from the first test's data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Polls every 50 ms, idling the main looper each time, and fails after ten seconds with the
     * description.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun loggedEventShowsInTheViewerListAndInItsCsvExport() {
        AppLogger.init(context)
        AppLogger.error("UssdExecutor", "Session dropped for RCP42", IllegalStateException("no reply"), "USSD")
        val logs = DatabaseProvider.get(context).logEntryDao()
        // The logger writes asynchronously, so the count is polled until it is exactly one.
        waitFor("the log buffer to write the row") { runBlocking { logs.count() } == 1 }

        val activity = Robolectric.buildActivity(LogViewerActivity::class.java).setup().get()
        // The adapter's currentList fills asynchronously after the activity starts, hence the
        // wait.
        val adapter = activity.findViewById<RecyclerView>(ResourceIds.logList).adapter as LogEntryAdapter
        waitFor("the viewer's list") { adapter.currentList.isNotEmpty() }
        val shown = adapter.currentList.single()
        assertEquals(listOf("ERROR", "UssdExecutor", "Session dropped for RCP42", "USSD"), listOf(shown.level, shown.tag, shown.message, shown.category))
        // The stack trace holds the exception's message.
        assertTrue(shown.stackTrace!!.contains("no reply"))

        shadowOf(activity).clickMenuItem(ResourceIds.exportLogs)
        waitFor("the share sheet") { shadowOf(activity).peekNextStartedActivity() != null }
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val shared = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${context.packageName}.fileprovider", shared.authority)
        // The export is written under cacheDir/exports, named by the URI's last path segment.
        val csv = File(File(context.cacheDir, "exports"), shared.lastPathSegment!!).readLines()
        assertEquals("timestamp,level,tag,category,source,message,stackTrace", csv.first())
        // The source column repeats the tag here, and the trailing comma leads into the stackTrace
        // column.
        assertTrue(csv[1], csv[1].contains(",ERROR,UssdExecutor,USSD,UssdExecutor,Session dropped for RCP42,"))
    }
}
