package com.quabevel.bingwanext

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.dashboard.HomeDashboardFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.quabevel.bingwanext.databinding.ActivityMainBinding
import com.quabevel.bingwanext.ui.ShopContainerFragment
import com.quabevel.bingwanext.ui.auth.SplashActivity
import com.quabevel.bingwanext.ussd.AccessibilityController
import kotlinx.coroutines.launch

/**
 * The main screen: the home dashboard in the fragment container, and the way to every other screen
 * (the home's menu, buttons and cards). Opened at the end of the route, it sends a user who hasn't
 * finished the route back into it; it opens a tapped notification and asks for what a sale needs
 * (SMS, phone, contacts and notification permissions, the USSD accessibility service).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { askForAccessibility() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.rootView)
        lifecycleScope.launch {
            if (SplashActivity.nextScreen(this@MainActivity, atStart = false) != MainActivity::class.java) {
                SplashActivity.proceed(this@MainActivity)
                return@launch
            }
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, HomeDashboardFragment()).commit()
                openNotification(intent)
            }
            val missing = SALE_PERMISSIONS.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            if (missing.isNotEmpty()) permissionRequest.launch(missing.toTypedArray()) else askForAccessibility()
            com.quabevel.bingwanext.sms.SmsProcessingService.start(this@MainActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openNotification(intent)
    }

    /** A notification tap's extras (MyFirebaseMessagingService), opened as the inbox opens them. */
    private fun openNotification(intent: Intent) {
        val type = intent.getStringExtra("notification_type")
        val url = intent.getStringExtra("notification_url")
        if (type != null || url != null) openNotification(type, url, intent.getStringExtra("version"), intent.getStringExtra("changelog"), intent.getStringExtra("promotion_id"))
    }

    /** An update opens the update screen, a promotion its redemption, anything else with a link the link. */
    fun openNotification(type: String?, url: String?, version: String?, changeLog: String?, promotionId: String?) {
        try {
            when {
                type == "app_update" -> startActivity(Intent().setClassName(this, UPDATE)
                    .putExtra("version", version).putExtra("changelog", changeLog).putExtra("url", url))
                type == "promotion" && !promotionId.isNullOrBlank() -> startActivity(Intent().setClassName(this, PROMOTION).putExtra("promotion_id", promotionId))
                !url.isNullOrBlank() -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        } catch (_: Exception) {
            Toast.makeText(this, "Could not open the notification", Toast.LENGTH_SHORT).show()
        }
    }

    /** The sale dials USSD through the accessibility service: without it, offer its settings page. */
    private fun askForAccessibility() {
        if (AccessibilityController.isServiceEnabled(this)) return
        MaterialAlertDialogBuilder(this)
            .setTitle("Turn on USSD automation")
            .setMessage("Sales are bought by USSD through the app's accessibility service. Turn it on in the accessibility settings.")
            .setPositiveButton("Open settings") { _, _ -> startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            .setNegativeButton("Later", null)
            .show()
    }

    /** The menu of every screen the main screen opens. */
    fun showScreens(anchor: View) {
        val menu = PopupMenu(this, anchor)
        SCREENS.forEachIndexed { i, (title, _) -> menu.menu.add(0, i, i, title) }
        menu.setOnMenuItemClickListener { openScreen(SCREENS[it.itemId].second); true }
        menu.show()
    }

    /** Opens the screen of class [className] with [extras]; the shop stands in this screen's container. */
    fun openScreen(className: String, vararg extras: Pair<String, Long>) {
        if (className == SHOP) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, ShopContainerFragment()).addToBackStack("shop").commit()
            return
        }
        startActivity(Intent().setClassName(this, className).apply { extras.forEach { putExtra(it.first, it.second) } })
    }

    companion object {
        const val QUICK_SELL = "com.quabevel.bingwanext.ui.QuickSellActivity"
        const val TRANSACTION_DETAIL = "com.quabevel.bingwanext.ui.TransactionDetailEnhancedActivity"
        const val SUBSCRIPTION = "app.dashboard.SubscriptionActivity"
        const val SETTINGS = "com.quabevel.bingwanext.ui.SettingsActivity"
        const val NOTIFICATIONS = "com.quabevel.bingwanext.ui.NotificationsActivity"
        const val SHOP = "com.quabevel.bingwanext.ui.ShopContainerFragment"
        private const val UPDATE = "com.quabevel.bingwanext.notification.UpdateActivity"
        private const val PROMOTION = "com.quabevel.bingwanext.notification.PromotionRedemptionActivity"

        /** Title and class of each screen in the menu. */
        val SCREENS = listOf(
            "Quick sell" to QUICK_SELL,
            "Offers" to "com.quabevel.bingwanext.ui.OffersActivity",
            "Transactions" to "com.quabevel.bingwanext.ui.TransactionListEnhancedActivity",
            "Retry queue" to "com.quabevel.bingwanext.ui.RetryQueueActivity",
            "Scheduled sales" to "com.quabevel.bingwanext.ui.ScheduledTransactionsActivity",
            "Server jobs" to "com.quabevel.bingwanext.ui.ServerTransactionsActivity",
            "Reports" to "com.quabevel.bingwanext.ui.ReportsActivity",
            "Offer statistics" to "com.quabevel.bingwanext.ui.OfferStatisticsActivity",
            "Customers" to "com.quabevel.bingwanext.ui.CustomerManagementActivity",
            "Shop" to SHOP,
            "Subscription" to SUBSCRIPTION,
            "Payments" to "app.dashboard.CloudSubscriptionsActivity",
            "Notifications" to NOTIFICATIONS,
            "Auto-pilot" to "com.quabevel.bingwanext.ui.AutoPilotActivity",
            "Settings" to SETTINGS,
            "Logs" to "com.quabevel.bingwanext.ui.LogViewerActivity"
        )

        private val SALE_PERMISSIONS = listOf(
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS
        ) + if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
    }
}
