/*
 * Drives three screens through Robolectric against the app's real Room database: the retry queue
 * activity, the auto-reply templates fragment and the auto-pilot fragments, each hosted in a bare
 * activity. Each test acts through clicks and dialog buttons. It then polls with waitUntil until
 * the database, a toast or the shadow SmsManager shows the expected result. waitUntil advances the
 * paused main looper and gives background threads real time. The static USSD queue and the
 * database singleton outlive a test in the same sandbox. So tearDown stops the queue, closes the
 * database and nulls both, letting the next test build fresh ones.
 */
package com.quabevel.bingwanext.ussd

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.autopilot.AutoPilotSmsFragment
import app.autopilot.AutoPilotTasksFragment
import app.autoreply.AutoReplyTemplateRepository
import app.dashboard.AutoReplySettingsFragment
import app.orders.SimSms
import app.settings.AppSettings
import app.settings.dataStore
import androidx.datastore.preferences.core.edit
import com.google.android.material.switchmaterial.SwitchMaterial
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AutoReplyTemplateEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import com.quabevel.bingwanext.ui.RetryQueueActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicBoolean

/** The retry queue, auto-reply templates and auto-pilot screens, opened and used. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SimSms::class])
class UssdScreensTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, not a stored value, so each use asks DatabaseProvider for its current instance,
     * which tearDown replaces between tests.
     */
    private val dao get() = DatabaseProvider.get(context).parsedMessageDao()

    @After
    fun tearDown() {
        // Reads the controller's static queue by reflection; if one was created, its running flag
        // is cleared before the reference is nulled, so the next test's initialization starts a
        // new queue instead of reusing this one.
        val field = AccessibilityController::class.java.getDeclaredField("queue").apply { isAccessible = true }
        (field.get(null) as UssdTransactionQueue?)?.let {
            (UssdTransactionQueue::class.java.getDeclaredField("running").apply { isAccessible = true }.get(it) as AtomicBoolean).set(false)
        }
        field.set(null, null)
        // Closes the singleton database and drops it, so the next DatabaseProvider.get opens a new
        // one for the next test.
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    /**
     * Polls for up to 20 s of wall time. Each round advances the main looper's clock by 200 ms,
     * which runs posted and delayed main-thread work. It returns the first non-null probe result,
     * else sleeps 20 ms so background threads can progress. Probes that test a condition end in
     * takeIf, turning false into null so polling continues. On timeout it throws an AssertionError
     * naming what was awaited.
     */
    private fun <T> waitUntil(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            probe()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Inserts a sale already in retry (RETRYING after a STEP_TIMEOUT, one retry used) and returns
     * the insert result, which the tests pass to getById as the row id; receivedAt decides where
     * it sorts in the queue list.
     */
    private fun retrying(receipt: String, receivedAt: Long) = runBlocking {
        dao.insert(ParsedMessageEntity(receipt = receipt, amountCents = 9900, msisdn = "254712345678", customerName = "JANE WANJIRU",
            raw = "paid", receivedAt = receivedAt, status = "RETRYING", errorType = "STEP_TIMEOUT", retryCount = 1))
    }

    /**
     * Builds and resumes a plain AppCompatActivity and adds the fragment to its content view with
     * commitNow, so the fragment's views exist as soon as this returns.
     */
    private fun host(fragment: Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity
    }

    /**
     * Clicks the positive button of the most recently shown AlertDialog; with no such dialog
     * showing, the cast or the button lookup fails the test.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun retryQueueRetriesOneAndCancelsTheRest() {
        // Clears the DataStore preferences so settings left by earlier tests in this process do
        // not change how the screen behaves.
        runBlocking { context.dataStore.edit { it.clear() } }
        // Newest first: "first" is the top row.
        val first = retrying("TJK1AB2CF1", 2_000)
        val second = retrying("TJK1AB2CF2", 1_000)
        val activity = Robolectric.buildActivity(RetryQueueActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.queueList)
        // The adapter fills asynchronously; waiting for both rows and a bound holder at position 0
        // makes the next click hit the newest row.
        waitUntil("the rows") { list.findViewHolderForAdapterPosition(0)?.takeIf { list.adapter!!.itemCount == 2 } }

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.retryButton).performClick()
        // A retried row is expected back in PENDING with its retry count reset from 1 to 0.
        waitUntil("a retried row") { runBlocking { dao.getById(first) }!!.takeIf { it.status == "PENDING" && it.retryCount == 0 } }

        // Clear asks for confirmation; after it, the only row still in retry, the second, is
        // expected to be failed with CANCELLED_BY_USER.
        activity.findViewById<Button>(R.id.clearButton).performClick()
        confirm()
        val cancelled = waitUntil("a cancelled row") { runBlocking { dao.getById(second) }!!.takeIf { it.status == "FAILED" } }
        assertEquals("CANCELLED_BY_USER", cancelled.errorType)
    }

    @Test
    fun templatesScreenSwitchesATemplateOffAndSendsATestSms() {
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS)
        val activity = host(AutoReplySettingsFragment())
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The first bound row's title identifies that template after it is switched off.
        val row = waitUntil("the templates") { list.findViewHolderForAdapterPosition(0) }
        val title = row.itemView.findViewById<android.widget.TextView>(R.id.auto_reply_template_first_text_view).text.toString()

        row.itemView.findViewById<SwitchMaterial>(R.id.auto_reply_template_switch_toggle).performClick()
        // Switching off is expected to drop that title from getAll; the takeIf keeps polling while
        // it is still listed.
        waitUntil("the template switched off") {
            runBlocking { DatabaseProvider.get(context).autoReplyTemplateDao().getAll() }.none { it.title == title }.takeIf { it }
        }

        // This button opens a dialog asking for a test phone number; confirming sends the first
        // template filled in for that number.
        activity.findViewById<Button>(R.id.thirdButton).performClick()
        waitUntil("the test dialog") { ShadowDialog.getLatestDialog() as? AlertDialog }
            .findViewById<EditText>(R.id.etTestPhoneNumber)!!.setText("254700111222")
        confirm()
        // The filled template is longer than one SMS, so it goes as one multipart message.
        val sms = waitUntil("the test SMS") { shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams }
        assertEquals("254700111222", sms.destinationAddress)
        assertFalse(sms.parts.joinToString("").contains("<firstName>"))
    }

    @Test
    fun recoveryTemplatesStayOffAtTheNextStartAndRestoreAllResetsOnlyTheirEdits() = runBlocking<Unit> {
        val repository = AutoReplyTemplateRepository(context)
        val templates = DatabaseProvider.get(context).autoReplyTemplateDao()
        // The app's start seeds the recovery templates, the fallback one last.
        waitUntil("the seeded templates") { runBlocking { templates.getAllTemplatesByType(TemplateType.FALLBACK_NOTIFICATION) }.takeIf { it.isNotEmpty() } }
        // Deactivates the single RESCHEDULE_SUCCESS template; re-seeding must not add an active
        // one beside it, so the list stays one inactive entry.
        repository.setTemplateActive(templates.getAllTemplatesByType(TemplateType.RESCHEDULE_SUCCESS).single(), false)
        // The next start seeds no second template over one the user switched off.
        repository.ensureTemplatesExist()
        assertEquals(listOf(false), templates.getAllTemplatesByType(TemplateType.RESCHEDULE_SUCCESS).map { it.isActive })

        val topUp = templates.getAllTemplatesByType(TemplateType.TOPUP_SUGGESTION).single()
        // Two user edits: the top-up template changed and a new SUCCESS template added; the
        // restore is expected to reset only the first.
        repository.saveTemplate(topUp.copy(message = "Top up, <firstName>!", isUserModified = true))
        repository.saveTemplate(AutoReplyTemplateEntity(type = TemplateType.SUCCESS, title = "Mine", message = "My text", isUserModified = true))
        // This button in the auto-pilot SMS fragment starts the restore; it asks for confirmation,
        // then reports with a toast.
        host(AutoPilotSmsFragment()).findViewById<Button>(R.id.resourceId2131230982).performClick()
        confirm()
        waitUntil("the restore") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "All templates restored" } }
        assertEquals(listOf(false), templates.getAllTemplatesByType(TemplateType.TOPUP_SUGGESTION).map { it.isUserModified })
        // A success text is not a recovery SMS; it keeps its edit.
        assertEquals(listOf("My text"), templates.getAllTemplatesByType(TemplateType.SUCCESS).filter { it.isUserModified }.map { it.message })
    }

    @Test
    fun autoPilotSwitchesTurnOnTheRecoveriesTheSaleReads() {
        // The switch clicks change the settings synchronously, so both flags are read right after
        // without waiting.
        val view = host(AutoPilotTasksFragment()).findViewById<android.view.View>(android.R.id.content)
        view.findViewById<SwitchMaterial>(R.id.firstSwitch).performClick()
        view.findViewById<SwitchMaterial>(R.id.secondSwitch).performClick()
        assertTrue(AppSettings.isAutoFallbackEnabled(context))
        assertTrue(AppSettings.isAutoRescheduleEnabled(context))
    }
}
