/*
 * Hosts settings fragments in MainActivity and checks that each control shows the value stored
 * through AppSettings and writes a changed one back. Stored values are set to non-defaults first,
 * so a checked control shows the fragment loaded them. The backup test shares a backup file, drops
 * the database and restores from that file through the activity-result path. forgetDatabase runs
 * after each test.
 */
package app.dashboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.autoreply.OfferRepository
import app.autoreply.TransactionRepository
import app.settings.AppSettings
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.ui.appContext
import com.quabevel.bingwanext.ui.forgetDatabase
import com.quabevel.bingwanext.ui.mainScreen
import com.quabevel.bingwanext.ui.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The settings tabs write what the app reads; the backup tab backs up and restores the stored data. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val settings = AppSettings(appContext)

    @After
    fun reset() = forgetDatabase()

    private fun host(fragment: Fragment): MainActivity {
        val activity = mainScreen()
        // commitNow runs the transaction at once, so the fragment's views exist before the test
        // looks them up.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
        return activity
    }

    /** Waits until the control shows the stored (non-default) value, then changes it. */
    private fun change(activity: Activity, id: Int) {
        val view = activity.findViewById<CompoundButton>(id)
        // Because the stored state is checked, the click below always writes the opposite value,
        // false.
        waitFor("the stored value") { view.isChecked }
        view.performClick()
    }

    @Test
    fun ussdTabShowsAndWritesTheRetryAndTimingSettings() {
        runBlocking {
            // The slider is expected to show 12 seconds, as the assert below checks.
            settings.setRetryUnknownResult(true); settings.setStepTimeoutSeconds(12)
            settings.setSimSelection(AppSettings.SimSelection.SIM1); settings.setRetryDelayPreset("fast")
        }
        val activity = host(UssdSettingsFragment())
        change(activity, R.id.ussd_settings_tenth_check_box)
        assertEquals(12f, activity.findViewById<Slider>(R.id.ussd_settings_first_slider).value)
        // The second button being checked shows that the stored "fast" preset was loaded.
        waitFor("the stored preset") { activity.findViewById<MaterialButton>(R.id.ussd_settings_second_button).isChecked }
        // The third radio button writes SIM2 and the fourth button writes the "patient" preset, as
        // the wait below checks.
        activity.findViewById<View>(R.id.ussd_settings_third_radio_button).performClick()
        activity.findViewById<View>(R.id.ussd_settings_fourth_button).performClick()
        waitFor("the written settings") { runBlocking { !settings.retryUnknownResult.first() && settings.simSelection.first() == "SIM2" &&
            settings.retryDelayPreset.first() == "patient" } }
    }

    @Test
    fun dashboardAndConfigurationTabsWritePaymentAndIntakeSettings() {
        runBlocking {
            // ADVANCED is shown by modeOptionC; clicking modeOptionB stores the mode as "SMART".
            settings.setProcessBonga(true); settings.setProcessingMode(AppSettings.ProcessingMode.ADVANCED)
            settings.setVerboseLogsEnabled(true)
        }
        val dashboard = host(SettingsDashboardFragment())
        change(dashboard, R.id.settingSwitchFive)
        waitFor("the stored mode") { dashboard.findViewById<CompoundButton>(R.id.modeOptionC).isChecked }
        dashboard.findViewById<View>(R.id.modeOptionB).performClick()
        waitFor("the written settings") { runBlocking { !settings.processBonga.first() && settings.processingMode.first() == "SMART" } }

        val configuration = host(ConfigurationFragment())
        change(configuration, R.id.configurationSwitch5)
        waitFor("verbose logs off") { runBlocking { !settings.verboseLogsEnabled.first() } }
    }

    @Test
    fun backupTabRestoresTheOffersAndTransactionsItBackedUp() {
        val offers = OfferRepository(appContext)
        // Both visibility flags are true, so the final assert shows that the restore keeps them.
        val offerId = runBlocking { offers.upsert(OfferEntity(name = "Daily 1GB", ussdTemplate = "*180#", priceCents = 5000,
            category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.EXPRESS, isChatVisible = true, isOnlineVisible = true)) }
        runBlocking {
            val transactions = TransactionRepository(appContext)
            transactions.saveMessage(ParsedMessageEntity(receipt = "RCP1", amountCents = 5000, msisdn = "254722000000", raw = "RCP1 Confirmed.", offerId = offerId))
            // These rows have no receipt; the restore leaves them out.
            transactions.saveMessage(ParsedMessageEntity(receipt = null, amountCents = 100, msisdn = "254722000001", raw = "manual sale A"))
            transactions.saveMessage(ParsedMessageEntity(receipt = null, amountCents = 200, msisdn = "254722000002", raw = "manual sale B"))
        }
        val activity = host(OverviewFragment())
        // The first button writes a backup and starts a chooser whose wrapped send intent carries
        // the file's URI in EXTRA_STREAM.
        activity.findViewById<View>(R.id.btn_first).performClick()
        waitFor("the backup") { shadowOf(activity).peekNextStartedActivity() != null }
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val file = File(File(appContext.getExternalFilesDir(null), "backups"), shared.lastPathSegment!!)

        // The backup file lives under the external files directory, so it survives dropping the
        // database.
        forgetDatabase()
        val fresh = host(OverviewFragment())
        fresh.findViewById<View>(R.id.btn_second).performClick()
        // The second button starts a pick for a result; receiveResult answers that intent with the
        // backup file's URI, as if the user had chosen it.
        shadowOf(fresh).receiveResult(shadowOf(fresh).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val message = fresh.findViewById<TextView>(R.id.text_first)
        waitFor("the restore") { message.text.startsWith("Restored") }
        // Rows without a receipt are left out rather than stored under an empty receipt.
        assertEquals("Restored 1 transactions, 1 offers", message.text.split(", ").take(2).joinToString(", "))
        val restored = runBlocking { DatabaseProvider.get(appContext).parsedMessageDao().getAllTransactions(10, 0) }
        assertEquals(listOf("RCP1"), restored.map { it.receipt })
        assertEquals(listOf(Triple("Daily 1GB", true, true)), runBlocking { OfferRepository(appContext).getAll().map { Triple(it.name, it.isChatVisible, it.isOnlineVisible) } })
    }
}
