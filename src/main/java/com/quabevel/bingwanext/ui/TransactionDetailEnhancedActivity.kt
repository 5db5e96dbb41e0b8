/*
 * Shows one stored payment message in detail, loaded by the id in the launching intent, and offers
 * actions on it. onCreate reads the id, wires the section toggles, registers observers on the view
 * model and then asks it to load. Each emission of the message or its offer re-runs
 * bindTransaction, which hands off to per-section binders that set text, visibility, colors and
 * button behavior from the message's status string. Retry, cancel, mark-successful, delete and
 * block/unblock go through confirmation dialogs to view model calls, and results come back through
 * LiveData as toasts. One CountDownTimer held in a field shows the time to the next retry; it is
 * replaced or cancelled on each bind and on destroy.
 */
package com.quabevel.bingwanext.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.databinding.ActivityTransactionDetailEnhancedBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import app.res.AppColors
import app.res.AppDrawables
import app.res.LayoutIds
import com.quabevel.bingwanext.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TransactionDetailEnhancedActivity : AppCompatActivity() {

    /**
     * Collapsible sections
     */
    private var isMpesaExpanded = false
    /**
     * These flags, with isMpesaExpanded above, each track one collapsible section. They start
     * false and are flipped only by the header taps in setupToggles, never by bindTransaction, so
     * a rebind keeps whatever the user opened.
     */
    private var isUssdExpanded = false
    private var isTimelineExpanded = false
    private var isTechnicalExpanded = false

    /**
     * Retry countdown
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Shows a once-per-second countdown to nextRetryAt, an epoch-millisecond time compared with
     * System.currentTimeMillis. Any running timer is cancelled first, so repeated binds never
     * leave two timers writing the same label. If the time has already passed, the label is hidden
     * and no timer starts. Example: nextRetryAt 95,000 ms ahead gives "Next retry in 1m 35s" on
     * the first tick, and the label hides when the timer finishes.
     */
    private fun startRetryCountdown(nextRetryAt: Long) {
        // Stop existing timer
        countDownTimer?.cancel()

        val now = System.currentTimeMillis()
        val remainingMs = nextRetryAt - now

        if (remainingMs <= 0) {
            binding.textRetryCountdown.visibility = View.GONE
            return
        }

        binding.textRetryCountdown.visibility = View.VISIBLE

        countDownTimer = object : CountDownTimer(remainingMs, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59,999 ms left reads as "Next retry in 59s".
                // Minutes and seconds are then split from that whole-second count.
                val seconds = (millisUntilFinished / 1000).toInt()
                val minutes = seconds / 60
                val remainingSeconds = seconds % 60

                binding.textRetryCountdown.text = if (minutes > 0) {
                    "Next retry in ${minutes}m ${remainingSeconds}s"
                } else {
                    "Next retry in ${remainingSeconds}s"
                }
            }

            override fun onFinish() {
                binding.textRetryCountdown.visibility = View.GONE
            }
        }.start()
    }

    /**
     * Cancelling here stops ticks and onFinish, which write to binding views, from running after
     * the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Assigned in onCreate before any listener, observer or timer can use it.
     */
    private lateinit var binding: ActivityTransactionDetailEnhancedBinding

    /**
     * Activity-scoped view model from viewModels(). It outlives configuration changes, so a
     * recreated screen observes the same LiveData objects.
     */
    private val viewModel: TransactionDetailViewModel by viewModels()

    /**
     * -1 means "no id". onCreate finishes the screen when the extra is missing or equals -1, so
     * the cancel and delete calls that pass this field only run with some other value.
     */
    private var transactionId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With this set to true, the root content is laid out inside the system bars rather than
        // drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        binding = ActivityTransactionDetailEnhancedBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup toolbar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Transaction Details"

        // Get transaction ID
        transactionId = intent.getLongExtra("transaction_id", -1L)
        // The return stops the rest of onCreate, so no toggles, observers or loads are set up on a
        // finishing activity.
        if (transactionId == -1L) {
            Toast.makeText(this, "Transaction not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Observers are registered before loadTransaction so the loaded message and offer reach
        // bindTransaction. The action and copy listeners are attached afterwards. bindTransaction
        // never touches the retry, delete, copy or block listeners, so these stay in place across
        // rebinds.
        setupToggles()
        observeViewModel()
        viewModel.loadTransaction(transactionId)
        setupCopyClickListeners()
    }

    /**
     * Redraws every section from one message and its optional offer. Both observers call it, so it
     * can run several times for the same data. Each binder sets the visibility of the views it
     * owns on both branches rather than only showing or only hiding them.
     */
    private fun bindTransaction(transaction: ParsedMessageEntity, offer: OfferEntity?) {
        // STATUS & OFFER
        bindStatusAndOffer(transaction, offer)

        // RETRY BUTTON / COUNTDOWN
        updateActionButtons(transaction)

        // CUSTOMER SECTION
        bindCustomer(transaction)

        // TIMELINE
        bindTimeline(transaction)

        // RAW MESSAGE HANDLING
        bindRawMessage(transaction)

        // USSD RESPONSE
        bindUssdResponse(transaction)

        // COMMISSION
        bindCommission(transaction)

        // ERROR DETAILS (FAILED only)
        bindError(transaction)

        // TECHNICAL METADATA
        bindIds(transaction, offer)
    }

    /**
     * Derives the label, header card colors and badge from the raw status string plus two markers
     * in offerName. Top-up is tested before fallback in each when, so a name carrying both reads
     * as UPGRADED. Example: status "SUCCESS" with offerName "1GB (Topped Up)" gives "Transaction
     * UPGRADED" with the upgraded badge and colors. An unlisted status such as "RETRYING" is shown
     * as-is, with the pending badge and default text and card colors.
     */
    private fun bindStatusAndOffer(transaction: ParsedMessageEntity, offer: OfferEntity?) {
        // A null offerName counts as neither marker.
        val isTopUp = transaction.offerName?.contains("(Topped Up)") ?: false
        val isFallback = transaction.offerName?.contains("(Fallback)") ?: false

        // STATUS TEXT
        val statusText = when {
            transaction.status == "SUCCESS" && isTopUp -> "UPGRADED"
            transaction.status == "SUCCESS" && isFallback -> "FALLBACK"
            transaction.status == "AWAITING_TOPUP" -> "AWAITING TOP-UP"
            // These two statuses get an explanatory phrase instead of a label, placed right after
            // "Transaction ", e.g. "Transaction — Business payment, not auto-processed".
            transaction.status == "BUSINESS_PAYMENT" -> "— Business payment, not auto-processed"
            transaction.status == "PAYOUT_RECEIVED" -> "— Online shop payout, not a customer order"
            transaction.status == "SHOP_QUEUED" -> "QUEUED TO WORKER"
            else -> transaction.status
        }
        binding.textTransactionStatus.text = "Transaction $statusText"

        // AMOUNT
        binding.textAmount.text = formatAmount(transaction.amountCents ?: 0L)

        // OFFER NAME & CATEGORY
        if (transaction.customerName == "Subscription Payment") {
            // Subscription payments are labelled from the raw message text, not from an offer. The
            // Go Plan check comes first, so a message mentioning both "Go Plan" and "Monthly" is
            // named as a Go Plan. Example: raw containing "Go Plan ... 50 USSD Tasks" gives "Go
            // Plan - 50 USSD Tasks"; without a task count it gives just "Go Plan".
            val raw = transaction.raw ?: ""
            val pkgName = when {
                raw.contains("Go Plan", ignoreCase = true) -> {
                    // Captures the digits before "USSD Tasks", ignoring case and allowing optional
                    // whitespace, so "50ussd tasks" also matches with group 1 = "50".
                    val match = Regex("(\\d+)\\s*USSD\\s*Tasks", RegexOption.IGNORE_CASE).find(raw)
                    val tasks = match?.groupValues?.get(1)
                    if (tasks != null) "Go Plan - $tasks USSD Tasks" else "Go Plan"
                }
                raw.contains("Daily", ignoreCase = true) -> "Daily Subscription"
                raw.contains("Weekly", ignoreCase = true) -> "Weekly Subscription"
                raw.contains("Monthly", ignoreCase = true) -> "Monthly Subscription"
                else -> "Subscription"
            }
            binding.textOfferName.text = pkgName
            binding.textHeaderOfferCategory.visibility = View.GONE
        } else if (offer != null) {
            binding.textOfferName.text = offer.name
            binding.textHeaderOfferCategory.text = offer.category.name
            binding.textHeaderOfferCategory.visibility = View.VISIBLE
        } else {
            // Without an offer, the receipt code is used as the title and the category shows
            // "N/A".
            binding.textOfferName.text = transaction.receipt ?: "Unknown"
            binding.textHeaderOfferCategory.text = "N/A"
            binding.textHeaderOfferCategory.visibility = View.VISIBLE
        }

        // The badge appears for either marker, but its text is written only for fallback. For
        // top-up it keeps whatever text it already has.
        binding.textToppedUpBadge.visibility = if (isTopUp || isFallback) View.VISIBLE else View.GONE
        if (isFallback) {
            binding.textToppedUpBadge.text = "Fallback"
        }

        // BADGE COLORS AND DRAWABLES
        val isAwaiting = transaction.status == "AWAITING_TOPUP"
        // The three whens below share one branch order. FAILED and CANCELLED share the failed
        // style. AWAITING_TOPUP, PENDING, PROCESSING and any unlisted status all get the pending
        // badge, while the text and card colors tell awaiting, pending and other statuses apart.
        val badgeDrawableRes = when {
            transaction.status == "SUCCESS" && isTopUp -> AppDrawables.badgeUpgraded
            transaction.status == "SUCCESS" && isFallback -> AppDrawables.badgeUpgraded
            transaction.status == "SUCCESS" -> AppDrawables.badgeSuccess
            transaction.status in listOf("FAILED", "CANCELLED") -> AppDrawables.badgeFailed
            isAwaiting -> AppDrawables.badgePending
            transaction.status in listOf("PENDING", "PROCESSING") -> AppDrawables.badgePending
            else -> AppDrawables.badgePending
        }

        val textColorRes = when {
            transaction.status == "SUCCESS" && isTopUp -> AppColors.statusUpgradedText
            transaction.status == "SUCCESS" && isFallback -> AppColors.statusUpgradedText
            transaction.status == "SUCCESS" -> AppColors.statusSuccessText
            transaction.status in listOf("FAILED", "CANCELLED") -> AppColors.statusFailedText
            isAwaiting -> AppColors.statusAwaitingText
            transaction.status in listOf("PENDING", "PROCESSING") -> AppColors.statusPendingText
            else -> AppColors.statusDefaultText
        }

        val cardColorRes = when {
            transaction.status == "SUCCESS" && isTopUp -> AppColors.statusUpgradedCard
            transaction.status == "SUCCESS" && isFallback -> AppColors.statusUpgradedCard
            transaction.status == "SUCCESS" -> AppColors.statusSuccessCard
            transaction.status in listOf("FAILED", "CANCELLED") -> AppColors.statusFailedCard
            isAwaiting -> AppColors.statusAwaitingCard
            transaction.status in listOf("PENDING", "PROCESSING") -> AppColors.statusPendingCard
            else -> AppColors.statusDefaultCard
        }

        binding.statusBadge.setBackgroundResource(badgeDrawableRes)
        // color() resolves resource ids to color ints against this activity.
        binding.cardStatus.setCardBackgroundColor(color(cardColorRes))
        binding.textTransactionStatus.setTextColor(color(textColorRes))
    }

    /**
     * Each USSD timestamp row shows only when its value is non-null and positive, so 0 is treated
     * the same as missing. Duration needs both values and is in whole seconds, truncated: dialed
     * at 1,000,000 ms and completed at 1,012,500 ms gives "12s".
     */
    private fun bindTimeline(transaction: ParsedMessageEntity) {
        binding.textReceivedAt.text = formatTimestamp(transaction.receivedAt)

        val ussdDialed = transaction.ussdDialedAt
        if (ussdDialed != null && ussdDialed > 0) {
            binding.layoutTimelineUssdStarted.visibility = View.VISIBLE
            binding.textUssdDialedAt.text = formatTimestamp(ussdDialed)
        } else {
            binding.layoutTimelineUssdStarted.visibility = View.GONE
        }

        val ussdCompleted = transaction.ussdCompletedAt
        if (ussdCompleted != null && ussdCompleted > 0) {
            binding.layoutTimelineUssdCompleted.visibility = View.VISIBLE
            binding.textUssdCompletedAt.text = formatTimestamp(ussdCompleted)
        } else {
            binding.layoutTimelineUssdCompleted.visibility = View.GONE
        }

        val duration = if (ussdDialed != null && ussdDialed > 0 && ussdCompleted != null && ussdCompleted > 0) {
            "${(ussdCompleted - ussdDialed) / 1000}s"
        } else "N/A"
        binding.textDuration.text = duration

        // The SIM slot label is a fixed string, not read from the message.
        binding.textSimSlot.text = "SIM 1"
    }

    private fun bindRawMessage(transaction: ParsedMessageEntity) {
        // Subscription payments hide the message card entirely. For other messages, a null raw
        // shows a placeholder text.
        if (transaction.customerName == "Subscription Payment") {
            binding.cardRawMessage.visibility = View.GONE
            return
        }
        binding.cardRawMessage.visibility = View.VISIBLE
        binding.textRawMessage.text = transaction.raw ?: "No M-PESA message available"
    }

    private fun bindUssdResponse(transaction: ParsedMessageEntity) {
        val ussd = transaction.finalUssdResponse

        // A null or blank response hides both the card and the mark-success button, and returns
        // before any click handler is attached.
        if (ussd.isNullOrBlank()) {
            binding.cardUssdResponse.visibility = View.GONE
            binding.buttonMarkSuccess.visibility = View.GONE
            return
        }

        binding.cardUssdResponse.visibility = View.VISIBLE

        // For subscription payments, phone numbers in the shown response are replaced. Local
        // numbers are 07 or 01 followed by 8 digits, and international ones are 254 followed by 9
        // digits. For example, "0712345678" becomes "Quabevel Account". Only the displayed text
        // changes.
        val displayUssd = if (transaction.customerName == "Subscription Payment") {
            var formatted = ussd
            // Neither pattern has word boundaries, so a longer digit run that contains such a
            // sequence is partly replaced and keeps its other digits.
            formatted = formatted.replace("(0[17]\\d{8})".toRegex(), "Quabevel Account")
            formatted = formatted.replace("(254\\d{9})".toRegex(), "Quabevel Account")
            formatted
        } else {
            ussd
        }

        binding.textUssdResponse.text = displayUssd

        // Show "Mark as Success" for uncertain statuses
        val isUncertainStatus = transaction.status in listOf(
            "FAILED",
            "UNKNOWN_RESULT",
            "PROCESSING"
        )
        val hasContent = ussd.isNotBlank()
        // The button needs an uncertain status and a positive offerId, with null counted as 0.
        // Example: status "UNKNOWN_RESULT" with offerId 7 shows it; the same status with no
        // offerId hides it.
        val isLikelySuccess = (transaction.offerId ?: 0L) > 0

        if (isUncertainStatus && hasContent && isLikelySuccess) {
            binding.buttonMarkSuccess.visibility = View.VISIBLE
        } else {
            binding.buttonMarkSuccess.visibility = View.GONE
        }
        // The handler is attached whenever a response exists, even while the button is hidden. It
        // captures this bind's message, and each rebind replaces it with the newest one.
        binding.buttonMarkSuccess.setOnClickListener {
            confirmMarkSuccess(transaction)
        }
    }

    private fun bindCommission(transaction: ParsedMessageEntity) {
        // commissionCents is compared without a null check, so it is a non-null amount in cents.
        val commission = transaction.commissionCents

        // Show only if SUCCESS and commission earned
        binding.cardCommission.visibility =
            if (transaction.status == "SUCCESS" && commission > 0) View.VISIBLE else View.GONE
        // The amount text is refreshed whenever commission is positive, even when the card stays
        // hidden because the status is not SUCCESS.
        if (commission > 0) {
            binding.textCommissionAmount.text = formatAmount(commission)
        }
    }

    private fun bindError(transaction: ParsedMessageEntity) {
        // Show only if FAILED
        if (transaction.status == "FAILED") {
            binding.cardError.visibility = View.VISIBLE
            // Null error fields fall back to generic placeholder texts.
            binding.textErrorType.text = transaction.errorType ?: "UNKNOWN_ERROR"
            binding.textErrorMessage.text = transaction.errorMessage ?: "An unknown error occurred"

            // Show retry info if applicable
            val retryCount = transaction.retryCount
            // Retry details show only after at least one attempt; a count of 3 reads "3 attempts".
            if (retryCount > 0) {
                binding.layoutRetryInfo.visibility = View.VISIBLE
                binding.textRetryCount.text = "$retryCount attempts"
            } else {
                binding.layoutRetryInfo.visibility = View.GONE
            }
        } else {
            binding.cardError.visibility = View.GONE
        }
    }

    private fun bindIds(transaction: ParsedMessageEntity, offer: OfferEntity?) {
        binding.textTransactionId.text = transaction.id.toString()
        // Shows the id of the loaded offer object, not the message's own offerId, so it reads
        // "N/A" until an offer has arrived.
        binding.textOfferId.text = offer?.id?.toString() ?: "N/A"

        // Commission flag
        binding.textCommissionProcessed.text = if (transaction.commissionProcessed) {
            "Yes"
        } else {
            "No"
        }

        // Retry count
        binding.textRetryCountDetail.text = transaction.retryCount.toString()
    }

    /**
     * Subscription payments show fixed labels instead of the stored name and number. Otherwise a
     * null or blank name falls back to the masked number: msisdn "0712345678" gives "Customer
     * •••678", while the phone row shows the full number. The avatar uses whichever name is shown,
     * so that masked name gives initials "C•".
     */
    private fun bindCustomer(transaction: ParsedMessageEntity) {
        val customerName: String
        val customerPhone: String

        if (transaction.customerName == "Subscription Payment") {
            customerName = "Subscription Payment"
            customerPhone = "Quabevel Account"
        } else {
            customerName = transaction.customerName?.takeIf { it.isNotBlank() } ?: maskPhone(transaction.msisdn ?: "Unknown")
            customerPhone = transaction.msisdn ?: "Unknown"
        }

        binding.textCustomerName.text = customerName
        binding.textPhoneNumber.text = customerPhone
        binding.textReceiptCode.text = transaction.receipt ?: "N/A"

        // Initials avatar
        binding.textAvatarInitials.text = initials(customerName)
    }

    /**
     * Sets the retry button, the countdown and the cancel/share button from the status on every
     * bind. Retry is also offered for SUCCESS, which onRetryClicked guards with a confirmation.
     * AWAITING_TOPUP and the other unlisted statuses get no retry button.
     */
    private fun updateActionButtons(transaction: ParsedMessageEntity) {
        // Show retry button for certain statuses
        val showRetry = transaction.status in listOf(
            "FAILED",
            "PENDING",
            "PROCESSING",
            "RETRYING",
            "CANCELLED",
            "SUCCESS"
        )

        binding.buttonRetryAction.visibility = if (showRetry) View.VISIBLE else View.GONE
        binding.buttonRetryAction.text = "Retry"

        // Start countdown if retrying
        val nextRetryAt = transaction.nextRetryAt
        // A countdown runs only while RETRYING with a known next time. Any other state cancels a
        // running timer, so a countdown does not outlive a status change.
        if (transaction.status == "RETRYING" && nextRetryAt != null) {
            startRetryCountdown(nextRetryAt)
        } else {
            countDownTimer?.cancel()
            binding.textRetryCountdown.visibility = View.GONE
        }

        // Cancel for statuses that can still be cancelled, share otherwise
        val showCancel = transaction.status in listOf("PENDING", "PROCESSING", "RETRYING")

        // The same button cancels PENDING, PROCESSING and RETRYING messages and shares any other
        // status. Its text, icon and click handler are swapped together on each bind.
        if (showCancel) {
            binding.buttonCancelOrShare.text = "Cancel"
            binding.buttonCancelOrShare.setIconResource(AppDrawables.iconCancel)
            binding.buttonCancelOrShare.setOnClickListener { confirmCancelTransaction() }
        } else {
            binding.buttonCancelOrShare.text = "Share"
            binding.buttonCancelOrShare.setIconResource(AppDrawables.iconShare)
            binding.buttonCancelOrShare.setOnClickListener { shareTransaction() }
        }

        // Delete is available for every status.
        binding.buttonDelete.visibility = View.VISIBLE
    }

    /**
     * Each header toggles its own flag, content visibility and chevron: 180° when open, 0° when
     * closed. The four sections are independent, so opening one leaves the others as they are.
     */
    private fun setupToggles() {
        // M-PESA Message Section
        binding.headerMpesa.setOnClickListener {
            isMpesaExpanded = !isMpesaExpanded
            binding.layoutMpesaContent.visibility = if (isMpesaExpanded) View.VISIBLE else View.GONE
            binding.iconMpesaChevron.rotation = if (isMpesaExpanded) 180f else 0f
        }

        // USSD Response Section
        binding.headerUssd.setOnClickListener {
            isUssdExpanded = !isUssdExpanded
            binding.layoutUssdContent.visibility = if (isUssdExpanded) View.VISIBLE else View.GONE
            binding.iconUssdChevron.rotation = if (isUssdExpanded) 180f else 0f
        }

        // Timeline Section
        binding.headerTimeline.setOnClickListener {
            isTimelineExpanded = !isTimelineExpanded
            binding.layoutTimelineContent.visibility = if (isTimelineExpanded) View.VISIBLE else View.GONE
            binding.iconTimelineChevron.rotation = if (isTimelineExpanded) 180f else 0f
        }

        // Technical Details Section
        binding.headerTechnical.setOnClickListener {
            isTechnicalExpanded = !isTechnicalExpanded
            binding.layoutTechnicalContent.visibility = if (isTechnicalExpanded) View.VISIBLE else View.GONE
            binding.iconTechnicalChevron.rotation = if (isTechnicalExpanded) 180f else 0f
        }
    }

    /**
     * These listeners are attached once. The copy buttons read the view's text at click time, so
     * they copy what is displayed, including the masked USSD response of a subscription payment or
     * a "N/A" receipt placeholder.
     */
    private fun setupCopyClickListeners() {
        // Retry button
        binding.buttonRetryAction.setOnClickListener { onRetryClicked() }

        // Delete button
        binding.buttonDelete.setOnClickListener { confirmDelete() }

        // Receipt copy
        binding.buttonCopyReceipt.setOnClickListener {
            copyToClipboard(binding.textReceiptCode.text.toString(), "Receipt code")
        }

        // M-PESA message copy
        binding.buttonCopyMessage.setOnClickListener {
            copyToClipboard(binding.textRawMessage.text.toString(), "M-PESA message")
        }

        // USSD response copy
        binding.buttonCopyUssd.setOnClickListener {
            copyToClipboard(binding.textUssdResponse.text.toString(), "USSD response")
        }

        // Phone number copy
        binding.buttonCopyPhone.setOnClickListener {
            copyToClipboard(binding.textPhoneNumber.text.toString(), "Phone number")
        }

        // Block customer button
        binding.buttonBlockCustomer.setOnClickListener { onBlockButtonClicked() }
    }

    private fun onRetryClicked() {
        // Works on the latest LiveData value; a tap before the message has loaded does nothing.
        val transaction = viewModel.parsedMessage.value ?: return
        // Retrying a successful transaction needs explicit confirmation. Every other status that
        // shows the button queues at once.
        if (transaction.status == "SUCCESS") {
            AlertDialog.Builder(this)
                .setTitle("⚠️ Manual Retry")
                .setMessage("This transaction was already SUCCESSFUL. Retrying will charge your airtime and send the bundle again.\n\nOnly use this if the customer did not receive the bundle paid for. Continue?")
                .setPositiveButton("Yes, Retry") { _, _ -> queueRetry(transaction) }
                .setNegativeButton("No", null)
                .show()
        } else {
            queueRetry(transaction)
        }
    }

    private fun queueRetry(transaction: ParsedMessageEntity) {
        // The toast is shown right after the call, not in response to an observed outcome.
        viewModel.retry(transaction)
        Toast.makeText(this, "Transaction queued for retry", Toast.LENGTH_SHORT).show()
    }

    private fun confirmCancelTransaction() {
        // Uses the transactionId field from the intent rather than the displayed message. The
        // toast also follows the call directly.
        AlertDialog.Builder(this)
            .setTitle("Cancel Transaction?")
            .setMessage("This will mark the transaction as failed with 'Cancelled by user'. This action cannot be undone.")
            .setPositiveButton("Cancel Transaction") { _, _ ->
                viewModel.cancelTransaction(transactionId)
                Toast.makeText(this, "Transaction cancelled", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Keep Transaction", null)
            .show()
    }

    private fun confirmMarkSuccess(transaction: ParsedMessageEntity) {
        // "This & Future" passes true and "Only This" passes false to markSuccessful. Both act on
        // the message captured when the USSD card was last bound.
        AlertDialog.Builder(this)
            .setTitle("Mark as Successful?")
            .setMessage("Only do this if you've confirmed the customer received the bundle.")
            .setPositiveButton("This & Future") { _, _ ->
                viewModel.markSuccessful(transaction.id, true)
                Toast.makeText(this, "Marked successful - app will learn this pattern", Toast.LENGTH_SHORT).show()
            }
            .setNeutralButton("Only This") { _, _ ->
                viewModel.markSuccessful(transaction.id, false)
                Toast.makeText(this, "Marked successful (one-time)", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmDelete() {
        // The screen is closed right after the delete call rather than left showing the removed
        // record.
        AlertDialog.Builder(this)
            .setTitle("Delete Transaction?")
            .setMessage("Are you sure you want to delete this transaction? This action cannot be undone.")
            .setPositiveButton("Delete") { _, _ ->
                viewModel.deleteTransaction(transactionId)
                Toast.makeText(this, "Transaction deleted", Toast.LENGTH_SHORT).show()
                finish()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun shareTransaction() {
        // Builds a plain-text summary from the current LiveData values and hands it to a chooser.
        // Unlike the screen, it prints the raw status string and uses the stored customer name
        // whenever it is non-null, even if blank; the masked number appears only for a null name.
        // Offer reads "Unknown" until an offer has arrived.
        val transaction = viewModel.parsedMessage.value ?: return
        val offer = viewModel.offer.value

        val shareText = buildString {
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine("TRANSACTION DETAILS")
            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine()

            appendLine("Receipt: ${transaction.receipt ?: "N/A"}")
            appendLine("Amount: ${formatAmount(transaction.amountCents ?: 0L)}")
            appendLine("Status: ${transaction.status}")
            appendLine()

            val customerName = transaction.customerName ?: maskPhone(transaction.msisdn ?: "Unknown")
            appendLine("Customer: $customerName")
            appendLine("Phone: ${transaction.msisdn ?: "Unknown"}")
            appendLine()

            appendLine("Offer: ${offer?.name ?: "Unknown"}")
            appendLine("Date: ${formatTimestamp(transaction.receivedAt)}")
            appendLine()

            // The error line and its blank separator are added only when an error message is
            // present.
            if (!transaction.errorMessage.isNullOrBlank()) {
                appendLine("Error: ${transaction.errorMessage}")
                appendLine()
            }

            appendLine("━━━━━━━━━━━━━━━━━━━━")
            appendLine("Shared from MyQuabevel")
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }

        // The chooser lets the user pick the target app each time.
        startActivity(Intent.createChooser(shareIntent, "Share Transaction"))
    }

    private fun onBlockButtonClicked() {
        // A null blocked value counts as not blocked, so the button opens the block flow.
        val isAlreadyBlocked = viewModel.isBlocked.value == true
        val transaction = viewModel.parsedMessage.value
        // The dialogs name the customer by the stored name or a generic phrase; the masked number
        // used on screen is not used here.
        val customerName = transaction?.customerName ?: "this customer"

        if (isAlreadyBlocked) {
            // Unblock
            MaterialAlertDialogBuilder(this)
                .setTitle("Unblock Customer")
                .setMessage("Are you sure you want to unblock $customerName? They will be able to make purchases again.")
                .setPositiveButton("Unblock") { _, _ -> viewModel.unblockCustomer() }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            // Block flow
            showBlockDialog(customerName)
        }
    }

    private fun showBlockDialog(customerName: String) {
        // The dialog layout is inflated without a parent because the dialog supplies the
        // container. The reason field is then looked up in that inflated view.
        val dialogView = LayoutInflater.from(this)
            .inflate(LayoutIds.dialogBlockCustomer, null)
        val input = dialogView.findViewById<TextInputEditText>(R.id.inputBlockReason)

        MaterialAlertDialogBuilder(this)
            .setTitle("Block Customer")
            .setMessage("Block $customerName? Their future transactions will be automatically rejected.")
            .setView(dialogView)
            .setPositiveButton("Block") { _, _ ->
                val reason = input.text?.toString()?.takeIf { it.isNotBlank() }
                viewModel.blockCustomer(reason)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ========== OBSERVERS ==========

    private fun observeViewModel() {
        // Null messages are skipped. The offer passed is whatever has arrived so far, possibly
        // null.
        viewModel.parsedMessage.observe(this) { transaction ->
            transaction?.let {
                bindTransaction(it, viewModel.offer.value)
            }
        }

        // An offer arriving after the message triggers a second full bind, this time with the
        // offer. Whichever of the two emits last produces the final screen.
        viewModel.offer.observe(this) { offer ->
            viewModel.parsedMessage.value?.let {
                bindTransaction(it, offer)
            }
        }

        viewModel.toastMessage.observe(this) { message ->
            message?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        }

        // Observe blocked status for button text
        viewModel.isBlocked.observe(this) { isBlocked ->
            setBlockedState(isBlocked)
        }

        // Observe action result for toast feedback
        viewModel.actionResult.observe(this) { result ->
            result?.let {
                // Handles Blocked, Unblocked and Failed results. After the toast, the view model
                // is asked to clear the result. LiveData delivers its latest value to each new
                // observer, so an uncleared result would toast again after the activity is
                // recreated.
                when (it) {
                    is TransactionDetailViewModel.ActionResult.Blocked -> {
                        Toast.makeText(this, "Customer blocked", Toast.LENGTH_SHORT).show()
                    }

                    is TransactionDetailViewModel.ActionResult.Unblocked -> {
                        Toast.makeText(this, "Customer unblocked", Toast.LENGTH_SHORT).show()
                    }

                    is TransactionDetailViewModel.ActionResult.Failed -> {
                        Toast.makeText(this, "Error: ${it.message}", Toast.LENGTH_SHORT).show()
                    }
                }
                viewModel.clearActionResult()
            }
        }
    }

    /**
     * Switches the button's label, text color, stroke, icon and icon tint together. The click
     * handler stays onBlockButtonClicked, which reads isBlocked again to choose the dialog.
     */
    private fun setBlockedState(isBlocked: Boolean) {
        if (isBlocked) {
            binding.buttonBlockCustomer.text = "Unblock Customer"
            binding.buttonBlockCustomer.setTextColor(color(AppColors.unblockAccent))
            binding.buttonBlockCustomer.setStrokeColorResource(AppColors.unblockStroke)
            binding.buttonBlockCustomer.setIconResource(AppDrawables.iconUnblock)
            binding.buttonBlockCustomer.setIconTintResource(AppColors.unblockAccent)
        } else {
            binding.buttonBlockCustomer.text = "Block Customer"
            binding.buttonBlockCustomer.setTextColor(color(AppColors.blockAccent))
            binding.buttonBlockCustomer.setStrokeColorResource(AppColors.blockStroke)
            binding.buttonBlockCustomer.setIconResource(AppDrawables.iconBlock)
            binding.buttonBlockCustomer.setIconTintResource(AppColors.blockAccent)
        }
    }

    // ========== HELPERS ==========

    private fun formatAmount(cents: Long): String {
        // Cents are divided by 100.0 and printed with grouping and two decimals in the device
        // locale; 150050 becomes "Ksh 1,500.50" in an English locale.
        val amount = String.format(Locale.getDefault(), "%,.2f", cents / 100.0)
        return "Ksh $amount"
    }

    private fun formatTimestamp(timestamp: Long): String {
        // A new formatter is built on each call. It uses the device locale and default time zone,
        // with a 12-hour clock and AM/PM marker.
        val sdf = SimpleDateFormat("EEE, dd MMM yyyy · hh:mm a", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }

    private fun maskPhone(phone: String): String {
        // Keeps only the last three characters, and shorter input is shown whole: "Unknown" gives
        // "Customer •••own" and "12" gives "Customer •••12".
        return "Customer •••${if (phone.length >= 3) phone.takeLast(3) else phone}"
    }

    private fun color(colorRes: Int): Int {
        return ContextCompat.getColor(this, colorRes)
    }

    /**
     * Create initials from name: first letters of the first two words,
     * or the first two letters of a single word
     */
    private fun initials(name: String): String {
        // Trims, then splits on single spaces. "Jane Doe" gives "JD", "Bob" gives "BO" and "A"
        // gives "A". An empty name splits into one empty part and returns an empty string. A
        // double space leaves an empty second part, so "Jane  Doe" gives "J".
        val parts = name.trim().split(" ")
        return when {
            parts.size >= 2 -> {
                val first = parts[0].firstOrNull()?.uppercaseChar()?.toString() ?: ""
                val last = parts[1].firstOrNull()?.uppercaseChar()?.toString() ?: ""
                first + last
            }

            parts.size == 1 && parts[0].length >= 2 -> {
                parts[0][0].uppercaseChar().toString() + parts[0][1].uppercaseChar().toString()
            }

            parts.size == 1 -> {
                parts[0].take(1).uppercase()
            }

            else -> "?"
        }
    }

    private fun copyToClipboard(text: String, label: String) {
        // The label is used both as the clip description and in the toast, e.g. "Receipt code
        // copied".
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow goes through the back dispatcher, so it acts like a system back
        // press, including any registered back callbacks.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
