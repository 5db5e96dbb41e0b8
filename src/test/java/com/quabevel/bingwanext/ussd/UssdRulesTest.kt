/*
 * Unit tests for three USSD rules. Reply text is classified by UssdUtils.classify. RetryManager
 * decides whether a failure kind is retried, using AppSettings values and a SharedPreferences file
 * of switches. SmsConfirmationTimeoutWorker fails a sale that is never confirmed. The @After hook
 * closes and unsets the DatabaseProvider singleton by reflection, so the next DatabaseProvider.get
 * opens a new database.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import app.settings.AppSettings
import app.settings.dataStore
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.worker.SmsConfirmationTimeoutWorker
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a USSD reply is read, when a failure is retried, and when an unconfirmed sale times out. */
@RunWith(RobolectricTestRunner::class)
class UssdRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Unlike the UI helper of the same name, this only closes and unsets the instance; it does not
     * delete the database file.
     */
    @After
    fun forgetDatabase() {
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
    }

    @Test
    fun repliesAreClassifiedByTheFirstRuleThatMatches() {
        // Each reply is paired with its expected result, and the reply is the assertion message,
        // so a failure names the case; a bare menu and an empty string both fall through to
        // UNKNOWN.
        mapOf(
            "You have successfully purchased Daily 1GB for 0712345678." to UssdResult.SUCCESS,
            "Sorry, you do not have sufficient airtime to complete this request." to UssdResult.INSUFFICIENT_AIRTIME,
            // "low balance" is in both lists; airtime is checked first.
            "Low balance. Top up to continue" to UssdResult.INSUFFICIENT_AIRTIME,
            "Insufficient account balance" to UssdResult.INSUFFICIENT_BALANCE,
            "Connection problem or invalid MMI code." to UssdResult.CONNECTION_PROBLEM,
            "This Service is Unavailable" to UssdResult.SERVICE_UNAVAILABLE,
            "Sorry we are not able to process your request right now. Please try again later" to UssdResult.TRY_AGAIN_LATER,
            "0712345678 has Okoa Jahazi and cannot receive bundles" to UssdResult.OKOA_JAHAZI_FAILURE,
            // Also a failed recommendation, but reported as already recommended.
            "0712345678 has already been recommended Daily 1GB today." to UssdResult.ALREADY_RECOMMENDED,
            "Recommendation failed" to UssdResult.RECOMMENDATION_FAILED,
            "Excessive SQLs" to UssdResult.EXCESSIVE_SQLS,
            "12 OK" to UssdResult.APPLICATION_ERROR,
            "By proceeding you accept the Privacy terms. Thank you, request received" to UssdResult.PRIVACY_CONSENT_REQUIRED,
            "1: Data Deals\n2: SMS Deals" to UssdResult.UNKNOWN,
            "" to UssdResult.UNKNOWN,
        ).forEach { (reply, expected) -> assertEquals(reply, expected, UssdUtils.classify(reply)) }
    }

    @Test
    fun aFailureIsRetriedWithinTheLimitByItsKindAndTheSwitches() = runBlocking<Unit> {
        // Clears stored settings so values from an earlier test cannot change the limits checked
        // here.
        context.dataStore.edit { it.clear() }
        // With a limit of 3, a failure that has already been retried 2 times is retried again and
        // one retried 3 times is not.
        AppSettings(context).setMaxRetryCount(3)
        // Retries are off until the shop turns them on (the app's start mirrors the switch).
        AppSettings(context).setRetryEnabled(true)
        val policy = RetryManager(context)
        assertTrue(policy.shouldRetry("CONNECTION_PROBLEM", 2))
        assertFalse(policy.shouldRetry("CONNECTION_PROBLEM", 3))
        // STEP_TIMEOUT is retried even with no earlier attempt.
        assertTrue(policy.shouldRetry("STEP_TIMEOUT", 0))
        // Never retried, whatever the switches say.
        listOf("NO_SUBSCRIPTION", "SUBSCRIPTION_EXPIRED", "DIAL_FAILED", "MENU_CHANGED", "TIMEOUT_AFTER_CONFIRM", null)
            .forEach { assertFalse(it, policy.shouldRetry(it, 0)) }
        // Off until the shop turns it on.
        assertFalse(policy.shouldRetry("INSUFFICIENT_AIRTIME", 0))
        // The switches live in this preferences file, and writing to it changes the answer of the
        // same RetryManager instance, so the policy reads them on every call.
        val switches = context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
        switches.edit().putBoolean("retry_insufficient_airtime", true).apply()
        assertTrue(policy.shouldRetry("INSUFFICIENT_AIRTIME", 0))
        // The master switch stops every retry but a privacy consent.
        switches.edit().putBoolean("retry_enabled", false).apply()
        assertFalse(policy.shouldRetry("CONNECTION_PROBLEM", 0))
        // A privacy consent is still retried with the master switch off.
        assertTrue(policy.shouldRetry("PRIVACY_CONSENT_REQUIRED", 0))
        // With the "patient" preset, the delay before retry 2 must equal what AppSettings computes
        // for that preset and attempt.
        switches.edit().putString("retry_delay_preset", "patient").apply()
        assertEquals(AppSettings.getRetryDelayMillis("patient", 2), policy.getRetryDelay(2))
    }

    @Test
    fun aSaleLeftUnconfirmedFailsWhenItsWindowCloses() = runBlocking<Unit> {
        val dao = DatabaseProvider.get(context).parsedMessageDao()
        // A sale waiting for confirmation, with the reply the network gave before it went quiet.
        val id = dao.insert(ParsedMessageEntity(receipt = "TJK1AB2CE9", amountCents = 9900, msisdn = "254712345678", raw = "paid",
            status = "CONFIRMING", finalUssdResponse = "Request is being processed"))
        // The worker reads the row id from its input data under the key transaction_id.
        val worker = TestListenableWorkerBuilder<SmsConfirmationTimeoutWorker>(context)
            .setInputData(androidx.work.workDataOf("transaction_id" to id)).build()
        // doWork is called directly in the coroutine, so the row is final once it returns.
        assertTrue(worker.doWork() is androidx.work.ListenableWorker.Result.Success)
        val row = dao.getById(id)!!
        // The row fails with TIMEOUT_AFTER_CONFIRM, and the earlier network reply is kept rather
        // than cleared.
        assertEquals(listOf("FAILED", "TIMEOUT_AFTER_CONFIRM", "Request is being processed"), listOf(row.status, row.errorType, row.finalUssdResponse))
    }
}
