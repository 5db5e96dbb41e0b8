/*
 * Checks that AppSettings writes each setting to the process-wide DataStore under a fixed key
 * name. It also checks that a second AppSettings on the same context, standing in for a restart,
 * reads the same values back. The store is cleared first so the defaults come from AppSettings
 * itself. The order-expiry value goes through static companion methods and is checked only by
 * reading it back.
 */
package app.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun settingsAreStoredUnderTheirKeysAndReadBackAfterARestart() = runBlocking {
        // Clearing first makes the three defaults below come from AppSettings rather than from
        // values left in the shared store.
        context.dataStore.edit { it.clear() }
        val screen = AppSettings(context)
        // One default per setting, as the USSD engine and the mode screen read them.
        assertEquals(10, screen.stepTimeoutSeconds.first())
        assertTrue(screen.sim1RunUssd.first())
        assertFalse(screen.sim2RunUssd.first())

        screen.setVerboseLogsEnabled(true)
        screen.setRetryEnabled(true)
        screen.setSim2RunUssd(true)
        // 45 and 9 are asked for here, but the stored map must hold 30 and 5, so these two setters
        // limit the values they store.
        screen.setStepTimeoutSeconds(45)
        screen.setCarrierMaxRetries(9)
        screen.setProcessBonga(true)
        AppSettings.setOrderExpiryMinutes(context, 45)

        // The DataStore is one per process (the app's start opened it already): its stored map.
        val onDisk = context.dataStore.data.first().asMap().mapKeys { it.key.name }
        assertEquals(
            mapOf("verbose_logs_enabled" to true, "retry_enabled" to true, "sim2_run_ussd" to true,
                "step_timeout_seconds" to 30, "carrier_max_retries" to 5, "process_bonga" to true),
            onDisk
        )
        // The retry switch is mirrored where RetryManager and UssdJobWorker read it.
        assertTrue(context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE).getBoolean("retry_enabled", false))

        val restarted = AppSettings(context)
        assertTrue(restarted.verboseLogsEnabled.first())
        assertTrue(restarted.retryEnabled.first())
        assertTrue(restarted.sim2RunUssd.first())
        assertEquals(30, restarted.stepTimeoutSeconds.first())
        assertEquals(5, restarted.carrierMaxRetries.first())
        assertTrue(restarted.processBonga.first())
        // Read back as 45, so this value is not capped the way the step timeout was.
        assertEquals(45, AppSettings.getOrderExpiryMinutes(context))
    }
}
