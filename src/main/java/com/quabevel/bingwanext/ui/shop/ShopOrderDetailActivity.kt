/*
 * Shows one stored shop order, found by the id passed in the intent, and lets the user copy phone
 * numbers or the receipt, share a text summary, or delete the order. onCreate checks the id, then
 * loadOrder reads the entity on the IO dispatcher. Back on the main thread it stores the entity in
 * the order field and calls showOrder, whose bind methods each fill one part of the layout. The
 * share and delete listeners are attached as soon as loadOrder starts, before the read ends, so
 * both do nothing while order is still null.
 */
package com.quabevel.bingwanext.ui.shop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.chat.ContactNameResolver
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ChatOrderEntity
import com.quabevel.bingwanext.databinding.ActivityShopOrderDetailBinding
import androidx.core.view.WindowCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.res.AppColors
import app.res.AppDrawables
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ShopOrderDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityShopOrderDetailBinding

    /**
     * Stays null until loadOrder's read succeeds; shareOrder and confirmDelete return early while
     * it is null.
     */
    private var order: ChatOrderEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        binding = ActivityShopOrderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Order Details"

        // The default of -1 is returned when the extra is absent, so a launch without the id
        // closes the screen before any database read.
        val orderId = intent.getLongExtra("shop_order_id", -1)
        if (orderId == -1L) {
            Toast.makeText(this, "Order not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        loadOrder(orderId)
        setClickListeners()
    }

    private fun loadOrder(id: Long) {
        lifecycleScope.launch {
            // Only the DAO lookup runs on the IO dispatcher; the rest of the coroutine resumes on
            // the main thread, and lifecycleScope cancels it if the activity is destroyed first.
            val entity = withContext(Dispatchers.IO) {
                DatabaseProvider.get(this@ShopOrderDetailActivity)
                    .chatOrderDao().getById(id)
            }
            // A null result means no row has this id, for example after the order was deleted
            // elsewhere.
            if (entity == null) {
                Toast.makeText(this@ShopOrderDetailActivity, "Order not found", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            order = entity
            showOrder(entity)
        }
    }

    private fun showOrder(order: ChatOrderEntity) {
        bindStatus(order)
        bindPhones(order)
        bindReceipt(order)
        bindDates(order)
        bindError(order)
        bindIds(order)
    }

    private fun bindStatus(order: ChatOrderEntity) {
        // Every underscore becomes a space, so AWAITING_PAYMENT shows as "AWAITING PAYMENT".
        val label = order.status.replace("_", " ")
        binding.codeText.text = label
        binding.orderIdText.text = formatAmount(order.amountCents)
        binding.priceText.text = order.offerName

        // indicator background, status text color, status card color
        val (bg, fg, cardColor) = when (order.status) {
            "FULFILLED" -> Triple(AppDrawables.bgStatusSuccess, AppColors.statusSuccessText, AppColors.statusSuccessBackground)
            "FAILED", "CANCELLED", "EXPIRED" -> Triple(AppDrawables.bgStatusError, AppColors.statusErrorText, AppColors.statusErrorBackground)
            else -> Triple(AppDrawables.bgStatusPending, AppColors.statusPendingText, AppColors.statusPendingBackground)
        }
        // Any status other than FULFILLED and the three error statuses, including AWAITING_PAYMENT
        // or an unknown value, falls to the pending style chosen above.
        binding.dividerView.setBackgroundResource(bg)
        binding.summaryCard.setCardBackgroundColor(ContextCompat.getColor(this, cardColor))
        binding.codeText.setTextColor(ContextCompat.getColor(this, fg))
    }

    private fun bindPhones(order: ChatOrderEntity) {
        // The text views show resolved contact names, but the click listeners below copy the raw
        // numbers from the entity.
        binding.totalText.text = ContactNameResolver.resolveContactName(this, order.customerMsisdn)
        binding.trackingText.text = ContactNameResolver.resolveContactName(this, order.recipientMsisdn)
        binding.statusIcon.setOnClickListener {
            copyToClipboard(order.customerMsisdn, "Customer phone")
        }
        binding.backIcon.setOnClickListener {
            copyToClipboard(order.recipientMsisdn, "Recipient phone")
        }
    }

    private fun bindReceipt(order: ChatOrderEntity) {
        // A receipt that is null, empty or only whitespace counts as missing. The paid-at row is
        // decided separately, so an order with paidAt but no receipt shows both the paid time and
        // the no-payment text.
        val hasReceipt = !order.mpesaReceipt.isNullOrBlank()
        binding.layoutReceiptRow.visibility = if (hasReceipt) View.VISIBLE else View.GONE
        binding.layoutPaidAt.visibility = if (order.paidAt != null) View.VISIBLE else View.GONE
        binding.textNoPayment.visibility = if (hasReceipt) View.GONE else View.VISIBLE

        if (hasReceipt) {
            binding.noteText.text = order.mpesaReceipt
            binding.shareIcon.setOnClickListener {
                // The listener is set only when the receipt is non-blank, so the empty fallback
                // only satisfies the nullable type.
                copyToClipboard(order.mpesaReceipt ?: "", "Receipt")
            }
        }
        order.paidAt?.let {
            binding.deliveryText.text = formatDate(it)
        }
    }

    private fun bindDates(order: ChatOrderEntity) {
        binding.dateText.text = formatDate(order.createdAt)
        // The expiry time is always formatted, but its row is shown only while the order awaits
        // payment.
        binding.customerText.text = formatDate(order.expiresAt)

        if (order.status == "AWAITING_PAYMENT") {
            binding.layoutExpiresAt.visibility = View.VISIBLE
        } else {
            binding.layoutExpiresAt.visibility = View.GONE
        }

        // This method only ever makes the fulfilled row visible; when fulfilledAt is null the row
        // keeps whatever visibility it already had.
        order.fulfilledAt?.let {
            binding.layoutFulfilledAt.visibility = View.VISIBLE
            binding.phoneText.text = formatDate(it)
        }
    }

    private fun bindError(order: ChatOrderEntity) {
        val error = order.errorMessage
        val isError = !error.isNullOrBlank() || order.status in listOf("FAILED", "CANCELLED", "EXPIRED")

        // A non-blank stored error message wins for any status. Otherwise only the three terminal
        // statuses get fixed text; for example, EXPIRED with no message shows the expiry sentence,
        // and every other status hides the card.
        if (isError && !error.isNullOrBlank()) {
            binding.cardError.visibility = View.VISIBLE
            binding.statusText.text = error
        } else if (order.status == "CANCELLED") {
            binding.cardError.visibility = View.VISIBLE
            binding.statusText.text = "Order was cancelled"
        } else if (order.status == "EXPIRED") {
            binding.cardError.visibility = View.VISIBLE
            binding.statusText.text = "Order expired — payment was not received in time"
        } else if (order.status == "FAILED") {
            binding.cardError.visibility = View.VISIBLE
            binding.statusText.text = "Order failed"
        } else {
            binding.cardError.visibility = View.GONE
        }
    }

    private fun bindIds(order: ChatOrderEntity) {
        binding.discountText.text = order.id.toString()
        binding.quantityText.text = order.offerId.toString()
        binding.timeText.text = order.sessionId.toString()

        val jobId = order.jobId
        // As with the fulfilled row, a blank or null job id leaves the row untouched instead of
        // hiding it.
        if (!jobId.isNullOrBlank()) {
            binding.layoutJobId.visibility = View.VISIBLE
            binding.addressText.text = jobId
        }
    }

    private fun setClickListeners() {
        binding.confirmButton.setOnClickListener {
            shareOrder()
        }
        binding.cancelButton.setOnClickListener {
            confirmDelete()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Routing the Up arrow through the back dispatcher runs any registered back callbacks,
            // just as the system back button would.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun shareOrder() {
        // Reads the field once, so the summary is built from a single non-null snapshot.
        val o = order ?: return
        val text = buildString {
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine("SHOP ORDER DETAILS")
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine()
            appendLine("Offer: ${o.offerName}")
            appendLine("Amount: ${formatAmount(o.amountCents)}")
            appendLine("Status: ${o.status.replace("_", " ")}")
            appendLine()
            appendLine("Customer: ${o.customerMsisdn}")
            appendLine("Recipient: ${o.recipientMsisdn}")
            appendLine()
            // Optional lines are added only when present, so a plain pending order's summary has
            // no Receipt, Fulfilled or Error lines.
            if (!o.mpesaReceipt.isNullOrBlank()) {
                appendLine("Receipt: ${o.mpesaReceipt}")
            }
            appendLine("Created: ${formatDate(o.createdAt)}")
            o.fulfilledAt?.let { appendLine("Fulfilled: ${formatDate(it)}") }
            if (!o.errorMessage.isNullOrBlank()) {
                appendLine("Error: ${o.errorMessage}")
            }
            appendLine()
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine("Shared from MyQuabevel")
        }
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Wrapping the intent in a chooser shows the app picker every time rather than reusing a
        // default handler.
        startActivity(Intent.createChooser(shareIntent, "Share Order"))
    }

    private fun copyToClipboard(text: String, label: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
    }

    private fun confirmDelete() {
        // Returns before showing the dialog when the order has not loaded, so nothing can be
        // deleted by an unknown id.
        val o = order ?: return
        AlertDialog.Builder(this)
            .setTitle("Delete Order?")
            .setMessage("Are you sure you want to delete this order? This cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                lifecycleScope.launch {
                    // The DAO takes a list of ids, so this single order is passed as a one-element
                    // list; the toast and finish run on the main thread only after the delete
                    // returns.
                    withContext(Dispatchers.IO) {
                        DatabaseProvider.get(this@ShopOrderDetailActivity)
                            .chatOrderDao().deleteByIds(listOf(o.id))
                    }
                    Toast.makeText(this@ShopOrderDetailActivity, "Order deleted", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Divides cents by 100.0 and formats with grouping and no decimals, with rounding half up:
     * 150050 cents becomes 1500.5, shown as "KES 1,501" in an English locale. The grouping
     * separator follows the device locale.
     */
    private fun formatAmount(cents: Long): String =
        "KES ${String.format(Locale.getDefault(), "%,.0f", cents / 100.0)}"

    /**
     * Treats the timestamp as epoch milliseconds and formats it in the device's default time zone
     * with a 12-hour clock plus AM/PM marker; a new formatter is built for each call.
     */
    private fun formatDate(timestamp: Long): String =
        SimpleDateFormat("EEE, dd MMM yyyy · hh:mm a", Locale.getDefault()).format(Date(timestamp))

    companion object
}
