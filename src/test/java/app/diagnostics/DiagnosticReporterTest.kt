/*
 * Seeds each data source the support report reads, shares the report from LogViewerActivity's menu
 * and checks that every section holds the entry seeded for it. The report file is found through
 * the chooser's wrapped send intent and split into sections at each banner line. After the test,
 * FileProvider's static per-authority cache and DatabaseProvider's instance are cleared, because
 * both would otherwise keep this test's folders and closed database.
 */
package app.diagnostics

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import app.settings.AppSettings
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AnomalyEntity
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.LogEntryEntity
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.ReversedReceiptEntity
import com.quabevel.bingwanext.data.local.entity.TransactionLogEntity
import com.quabevel.bingwanext.ui.LogViewerActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticReporterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun forgetSingletons() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val field = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(DatabaseProvider) as AppDatabase?)?.close()
        field.set(DatabaseProvider, null)
    }

    @Test
    fun supportReportFromTheLogViewerMenuPrintsEachSectionsOwnContent() = runBlocking {
        val db = DatabaseProvider.get(context)
        // upsert returns the row ids used as auto top-up targets below.
        val daily = db.offerDao().upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*180*1#", priceCents = 9900, category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.EXPRESS))
        val weekly = db.offerDao().upsert(OfferEntity(name = "Weekly 5GB", ussdTemplate = "*180*2#", priceCents = 49900, category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.EXPRESS))
        AppSettings(context).setStepTimeoutSeconds(25)
        AppSettings.setAutoTopupEnabled(context, true)
        // Daily 1GB tops up into Weekly 5GB, printed as "Daily 1GB -> [Weekly 5GB]".
        AppSettings.setTopupTargets(context, daily, listOf(weekly))
        // The call name, 900 ms and 3 rows appear in APP STATE as "home.recent 900ms rows=3".
        SlowCallLogger.logIfSlow("home.recent", 900, 3)
        // FAILED goes into the recent failures section and PROCESSING into the stuck section.
        db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "RFAIL1", amountCents = 9900, msisdn = "254712345678", raw = "paid", status = "FAILED", errorType = "TIMEOUT"))
        db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "RPROC1", amountCents = 9900, msisdn = "254712345678", raw = "paid", status = "PROCESSING"))
        // 9900 cents prints as "KES 99.0" in the reversals line.
        db.reversedReceiptDao().insert(ReversedReceiptEntity("RREV1", System.currentTimeMillis(), 9900, "Jane", null, "SMS", null))
        EventLogger.log("TCP", EventLogger.EventType.PUSH, "worker-1", "job-9", "direct-push")
        db.anomalyDao().insert(AnomalyEntity(severity = "ERROR", category = "SYNC", message = "Plans sync failed"))
        db.transactionLogDao().insert(TransactionLogEntity(transactionId = 7, timestamp = System.currentTimeMillis(), level = "INFO", tag = "UssdExecutor", message = "Dialed *180*1#"))
        db.logEntryDao().insert(LogEntryEntity(timestamp = System.currentTimeMillis(), level = "INFO", tag = "App", message = "Started in STANDALONE", category = "LIFECYCLE", source = "App"))

        // The support report is shared from the log viewer's menu.
        val activity = Robolectric.buildActivity(LogViewerActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.shareDiagnostics)
        // Idling the main looper runs posted UI work, and the sleep lets background threads
        // progress; after 20 seconds check fails with "no share sheet".
        val end = System.currentTimeMillis() + 20_000
        while (shadowOf(activity).peekNextStartedActivity() == null) {
            check(System.currentTimeMillis() < end) { "no share sheet" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The report is written under filesDir/logs, named by the shared URI's last path segment.
        val report = File(File(context.filesDir, "logs"), shared.lastPathSegment!!).readText()
        // Each banner's text runs up to the next banner.
        val sections = report.split("\n│ ").drop(1).associate { it.substringBefore('\n') to it.substringAfter('\n') }
        // A check passes when its section contains the text. A missing banner reads as empty and
        // fails with the section printed; the stranded-fallback and logcat entries are fixed text
        // the report prints with nothing seeded for them.
        mapOf(
            "DEVICE & APP INFO" to "Package:        ${context.packageName}",
            "CURRENT SETTINGS" to "Step Timeout:         25s",
            "AUTO-PILOT SETTINGS" to "Daily 1GB -> [Weekly 5GB]",
            "APP STATE" to "home.recent 900ms rows=3",
            "STUCK / IN-PROGRESS TRANSACTIONS" to "RPROC1",
            "RECENT FAILED TRANSACTIONS (last 20)" to "RFAIL1",
            "REVERSALS (last 30)" to "RREV1 | KES 99.0 | Jane",
            "STRANDED FALLBACKS" to "Local \"(Fallback)\" rows",
            "OFFER CONFIGURATION" to "[ON ] Weekly 5GB",
            "DISPATCH DIAGNOSTICS (duplicate/idle-worker tracker)" to "job=job-9 direct-push",
            "LOGCAT SNAPSHOT (last 2000 lines)" to "Last process exits",
            "RECENT ANOMALIES (last 50)" to "Plans sync failed",
            "RECENT TRANSACTION LOGS (last 100)" to "Dialed *180*1#",
            "RECENT APP LOGS (last 200)" to "Started in STANDALONE"
        ).forEach { (banner, content) ->
            assertTrue("$banner should hold $content:\n${sections[banner]}", sections[banner].orEmpty().contains(content))
        }
    }
}
