/*
 * Drives the shop screens inside MainActivity under Robolectric and checks that each tab's
 * controls end up in app settings, the Room database, sent SMS or the BackOffice host's rows. The
 * helpers shopTab, settingsTab and page open the shop through the main screen's menu route and
 * then page through ViewPager2 containers until the wanted child fragment has a view. setUp
 * installs a synchronous WorkManager and a signed-in email. tearDown closes and drops the database
 * singleton and deletes its file, so every test starts from an empty database. Results that appear
 * later are awaited with waitFor rather than asserted at once.
 */
package app.chat

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.telephony.SmsManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.autoreply.ShopSettingsStore
import app.obvenix.shop.ObveNixShopFragment
import app.orders.ChatReplyGenerator
import app.orders.SimSms
import app.orders.SmsTemplates
import app.res.ResourceIds
import app.settings.AppSettings
import app.settings.EffectiveSmsShopSettings
import com.google.android.material.textfield.TextInputEditText
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.R
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ui.mainScreen
import com.quabevel.bingwanext.ui.row
import com.quabevel.bingwanext.ui.waitFor
import com.quabevel.bingwanext.data.local.entity.DeliveryMethod
import com.quabevel.bingwanext.data.local.entity.OfferCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.databinding.ActivityShopOrderDetailBinding
import com.quabevel.bingwanext.databinding.FragmentObveNixShopBinding
import com.quabevel.bingwanext.databinding.FragmentShopChatBinding
import com.quabevel.bingwanext.databinding.FragmentShopChatDetailBinding
import com.quabevel.bingwanext.databinding.FragmentShopContainerBinding
import com.quabevel.bingwanext.databinding.FragmentShopOnlineSettingsBinding
import com.quabevel.bingwanext.databinding.FragmentShopSettingsBinding
import com.quabevel.bingwanext.databinding.FragmentShopSettingsContainerBinding
import com.quabevel.bingwanext.databinding.FragmentShopSmsSettingsBinding
import com.quabevel.bingwanext.databinding.FragmentShopTransactionsBinding
import com.quabevel.bingwanext.databinding.ItemShopSmsTemplateBinding
import com.quabevel.bingwanext.ui.ShopContainerFragment
import com.quabevel.bingwanext.ui.shop.ShopOrderDetailActivity
import com.quabevel.bingwanext.ui.shop.ShopOrdersFragment
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.hosts.BackOffice

/** The shop screens in the main screen's container: each opens and saves what it sets. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SimSms::class])
class ShopScreensTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter rather than a stored value: each access calls DatabaseProvider.get again, so once
     * tearDown clears the singleton, the next test gets a fresh database.
     */
    private val db: AppDatabase get() = DatabaseProvider.get(context)
    /**
     * Only the online-shop and fleet tests start a BackOffice, so this stays null elsewhere and
     * tearDown stops it only when it was started.
     */
    private var backOffice: BackOffice? = null
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // WorkManager has to be initialised before any screen enqueues work; SynchronousExecutor
        // runs that work on the calling thread, so it finishes inside the test.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // This email comes back as agent_id in the BackOffice row asserted by the online-shop
        // test, and it matches the row seeded by the fleet test.
        context.getSharedPreferences("quabevel_auth", Context.MODE_PRIVATE).edit().putString("user_email", "agent@shop.ke").commit()
    }

    @After
    fun tearDown() {
        backOffice?.stop()
        // DatabaseProvider keeps its instance in a private field, so it is reached by reflection,
        // closed, set to null and its file "quabevel_next.db" deleted.
        val instance = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(DatabaseProvider) as AppDatabase?)?.close()
        instance.set(DatabaseProvider, null)
        context.deleteDatabase("quabevel_next.db")
    }

    /** The shop as the main screen opens it (its menu's "Shop"), on tab [index], after the start route. */
    private inline fun <reified T : Fragment> shopTab(index: Int): T {
        // Kept in the field because the chat and order tests later look up fragments and started
        // activities on this same activity.
        activity = mainScreen()
        activity.openScreen(MainActivity.SHOP)
        // Idling the main looper lets the fragment transaction from openScreen commit, so
        // findFragmentById finds the shop container.
        shadowOf(Looper.getMainLooper()).idle()
        val shop = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ShopContainerFragment
        return page(shop, FragmentShopContainerBinding.bind(shop.requireView()).viewPager, index)
    }

    private inline fun <reified T : Fragment> page(parent: Fragment, pager: ViewPager2, index: Int): T {
        // Jumps straight to the page (false means no smooth scroll); ViewPager2 then creates that
        // page's fragment in the parent's child fragment manager.
        pager.setCurrentItem(index, false)
        var page: T? = null
        // Polls until a child fragment of type T has a view, since the page fragment is created
        // and laid out after setCurrentItem returns.
        waitFor("tab $index") { page = parent.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }; page != null }
        return page!!
    }

    /** The settings tab at [index] of the shop's settings. */
    private inline fun <reified T : Fragment> settingsTab(index: Int): T =
        shopTab<ShopSettingsContainerFragment>(3).let { page(it, FragmentShopSettingsContainerBinding.bind(it.requireView()).pager, index) }

    private fun offer(name: String) = runBlocking {
        // upsert returns the offer's id, which the tests compare against chat visibility and fleet
        // offer lists. 9900 cents is Ksh 99.
        db.offerDao().upsert(OfferEntity(name = name, ussdTemplate = "*544*1*{{msisdn}}*1#", priceCents = 9900, category = OfferCategory.DATA, deliveryMethod = DeliveryMethod.ADVANCED))
    }

    private fun pressOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theSmsShopTabOpensTheShopOnlyWithAPaymentOptionAndShowsOffersInTheMenu() {
        val offerId = offer("Daily 1GB")
        val b = FragmentShopSettingsBinding.bind(settingsTab<ShopSettingsFragment>(0).requireView())

        // This first switch press has no payment option set yet, so ordering must stay off; only
        // the second press, after buy-goods number and support contact are filled, turns it on.
        b.switchEnabled.performClick()
        assertFalse(AppSettings.isChatOrderingEnabled(context))
        b.switchBuyGoods.performClick()
        b.editBuyGoodsNumber.setText("123456")
        b.editSupportContact.setText("0700 100 200")
        b.switchEnabled.performClick()
        assertTrue(AppSettings.isChatOrderingEnabled(context))
        assertEquals(listOf("buy_goods", "123456", "0700 100 200"),
            listOf(AppSettings.getPaymentOptionType(context), AppSettings.getPaymentOptionNumber(context), AppSettings.getSupportContact(context)))

        waitFor("the offer list") { b.recycler.adapter!!.itemCount == 1 }
        // Clicking an offer row toggles that offer's chat-menu visibility, which is written to the
        // database later, hence the wait.
        b.recycler.row(0).performClick()
        waitFor("the offer in the chat menu") { runBlocking { db.offerDao().getById(offerId)!!.isChatVisible } }
    }

    @Test
    fun theTemplatesTabEditsAndSwitchesOffATemplate() {
        val b = FragmentShopSmsSettingsBinding.bind(settingsTab<ShopSmsSettingsFragment>(1).requireView())
        val header = SmsTemplates.Key.OFFER_MENU_HEADER

        // Picks the row by the key's ordinal, so it relies on the template list showing keys in
        // enum order.
        ItemShopSmsTemplateBinding.bind(b.recycler.row(header.ordinal)).editButton.performClick()
        ShadowDialog.getLatestDialog().findViewById<TextInputEditText>(ResourceIds.msg_edit).setText("Bei zetu leo:")
        pressOk()
        assertEquals("Bei zetu leo:", SmsTemplates.currentMessage(context, header))
        ItemShopSmsTemplateBinding.bind(b.recycler.row(header.ordinal)).enabledSwitch.performClick()
        assertFalse(SmsTemplates.isEnabled(context, header))
    }

    @Test
    fun theOnlineShopTabSavesTheShopAndItsPayoutNumberToTheBackOffice() {
        backOffice = BackOffice("test-key").startFor(context)
        val b = FragmentShopOnlineSettingsBinding.bind(settingsTab<OnlineShopSettingsFragment>(2).requireView())

        // Checked directly instead of clicked, setting the switch on without toggling from an
        // unknown state.
        b.switchOnlineShopEnabled.isChecked = true
        b.editShopName.setText("Mama Mboga Bundles")
        b.editShopSlug.setText("Mama-Mboga")
        b.editPayoutPhone.setText("0712 000 000")
        b.editSupportContact.setText("0700 100 200")
        b.btnSaveOnlineSettings.performClick()

        // The slug "Mama-Mboga" is saved as "mamamboga": lower-cased with the hyphen removed. The
        // cache write marks the save as done.
        waitFor("the saved shop") { context.getSharedPreferences("online_shop_settings_cache", Context.MODE_PRIVATE).getString("shop_slug", "") == "mamamboga" }
        // single() also asserts that saving made exactly one shop row.
        val shop = backOffice!!.rows("agent_mpesa_config").single()
        // The payout phone "0712 000 000" is stored as "254712000000": spaces dropped and the
        // leading 0 replaced by 254.
        assertEquals(listOf("agent@shop.ke", "mamamboga", true, "254712000000"),
            listOf(shop.getString("agent_id"), shop.getString("shop_slug"), shop.getBoolean("is_active"), shop.getString("payout_phone")))
    }

    @Test
    fun theFleetShopSettingsAreUploadedAndAServerRunsTheSmsShopOnThem() {
        backOffice = BackOffice("test-key").startFor(context)
        // The seeded row is kept as a reference because the BackOffice updates this same
        // JSONObject; after upload its shop_settings_version is read back from it.
        val row = JSONObject().put("agent_id", "agent@shop.ke").also { backOffice!!.rows("agent_mpesa_config").add(it) }
        val offerId = offer("Daily 1GB")
        val fragment = shopTab<ObveNixShopFragment>(2)
        val b = FragmentObveNixShopBinding.bind(fragment.requireView())
        waitFor("the offers") { b.recyclerView.adapter?.itemCount == 1 }

        // The expected fleet values below tie these inputs together: editText1's 555111 becomes
        // the label "Buy goods till: 555111" and the dialog's "Bei" the keyword "bei".
        b.switch3.performClick()
        b.switch1.performClick()
        b.editText1.setText("555111")
        b.editText3.setText("0700 100 200")
        b.imageView.performClick()
        // The dialog's field is found by walking the decor view for the first EditText.
        ShadowDialog.getLatestDialog().window!!.decorView.let { decor -> findEditText(decor) }!!.setText("Bei")
        pressOk()
        b.recyclerView.row(0).performClick()
        b.fab.performClick()

        // The toast reports version 1 of the uploaded settings, which the row's
        // shop_settings_version must match.
        waitFor("the upload") { ShadowToast.getTextOfLatestToast() == "Saved (v1). Workers will pick this up on next sync." }
        assertEquals(1L, row.getLong("shop_settings_version"))
        // The role is switched to SERVER only after the upload, so the following load runs as a
        // server phone and is expected to report fleet-managed settings.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").commit()
        val fleet = EffectiveSmsShopSettings.load(context)
        assertEquals(listOf(true, true, "bei", "Buy goods till: 555111", listOf(offerId)),
            listOf(fleet.isFleetManaged, fleet.enabled, fleet.menuKeyword, fleet.getPaymentOptionLabel(), fleet.visibleOfferIds))
        // The cached fleet settings must list the same single offer that was made visible in the
        // menu.
        assertEquals(listOf(offerId), ShopSettingsStore.loadCachedSettings(context)!!.settings.activeOffers)
    }

    /**
     * Depth-first: returns the view itself if it is an EditText, else the first match among a
     * ViewGroup's children in order, else null.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aConversationOpensItsThreadAndTheSellersReplyGoesOutBySms() {
        // Chat ordering must be on for the generated reply to open a conversation and an order.
        AppSettings.setChatOrderingEnabled(context, true)
        offer("Daily 1GB")
        // Sender "0711000222" sends "0722000111 99"; this yields the one conversation the list
        // shows.
        runBlocking { ChatReplyGenerator(context).generateReply("0711000222", "0722000111 99", null) }
        val list = FragmentShopChatBinding.bind(shopTab<ShopChatFragment>(0).requireView())
        // The chat list lists conversations; one sender gives one row.
        waitFor("the conversation") { list.messageList.adapter!!.itemCount == 1 }

        list.messageList.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Opening a thread replaces the main container's fragment, so the detail is found on the
        // activity, not inside the shop pager.
        val thread = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ShopChatDetailFragment
        val b = FragmentShopChatDetailBinding.bind(thread.requireView())
        // Two messages: the incoming text and the generated reply. The seller's reply below makes
        // the count 3.
        waitFor("the messages") { b.itemList.adapter!!.itemCount == 2 }
        b.searchInput.setText("Asante, tumepokea.")
        b.addFab.performClick()

        // SmsManager here is backed by the SimSms shadow from the class's @Config, which records
        // the last sent message.
        waitFor("the reply SMS") { shadowOf(SmsManager.getDefault()).lastSentTextMessageParams?.text == "Asante, tumepokea." }
        // The conversation's number "0711000222" is normalised to "254711000222" for both the
        // destination and the stored messages.
        assertEquals("254711000222", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
        assertEquals(3, runBlocking { db.chatMessageDao().getMessageCount("254711000222") })
    }

    @Test
    fun anOrderOfTheOrdersTabOpensItsDetail() {
        AppSettings.setChatOrderingEnabled(context, true)
        offer("Daily 1GB")
        runBlocking { ChatReplyGenerator(context).generateReply("0711000222", "0722000111 99", null) }
        val orders = FragmentShopTransactionsBinding.bind(shopTab<ShopOrdersFragment>(1).requireView())
        waitFor("the order") { orders.recyclerView.adapter!!.itemCount == 1 }

        orders.recyclerView.row(0).performClick()
        // Row clicks start ShopOrderDetailActivity by intent; Robolectric builds it from the
        // intent that MainActivity started.
        val detail = Robolectric.buildActivity(ShopOrderDetailActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The detail layout is the first child of the content frame, so the binding is bound
        // there.
        val b = ActivityShopOrderDetailBinding.bind((detail.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0))
        // In this layout the view named priceText shows the offer name and codeText the order's
        // state, unpaid here.
        waitFor("the order") { b.priceText.text.toString() == "Daily 1GB" }
        assertEquals("AWAITING PAYMENT", b.codeText.text.toString())
    }
}
