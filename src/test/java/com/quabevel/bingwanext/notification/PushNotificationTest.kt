/*
 * Sends data-only FCM messages straight into MyFirebaseMessagingService and checks each
 * consequence. These are the system notification and its tap intent, the entry in
 * InAppNotificationStore, and what NotificationsActivity opens when that entry is tapped. The
 * promotion test continues into PromotionRedemptionActivity against a BackOffice host, redeeming
 * the promotion and checking the screen's final state. The second test shows that the app_mode
 * preference decides whether payout pushes are shown or dropped.
 */
package com.quabevel.bingwanext.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.res.ResourceIds
import com.google.firebase.messaging.RemoteMessage
import com.quabevel.bingwanext.MainActivity
import com.quabevel.bingwanext.databinding.ActivityPromotionRedemptionBinding
import com.quabevel.bingwanext.ui.NotificationsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.hosts.BackOffice

/** Data pushes through MyFirebaseMessagingService: the notification, the in-app inbox and the tap. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so every read sees the notifications posted up to that point.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Each push creates the service anew and delivers a message that carries only a data map.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(MyFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("fcm@gcm.googleapis.com").setData(mapOf(*data)).build())

    @Test
    fun aPromotionPushIsShownKeptInTheInboxAndItsTapOpensTheRedemption() {
        push("type" to "promotion", "title" to "Weekend bonus", "body" to "50 free USSD tokens", "promotionId" to "promo-7")

        val shown = notifications.single()
        assertEquals(MyFirebaseMessagingService.CHANNEL_PROMOTIONS, shown.channelId)
        // The promotion's title is shown with a prefix added to the pushed title.
        assertEquals("🎉 Weekend bonus", shown.extras.getString(Notification.EXTRA_TITLE))
        // The PendingIntent's saved intent is what a tap would start: MainActivity, carrying the
        // promotion id.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("promo-7", tap.getStringExtra("promotion_id"))

        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = inbox.findViewById<RecyclerView>(ResourceIds.recyclerNotifications)
        // Measuring and laying out the list makes the RecyclerView create view holders, and idling
        // runs any pending main-thread work, so position 0 exists to click.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(inbox).nextStartedActivity
        assertEquals(PromotionRedemptionActivity::class.java.name, opened.component?.className)
        assertEquals("promo-7", opened.getStringExtra("promotion_id"))
        assertEquals("50 free USSD tokens", opened.getStringExtra("message"))

        // The screen's redeem button redeems; once redeemed, only its close button is offered.
        val backOffice = BackOffice("test-key").startFor(context)
        try {
            // The back office publishes promo-7 as a tokens promotion worth 50, which the
            // redemption screen looks up.
            backOffice.rows("promotions").add(JSONObject().put("id", "promo-7").put("name", "Weekend bonus").put("type", "tokens").put("value", 50))
            val redemption = Robolectric.buildActivity(PromotionRedemptionActivity::class.java, opened).setup().get()
            val screen = ActivityPromotionRedemptionBinding.bind(redemption.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
            val shown = listOf(screen.redeemButton, screen.cancelButton).filter { it.isShown }
            assertEquals(listOf("Redeem Now"), shown.map { it.text.toString() })
            shown.single().performClick()
            // Redemption finishes asynchronously; the loop pumps the main looper for up to ten
            // seconds until actionsLayout becomes visible.
            val until = System.currentTimeMillis() + 10_000
            while (!screen.actionsLayout.isShown && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            // Exactly one redemption row, for promo-7, reaches the back office.
            assertEquals("promo-7", backOffice.rows("promotion_redemptions").single().getString("promotion_id"))
            // After redeeming, the status text and redeemButton are visible and cancelButton is
            // hidden.
            assertEquals(listOf(true, false, true), listOf(screen.statusText.isShown, screen.cancelButton.isShown, screen.redeemButton.isShown))
            // The description is built from the promotion's value of 50 and its tokens type.
            assertEquals("You received 50 USSD Tokens!", screen.descriptionText.text.toString())
        } finally {
            // Stopped in finally so the host does not outlive a failed assertion.
            backOffice.stop()
        }
    }

    @Test
    fun aWorkerPhoneDropsShopPayoutPushesThatOtherModesShow() {
        val payoutFailed = arrayOf("type" to "ONLINE_ORDER_SETTLEMENT_FAILED", "amount" to "500")
        // commit writes synchronously, so the service reads WORKER on the very next push.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "WORKER").commit()
        push(*payoutFailed)
        push("type" to "ONLINE_ORDER_SETTLED", "title" to "Settled")
        // In WORKER mode, both the settlement-failed push and the settled push leave no
        // notification and no inbox entry.
        assertTrue(notifications.isEmpty())
        assertTrue(InAppNotificationStore.getNotifications(context).isEmpty())

        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("app_mode", "SERVER").commit()
        push(*payoutFailed)
        // The same push in SERVER mode gets a fixed title and is stored under its type.
        assertEquals("Online order payout failed", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ONLINE_ORDER_SETTLEMENT_FAILED", InAppNotificationStore.getNotifications(context).single().type)
    }
}
