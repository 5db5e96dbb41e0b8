/*
 * Drives the promo-code redemption sheet end to end against the BackOffice host started for the
 * app's context. A deep link opens SubscriptionActivity with the code already filled in. The
 * sheet's request runs off the main thread, so waitFor pumps the main looper until its result
 * shows. setUp signs in a Google user and seeds one token promotion with two codes; tearDown stops
 * the host and clears the database singleton, so each test starts from these rows and a new
 * database. The second test checks which link forms reach the activity and which URIs
 * DeepLinkCodeParser turns into a code.
 */
package app.redeem

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.dashboard.SubscriptionActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.DatabaseProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.hosts.BackOffice
import subscription.SubscriptionManager2
import subscription.SubscriptionStatus
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class RedeemCodeTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backOffice: BackOffice

    @Before
    fun setUp() {
        backOffice = BackOffice("test-key").startFor(context)
        // The claims JSON is base64url-encoded without line wrapping and set as the middle of the
        // three dot-separated parts of the ID token handed to the Google credential, so the user
        // carries sub uid-1 and this email.
        val claims = JSONObject().put("sub", "uid-1").put("email", "agent@shop.ke").toString().toByteArray()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".sig", null))
        // The promotion expires 86,400 seconds (one day) after now, so the promotion itself is
        // still live for both codes.
        backOffice.rows("promotions").add(JSONObject().put("id", "p1").put("name", "Launch week").put("type", "tokens").put("value", 20)
            .put("expires_at", Instant.now().plusSeconds(86_400).toString()))
        backOffice.rows("promo_codes").add(JSONObject().put("code", "LAUNCH-20").put("promotion_id", "p1"))
        // This code carries its own past expiry while its promotion p1 is still live, so the
        // refusal in the first test comes from the code's date, not the promotion's.
        backOffice.rows("promo_codes").add(JSONObject().put("code", "OLD-10").put("promotion_id", "p1").put("expires_at", "2024-01-01T00:00:00Z"))
    }

    @After
    fun tearDown() {
        backOffice.stop()
        // Clears DatabaseProvider's cached instance through reflection, so the next test's
        // DatabaseProvider.get opens a new database instead of reusing the one built for this
        // test's application.
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    }

    /** Runs the main looper until [done], while the sheet's request runs on other threads. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 10 seconds without failing; the assertion that follows then reports
        // whatever state was reached.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aLinkedCodeIsRedeemedIntoATokenPromotionAndAnExpiredCodeIsRefused() {
        // The code arrives in lowercase, yet the field must show LAUNCH-20, so the code is
        // upper-cased on its way into the sheet.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("promoapp://promo?code=launch-20"))
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java, link).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        var sheet = activity.supportFragmentManager.findFragmentByTag("redeem") as RedeemCodeBottomSheet
        assertEquals("LAUNCH-20", sheet.requireView().findViewById<TextInputEditText>(R.id.code_input).text.toString())
        sheet.requireView().findViewById<TextView>(R.id.redeem_button).performClick()
        // The sheet dismisses itself after a successful redemption, so its removal marks the end
        // of the request.
        waitFor { !sheet.isAdded }
        assertEquals("Redeemed: Launch week", ShadowToast.getTextOfLatestToast())
        // The redemption is pulled into the promotions table and is now the shop's entitlement.
        assertEquals(SubscriptionStatus.ACTIVE, runBlocking { SubscriptionManager2.resolveStatus(context) })

        // The primary button reopens the sheet under the same redeem tag, this time for a code
        // typed by hand.
        activity.findViewById<TextView>(R.id.subscriptionPrimaryButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        sheet = activity.supportFragmentManager.findFragmentByTag("redeem") as RedeemCodeBottomSheet
        val status = sheet.requireView().findViewById<TextView>(R.id.status_text)
        sheet.requireView().findViewById<TextInputEditText>(R.id.code_input).setText("old-10")
        sheet.requireView().findViewById<TextView>(R.id.redeem_button).performClick()
        // A refusal keeps the sheet open and fills its status text, so the wait ends once that
        // text is non-empty.
        waitFor { status.text.isNotEmpty() }
        assertEquals("This code has expired.", status.text.toString())
    }

    @Test
    fun eachPromoLinkFormOpensTheSubscriptionScreenAndOnlyPromoLinksGiveACode() {
        for (link in listOf("promoapp://promo?code=AB-12", "https://promoapp.example/redeem?code=AB-12", "https://promoapp.example/redeem/x?code=AB-12")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            // Each form must resolve through the manifest's browsable view filters to
            // SubscriptionActivity; the link itself is the assertion message.
            assertEquals(link, SubscriptionActivity::class.java.name, context.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        }
        // The %20 escapes decode to spaces, which are trimmed, and the lowercase code is
        // upper-cased to AB-12.
        assertEquals("AB-12", DeepLinkCodeParser.parseUri(Uri.parse("https://promoapp.example/redeem/x?code=%20ab-12%20")))
        // A path that only begins with the letters of redeem is not the redeem path, so no code is
        // taken from it.
        assertNull(DeepLinkCodeParser.parseUri(Uri.parse("https://promoapp.example/redeemed?code=AB-12")))
        assertNull(DeepLinkCodeParser.parseUri(Uri.parse("https://other.example/redeem?code=AB-12")))
        // The exclamation mark is not accepted in a code, so the whole link yields null rather
        // than a shortened code.
        assertNull(DeepLinkCodeParser.parseUri(Uri.parse("promoapp://promo?code=AB!")))
    }
}
