package app.dashboard

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import com.quabevel.bingwanext.databinding.ActivityCloudSubscriptionsBinding
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Subscription payments: the held subscription and promotions, the plans to buy, and the payment
 * history (tap a payment to retry or cancel it; export it as CSV).
 */
class CloudSubscriptionsActivity : AppCompatActivity() {

    private val viewModel: SubscriptionViewModel2 by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityCloudSubscriptionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = "Payments"
        val dateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
        viewModel.subscriptions.observe(this) { sub ->
            binding.textView1.text = sub?.let {
                "${it.planType} until ${dateFormat.format(Date(it.endDate))}" + if (it.totalTasks > 0) " · ${it.remainingTasks} tasks left" else ""
            } ?: "No active subscription"
        }
        viewModel.promotions.observe(this) { promos -> binding.textView2.text = promos.joinToString("\n") { "${it.name}: ${it.remainingValue} left" } }
        val cards = listOf(binding.cardView1, binding.cardView2, binding.cardView3, binding.cardView4, binding.cardView5, binding.cardView6)
        viewModel.plans.observe(this) { plans ->
            showPlans(cards, plans) { plan -> choosePayment { method, phone -> viewModel.purchasePlan(plan.slug, plan.minAmount ?: plan.priceKes, method, phone) } }
        }
        viewModel.submitting.observe(this) { submitting -> cards.forEach { it.isEnabled = !submitting } }
        viewModel.loading.observe(this) { loading ->
            binding.progressBar.isVisible = loading
            if (!loading) viewModel.finishSubmitting()
        }
        viewModel.message.observe(this) { binding.textView3.text = it }
        val history = PaymentHistoryAdapter { tx ->
            AlertDialog.Builder(this).setTitle(tx.offerName).setMessage(tx.errorMessage ?: tx.status)
                .setPositiveButton("Retry") { _, _ -> viewModel.loadTransaction(tx.id) }
                .setNegativeButton("Cancel payment") { _, _ -> viewModel.cancelTransaction(tx.id) }
                .show()
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = history
        viewModel.transactions.observe(this) { history.submitList(it) }
        binding.textView4.text = "Export payment history"
        binding.textView4.setOnClickListener {
            lifecycleScope.launch {
                TransactionCsvExporter.shareTransactionHistory(this@CloudSubscriptionsActivity)
                    ?: Toast.makeText(this@CloudSubscriptionsActivity, "No payments to export", Toast.LENGTH_SHORT).show()
            }
        }
        binding.textView5.text = "Cancel subscription"
        binding.textView5.setOnClickListener { viewModel.cancelSubscription() }
    }

    /** One line per subscription payment: plan, amount and status. */
    private class PaymentHistoryAdapter(private val onClick: (TransactionWithOffer) -> Unit) :
        ListAdapter<TransactionWithOffer, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<TransactionWithOffer>() {
            override fun areItemsTheSame(oldItem: TransactionWithOffer, newItem: TransactionWithOffer) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: TransactionWithOffer, newItem: TransactionWithOffer) = oldItem == newItem
        }) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(0, 16, 0, 16) }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tx = getItem(position)
            (holder.itemView as TextView).text = "${tx.offerName} · KES ${(tx.amountCents ?: 0L) / 100} · ${tx.status}"
            holder.itemView.setOnClickListener { onClick(tx) }
        }
    }
}

/** One plan per card (name, price, description); a tap buys it. Cards without a plan are hidden. */
internal fun Activity.showPlans(cards: List<MaterialCardView>, plans: List<SubscriptionPlanEntity>, buy: (SubscriptionPlanEntity) -> Unit) {
    cards.forEachIndexed { i, card ->
        val plan = plans.getOrNull(i)
        card.isVisible = plan != null
        if (plan == null) return@forEachIndexed
        val label = card.getChildAt(0) as? TextView ?: TextView(this).also { it.setPadding(32, 24, 32, 24); card.addView(it) }
        label.text = "${plan.name} · KES ${plan.minAmount ?: plan.priceKes}\n${plan.description.orEmpty()}"
        card.setOnClickListener { buy(plan) }
    }
}

/** Pay by M-PESA STK push to the number typed in, or by Sambaza airtime (no number needed). */
internal fun Activity.choosePayment(pay: (method: String, phone: String) -> Unit) {
    val phone = EditText(this).apply { inputType = InputType.TYPE_CLASS_PHONE; hint = "M-PESA number 07XXXXXXXX" }
    AlertDialog.Builder(this).setTitle("Pay with").setView(phone)
        .setPositiveButton("M-PESA") { _, _ -> pay("MPESA", phone.text.toString()) }
        .setNeutralButton("Sambaza") { _, _ -> pay("SAMBAZA", "") }
        .show()
}
