package app.cloud

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.quabevel.bingwanext.cloud.ShopConnectionState
import com.quabevel.bingwanext.cloud.ShopConnectionState.ShopAnswer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.hosts.BackOffice

@RunWith(RobolectricTestRunner::class)
class SupabaseClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var backOffice: BackOffice

    @Before
    fun setUp() {
        backOffice = BackOffice("test-key").startFor(context)
        val claims = JSONObject().put("sub", "uid-1").put("email", "agent@shop.ke").toString().toByteArray()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".sig", null))
    }

    @After
    fun tearDown() = backOffice.stop()

    @Test
    fun deviceRegistrationUpsertsOneRowAndReadsItBackByFilter() = runBlocking {
        val fields = JSONObject().put("full_name", "Agent One").put("fcm_token", "token-1").put("is_paused", true)
        // A differently cased email still lands on the one agent account counted below.
        assertEquals(true, DeviceStore.registerDevice("Agent@Shop.ke", "device-1", fields))
        // put changes fields and returns the same object, so this call sends token-2 with
        // is_paused still true.
        assertEquals(true, DeviceStore.registerDevice("agent@shop.ke", "device-1", fields.put("fcm_token", "token-2")))
        DeviceStore.registerDevice("agent@shop.ke", "device-2", JSONObject().put("is_paused", false))

        assertEquals(1, backOffice.rows("agent_accounts").size)
        assertEquals(2, backOffice.rows("devices").size)
        assertEquals("token-2", DeviceStore.findFcmToken("device-1"))
        // device-2's fields carried no fcm_token, so the lookup gives null.
        assertEquals(null, DeviceStore.findFcmToken("device-2"))
        assertEquals(true, DeviceStore.isDevicePaused("device-1"))
    }

    @Test
    fun shopStateComesFromTheAgentsConfigAndTheSlugLookup() = runBlocking {
        val shop = JSONObject().put("agent_id", "agent@shop.ke").put("shop_slug", "duka").put("is_active", true).put("connection_mode", "cloud")
        backOffice.rows("agent_mpesa_config").add(shop)
        assertEquals(ShopAnswer.Live(true, "cloud"), ShopConnectionState.fetchConfig(context))

        // shop is the same JSONObject the host holds, so changing it changes what the next fetch
        // reads.
        shop.put("connection_mode", "offline")
        assertEquals(ShopAnswer.Live(false, "offline"), ShopConnectionState.fetchConfig(context))
        // An unknown slug reads as Inactive, not Unavailable.
        assertEquals(ShopAnswer.Inactive, ShopConnectionState.fetchBySlug("no-such-shop", null))
    }

    @Test
    fun aWrongKeyIsRefusedAndReadsAsUnavailable() = runBlocking {
        backOffice.stop()
        // Started with start() rather than startFor(context), so only its URL is written into the
        // app_settings preferences below; requests reach it and are refused under the other key.
        backOffice = BackOffice("other-key").apply { start() }
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("supabase_url", backOffice.url).commit()
        assertEquals(ShopAnswer.Unavailable, ShopConnectionState.fetchConfig(context))
    }
}
