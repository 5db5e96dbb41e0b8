/*
 * Walks the app's launch route under Robolectric with the AppStart helpers. launch builds each
 * activity, nextStarted waits for the intent it starts, and opens asserts which activity that
 * intent names before the next launch. newUser signs out and clears the auth mode before each
 * test, so the route starts from a user with no session. The tests cover the full first run from
 * splash to a home dashboard showing stored rows, SplashActivity.nextScreen's choice for each auth
 * state, the PIN login screen, and opening each menu entry from MainActivity.
 */
package com.quabevel.bingwanext

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.autoreply.UserProfileRepository
import app.dashboard.HomeTransactionAdapter
import app.security.PinManager
import cloud.AuthModeStore
import com.google.firebase.auth.FirebaseAuth
import com.quabevel.bingwanext.AppStart.Companion.launch
import com.quabevel.bingwanext.AppStart.Companion.nextStarted
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.databinding.ActivityAuthBinding
import com.quabevel.bingwanext.databinding.ActivityOnboardingBinding
import com.quabevel.bingwanext.databinding.ActivityPinLoginBinding
import com.quabevel.bingwanext.databinding.ActivityPinSetupBinding
import com.quabevel.bingwanext.databinding.ActivityProfileSetupBinding
import com.quabevel.bingwanext.ui.ShopContainerFragment
import com.quabevel.bingwanext.ui.auth.AuthActivity
import com.quabevel.bingwanext.ui.auth.OnboardingActivity
import com.quabevel.bingwanext.ui.auth.PinLoginActivity
import com.quabevel.bingwanext.ui.auth.PinSetupActivity
import com.quabevel.bingwanext.ui.auth.ProfileSetupActivity
import com.quabevel.bingwanext.ui.auth.SplashActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartRouteTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun newUser() {
        FirebaseAuth.getInstance().signOut()
        AuthModeStore.setAuthMode(null)
    }

    /**
     * Asserts the component class and returns the same intent, so a check can sit inside a launch
     * call.
     */
    private fun <T : Activity> Intent.opens(type: Class<T>): Intent = also { assertEquals(type.name, component!!.className) }

    /**
     * The first child of the content frame is the inflated layout root that the generated bindings
     * bind to.
     */
    private fun root(activity: Activity): View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    @Test
    fun newUserGoesThroughTheRouteToTheHomeDashboardWithAStoredSale() {
        val db = DatabaseProvider.get(context)
        val now = System.currentTimeMillis()
        runBlocking {
            // A Daily plan from now to one day later (86,400,000 ms), so the dashboard has a
            // current subscription whose name it must show.
            db.subscriptionDao().insert(SubscriptionEntity(planType = "Daily", startDate = now, endDate = now + 86_400_000L))
            // One successful sale of 5000 cents; it must be the single row in the home list and
            // the one counted in Successful today.
            db.parsedMessageDao().insert(ParsedMessageEntity(receipt = "TLA1B2C3D4", amountCents = 5000, msisdn = "254712345678",
                raw = "TLA1B2C3D4 Confirmed. Ksh50.00 received", status = "SUCCESS", commissionCents = 300))
        }
        val splash = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!.opens(SplashActivity::class.java))

        val onboarding = launch(nextStarted(splash).opens(OnboardingActivity::class.java))
        val pages = ActivityOnboardingBinding.bind(root(onboarding))
        // The same button is clicked three times, and the looper runs after each click so its
        // effect lands before the next; after the third, onboarding must start AuthActivity.
        repeat(3) { pages.button.performClick(); shadowOf(Looper.getMainLooper()).idle() }

        val auth = launch(nextStarted(onboarding).opens(AuthActivity::class.java))
        // The first button starts an activity for a result; returning RESULT_OK with an account
        // name completes sign-in, after which profile setup must start.
        ActivityAuthBinding.bind(root(auth)).firstButton.performClick()
        val picker = shadowOf(auth).nextStartedActivityForResult
        shadowOf(auth).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "wanjiku@shop.example"))

        val profile = launch(nextStarted(auth).opens(ProfileSetupActivity::class.java))
        ActivityProfileSetupBinding.bind(root(profile)).apply {
            // A new user types each value into the field whose label names it.
            fun type(label: String, text: String) = listOf(firstNameLayout, lastNameLayout, emailLayout, phoneLayout)
                .single { it.hint.toString().startsWith(label) }.editText!!.setText(text)
            // single requires exactly one layout whose hint begins with the label; Phone number
            // does not match Second phone number, because only the start of the hint is compared.
            type("Full name", "Jane Wanjiku")
            // Typed without the country code; the stored profile must hold +254712345678.
            type("Phone number", "712345678")
            type("Second phone number", "0733444555")
            type("Bank details", "Equity 0123456")
            saveButton.performClick()
        }

        // The profile's save step must lead to MainActivity, which in turn must start PIN setup.
        val main = launch(nextStarted(profile).opens(MainActivity::class.java))
        val stored = runBlocking { UserProfileRepository(context).fetchProfile(FirebaseAuth.getInstance().currentUser!!.uid) }!!
        // The full name is expected in lastName, and the phone gains the +254 prefix.
        assertEquals(listOf("Jane Wanjiku", "+254712345678", "0733444555", "Equity 0123456"),
            listOf(stored.lastName, stored.phoneNumber, stored.secondPhoneNumber, stored.bankDetails))
        val pinSetup = launch(nextStarted(main).opens(PinSetupActivity::class.java))
        val pins = ActivityPinSetupBinding.bind(root(pinSetup))
        assertEquals("Enter your PIN", pins.titleText.text.toString())
        // The first pair differs (2468, then 1357), which shows the error and starts over; the
        // second pair matches (2468, 2468) and sets the PIN.
        for (pin in listOf("2468", "1357", "2468", "2468")) {
            listOf(pins.pinDigit1, pins.pinDigit2, pins.pinDigit3, pins.pinDigit4).forEachIndexed { i, digit -> digit.setText(pin[i].toString()) }
            pins.confirmButton.performClick()
            // A confirmation that differs says so and starts over.
            if (pin == "1357") assertEquals("PINs don't match. Try again." to View.VISIBLE, pins.errorText.text.toString() to pins.errorText.visibility)
        }

        val home = launch(nextStarted(pinSetup).opens(MainActivity::class.java))
        // Up to 500 rounds of 20 ms of looper time plus a 20 ms sleep, until the list holds rows
        // loaded from the database.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if ((home.findViewById<RecyclerView>(R.id.homeDashboardRecyclerView)?.adapter?.itemCount ?: 0) > 0) break
            Thread.sleep(20)
        }
        val recent = home.findViewById<RecyclerView>(R.id.homeDashboardRecyclerView).adapter as HomeTransactionAdapter
        assertEquals("TLA1B2C3D4", recent.currentList.single().receipt)
        val screen = AppStart.screen(home)
        // The rendered screen text is the failure message, so a miss prints the whole screen.
        assertTrue(screen, screen.contains("Successful today: 1"))
        assertTrue(screen, screen.contains("Daily"))
    }

    @Test
    fun routeAsksForSignInOnlyWhereTheAuthModeDoesAndForThePinAtEachStart() = runBlocking {
        // With onboarding marked done, the four checks below vary only the auth mode, the saved
        // PIN and atStart.
        context.getSharedPreferences(SplashActivity.AUTH_STATE, Context.MODE_PRIVATE).edit().putBoolean("onboarding_done", true).commit()
        // No auth mode is set, so sign-in is asked for.
        assertEquals(AuthActivity::class.java, SplashActivity.nextScreen(context, atStart = true))
        AuthModeStore.setAuthMode("pin")
        assertEquals(PinSetupActivity::class.java, SplashActivity.nextScreen(context, atStart = true))
        PinManager(context).savePin("1357")
        // With a saved PIN, each start asks for it; a call made outside a start goes straight to
        // MainActivity.
        assertEquals(PinLoginActivity::class.java, SplashActivity.nextScreen(context, atStart = true))
        assertEquals(MainActivity::class.java, SplashActivity.nextScreen(context, atStart = false))
    }

    @Test
    fun pinLoginRefusesAWrongPinAndOpensTheMainScreenWithTheRightOne() {
        AuthModeStore.setAuthMode("pin")
        PinManager(context).savePin("1357")
        val login = launch(Intent(context, PinLoginActivity::class.java))
        val pins = ActivityPinLoginBinding.bind(root(login))
        fun enter(pin: String) {
            listOf(pins.pinDigit1, pins.pinDigit2, pins.pinDigit3, pins.pinDigit4).forEachIndexed { i, digit -> digit.setText(pin[i].toString()) }
            pins.loginButton.performClick()
        }
        // A wrong PIN starts nothing and shows the error text.
        enter("1358")
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(View.VISIBLE, pins.errorText.visibility)
        enter("1357")
        shadowOf(login).nextStartedActivity.opens(MainActivity::class.java)
    }

    @Test
    fun everyScreenOfTheMenuOpensFromTheMainScreen() {
        // Onboarding done, pin mode and a saved PIN: the state a user has after the first-run
        // route.
        context.getSharedPreferences(SplashActivity.AUTH_STATE, Context.MODE_PRIVATE).edit().putBoolean("onboarding_done", true).commit()
        AuthModeStore.setAuthMode("pin")
        PinManager(context).savePin("1357")
        val main = launch(Intent(context, MainActivity::class.java)) as MainActivity
        // 200 ms of looper time lets the screen's start-up work run before the menu is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        for ((title, screen) in MainActivity.SCREENS) {
            main.openScreen(screen)
            // SHOP is shown as a fragment in fragmentContainer instead of starting an activity.
            if (screen == MainActivity.SHOP) {
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ShopContainerFragment)
            } else {
                val started = nextStarted(main)
                // getActivityInfo throws for an activity the manifest does not declare, so this
                // checks that each menu target is registered, with the menu title as the failure
                // message; launching it then checks that the screen builds and starts.
                assertEquals(title, started.component!!.className, context.packageManager.getActivityInfo(started.component!!, 0).name)
                launch(started)
            }
        }
    }
}
