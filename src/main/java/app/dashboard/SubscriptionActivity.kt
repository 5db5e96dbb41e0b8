/*
 * Builds the subscription screen: a list of this phone and its workers, eight plan cards, a redeem
 * button and a button that opens the payments screen. SubscriptionViewModel supplies devices,
 * plans, the header name, loading state and messages through LiveData, and the activity only
 * renders them. A chosen plan goes through choosePayment and is then bought for this phone or sent
 * to the selected worker. The adapter's selectedDeviceId is the only state that links the list to
 * a purchase.
 */
package app.dashboard

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.redeem.DeepLinkCodeParser
import app.redeem.RedeemCodeBottomSheet
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import com.quabevel.bingwanext.databinding.ActivitySubscriptionBinding

/**
 * The subscription screen: this phone and its workers, the plans to buy (for this phone, or for the
 * selected worker), and promo codes. A redeem link (promoapp://promo?code=…,
 * https://promoapp.example/redeem?code=…) opens it with the redeem sheet filled in.
 */
class SubscriptionActivity : AppCompatActivity() {

    private val viewModel: SubscriptionViewModel by viewModels()
    /**
     * Tapping a row stores its deviceId as the selection that buy reads later. The lambda refers
     * to fleetAdapter itself, which works because it runs only on a click, after construction.
     */
    private val fleetAdapter: FleetSubscriptionAdapter = FleetSubscriptionAdapter { fleetAdapter.selectedDeviceId = it.deviceId }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySubscriptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = "Subscription"
        binding.primaryButton.text = "Redeem code"
        binding.primaryButton.setOnClickListener { RedeemCodeBottomSheet.newInstance(null).show(supportFragmentManager, "redeem") }
        binding.secondaryButton.text = "Payments"
        binding.secondaryButton.setOnClickListener { startActivity(Intent(this, CloudSubscriptionsActivity::class.java)) }
        binding.tertiaryButton.isVisible = false
        binding.quaternaryButton.isVisible = false
        binding.subscriptionList.layoutManager = LinearLayoutManager(this)
        binding.subscriptionList.adapter = fleetAdapter
        viewModel.deviceList.observe(this) { fleetAdapter.submitList(it) }
        viewModel.tillName.observe(this) { binding.headerLabel.text = "Payment: $it" }
        viewModel.loading.observe(this) { binding.loadingProgress.isVisible = it }
        viewModel.message.observe(this) { binding.footerLabel.text = it }
        // These eight cards go to showPlans each time the plan list changes, with buy as the
        // action for a chosen plan.
        val cards = listOf(binding.planCard1, binding.planCard2, binding.planCard3, binding.planCard4,
            binding.planCard5, binding.planCard6, binding.planCard7, binding.planCard8)
        viewModel.plans.observe(this) { plans -> showPlans(cards, plans, ::buy) }
        // The sheet is shown only on a fresh start. After recreation the fragment manager restores
        // a sheet that was already shown, so showing it again would open it twice.
        if (savedInstanceState == null) {
            // A link without a readable code yields null, and no sheet opens.
            DeepLinkCodeParser.parseUri(intent.data)?.let { RedeemCodeBottomSheet.newInstance(it).show(supportFragmentManager, "redeem") }
        }
    }

    /** Buys [plan] for the selected worker through the cloud, or for this phone. */
    private fun buy(plan: SubscriptionPlanEntity) = choosePayment { method, phone ->
        val workerId = fleetAdapter.selectedDeviceId?.takeIf { it != "server" }
        // Selecting "server" counts as this phone: takeIf turns it into null. The amount is
        // minAmount when set, otherwise priceKes. The phone from choosePayment is used only for a
        // purchase on this phone.
        if (workerId != null) viewModel.sendPurchaseToWorker(workerId, plan.slug, plan.minAmount ?: plan.priceKes, method)
        else viewModel.purchasePlan(plan.slug, plan.minAmount ?: plan.priceKes, method, phone)
    }
}
