package com.quabevel.bingwanext.ussd

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import app.autoreply.AutoReplyTemplateRepository
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Sends auto-reply SMS messages to customers about their transactions.
 *
 * Template resolution:
 * 1. Loads the best matching template for the message's [TemplateType] from the DB.
 * 2. Replaces all placeholders (<firstName>, <msisdn>, <amount>, etc.) with
 *    actual values from the parsed message.
 * 3. Auto-sends to the customer's phone number (msisdn).
 */
class AutoReplyManager(private val context: Context) {

    private val tag = "AutoReplyManager"

    // Scope for fire-and-forget SMS sending
    private val scope = CoroutineScope(Dispatchers.Default)

    // Settings holding the auto-reply kill switches and the auto-reply SIM selection
    private val simSettings: AppSettings by lazy { AppSettings(context) }
    /**
     * The repository is created on first use inside a coroutine, not when this manager is
     * constructed.
     */
    private val templateRepository: AutoReplyTemplateRepository by lazy {
        AutoReplyTemplateRepository(context)
    }

    /**
     * Send the auto-reply success SMS to the customer.
     *
     * The message is auto-sent without user confirmation.
     *
     * @param transaction The parsed message entity representing the processed transaction.
     * Only sends if the msisdn and template are available.
     */
    fun sendSuccessNotification(
        transaction: ParsedMessageEntity
    ) {
        // This returns before anything is sent. The caller never learns the outcome, and failures
        // reach only the log.
        scope.launch {
            // ── Kill switch: Flow D (success message) ──
            val flowEnabled = simSettings.autoReplyEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow D disabled — skipping success SMS for ${transaction.receipt}")
                return@launch
            }

            try {
                val customerPhone = transaction.msisdn
                // A blank number is also skipped here, not just a null one.
                if (customerPhone.isNullOrBlank()) {
                    Log.w(tag, "No customer phone for ${transaction.receipt} — skipping auto-reply")
                    return@launch
                }

                // 1. Load the active SUCCESS template
                val template = findTemplateMessage(TemplateType.SUCCESS, transaction.offerId)
                if (template == null) {
                    Log.w(tag, "No active SUCCESS template found for ${transaction.receipt} — skipping auto-reply")
                    return@launch
                }

                // 2. Replace placeholders with actual values
                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, null, null, 0)
                )

                Log.i(tag, "Sending auto-reply to $customerPhone")

                // 3. Send the SMS
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send auto-reply: ${e.message}", e)
            }
        }
    }

    /**
     * Send a failure notification SMS to the customer.
     *
     * Uses the active [TemplateType.FAILURE] template from the database.
     *
     * @param transaction The parsed message entity.
     * @param errorType Classification of the failure.
     * @param errorMessage Human-readable failure reason.
     */
    fun sendFailureNotification(
        transaction: ParsedMessageEntity,
        errorType: String?,
        errorMessage: String?
    ) {
        scope.launch {
            // ── Kill switch: Flow D ──
            val flowEnabled = simSettings.autoReplyEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow D disabled — skipping failure SMS for ${transaction.receipt}")
                return@launch
            }

            try {
                val customerPhone = transaction.msisdn
                if (customerPhone.isNullOrBlank()) {
                    Log.w(tag, "No customer phone for ${transaction.receipt} — skip failure SMS")
                    return@launch
                }

                val template = findTemplateMessage(TemplateType.FAILURE, transaction.offerId)
                if (template == null) {
                    Log.w(tag, "No active FAILURE template found for ${transaction.receipt} — skipping failure SMS")
                    return@launch
                }

                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, errorType, errorMessage, 0)
                )

                Log.i(tag, "Sending failure SMS to $customerPhone")

                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send failure notification: ${e.message}", e)
            }
        }
    }

    /**
     * Send a retry notification SMS to the customer.
     *
     * Uses the active [TemplateType.RETRY] template from the database.
     *
     * @param transaction The parsed message entity.
     * @param errorType Classification of the failure.
     * @param errorMessage Human-readable failure reason.
     * @param retryAfterMillis Milliseconds until the next retry attempt.
     */
    fun sendRetryNotification(
        transaction: ParsedMessageEntity,
        errorType: String?,
        errorMessage: String?,
        retryAfterMillis: Long
    ) {
        scope.launch {
            // ── Kill switch: Flow D ──
            val flowEnabled = simSettings.autoReplyEnabled.first()
            if (!flowEnabled) {
                return@launch
            }

            try {
                // Only a null number stops this send. A blank number goes on to the template and
                // the SmsManager call.
                val customerPhone = transaction.msisdn ?: return@launch
                // Integer division truncates. 90_000 ms gives 1 and 59_999 ms gives 0, so
                // <retryDelay> is whole minutes rounded down.
                val retryDelayMin = retryAfterMillis / 60_000L
                // A missing template ends this send without a log line, unlike the success and
                // failure paths.
                val template = findTemplateMessage(TemplateType.RETRY, transaction.offerId) ?: return@launch

                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, errorType, errorMessage, retryDelayMin)
                )

                Log.i(tag, "Sending retry notification to $customerPhone")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send retry notification: ${e.message}", e)
            }
        }
    }

    /**
     * Send a fallback offer notification SMS to the customer.
     *
     * Uses the active [TemplateType.FALLBACK_NOTIFICATION] template from the database.
     * Supports custom placeholders: <originalOfferName> and <offerName>.
     *
     * @param transaction The parsed message entity with customer info.
     * @param originalOfferName Name of the offer the customer originally paid for.
     * @param fallbackOfferName Name of the fallback offer now being executed.
     */
    fun sendFallbackNotification(
        transaction: ParsedMessageEntity,
        originalOfferName: String,
        fallbackOfferName: String
    ) {
        scope.launch {
            // ── Kill switch: Flow D ──
            val flowEnabled = simSettings.autoReplyEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow D disabled — skipping fallback notification SMS for ${transaction.receipt}")
                return@launch
            }

            try {
                val customerPhone = transaction.msisdn ?: return@launch
                // The offerId is passed so that a template tied to the offer can take priority
                // over FALLBACK_NOTIFICATION.
                val template = findTemplateMessage(TemplateType.FALLBACK_NOTIFICATION, transaction.offerId) ?: return@launch

                // In a map `+`, the right-hand entry wins on a duplicate key, so <offerName> here
                // becomes the fallback offer's name, not the one from buildPlaceholders.
                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, null, null, 0) + mapOf(
                        "originalOfferName" to originalOfferName,
                        "offerName" to fallbackOfferName
                    )
                )

                Log.i(tag, "Sending fallback notification to $customerPhone for ${transaction.receipt}")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send fallback notification: ${e.message}", e)
            }
        }
    }

    /**
     * Send a notification SMS to the customer when their transaction has been
     * rescheduled.
     *
     * @param phone          The customer's phone number.
     * @param offerName      The offer that failed initially.
     * @param receipt        The M-Pesa transaction receipt code.
     * @param rescheduleTime Human-readable time for when the next attempt will occur.
     */
    fun sendRescheduleNotification(
        phone: String,
        offerName: String,
        receipt: String,
        rescheduleTime: String
    ) {
        scope.launch {
            // ── Kill switch: Flow E (reschedule message) ──
            val flowEnabled = simSettings.retryEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow E disabled — skipping reschedule SMS for $receipt")
                return@launch
            }

            try {
                // A null offerId means only the type-based template tiers apply.
                val template = findTemplateMessage(TemplateType.RESCHEDULE_NOTIFICATION, null) ?: return@launch

                val (firstName, surname) = resolveCustomerName(receipt)

                // Only these six keys are filled. Any other placeholder in the reschedule
                // template, such as <amount>, is sent as literal text.
                val body = fillTemplate(
                    template = template,
                    values = mapOf(
                        "firstName" to firstName,
                        "surname" to surname,
                        "msisdn" to phone,
                        "mpesaCode" to receipt,
                        "offerName" to offerName,
                        "rescheduleTime" to rescheduleTime
                    )
                )

                Log.i(tag, "Sending reschedule notification to $phone for $receipt")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, phone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send reschedule notification: ${e.message}", e)
            }
        }
    }

    /**
     * Send a confirmation SMS to the customer when their requested offer was
     * successfully executed.
     *
     * @param phone       The customer's phone number.
     * @param offerName   The name of the offer that was done.
     * @param receipt     The M-Pesa transaction receipt code.
     * @param amountCents The offer price in cents.
     */
    fun sendOfferConfirmation(
        phone: String,
        offerName: String,
        receipt: String,
        amountCents: Int
    ) {
        scope.launch {
            // ── Kill switch: Flow F (reschedule executed message) ──
            val flowEnabled = simSettings.autoReplyPartial.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow F disabled — skipping reschedule executed SMS for $receipt")
                return@launch
            }

            try {
                val template = findTemplateMessage(TemplateType.RESCHEDULE_SUCCESS, null) ?: return@launch
                // For example, 1050 cents gives 10.5, shown as "10.50".
                val amount = amountCents / 100.0

                val (firstName, surname) = resolveCustomerName(receipt)

                // As with reschedule, only these keys are filled, and <offerPrice> or <retryDelay>
                // stay literal.
                val body = fillTemplate(
                    template = template,
                    values = mapOf(
                        "firstName" to firstName,
                        "surname" to surname,
                        "msisdn" to phone,
                        "mpesaCode" to receipt,
                        "offerName" to offerName,
                        "amount" to "%.2f".format(amount)
                    )
                )

                Log.i(tag, "Sending offer confirmation to $phone for $receipt")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, phone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send offer confirmation: ${e.message}", e)
            }
        }
    }

    /**
     * Build a reschedule notification message string (for copy-to-clipboard).
     * Returns null if the template is missing.
     */
    suspend fun buildRescheduleReply(
        customerPhone: String,
        offerName: String,
        receipt: String,
        rescheduleTime: String
    ): String? {
        // A null offerId skips the offer-specific tier, so only the type-based priorities apply.
        val template = findTemplateMessage(TemplateType.RESCHEDULE_NOTIFICATION, null) ?: return null
        val (firstName, surname) = resolveCustomerName(receipt)
        return fillTemplate(
            template = template,
            values = mapOf(
                "firstName" to firstName,
                "surname" to surname,
                "msisdn" to customerPhone,
                "mpesaCode" to receipt,
                "offerName" to offerName,
                "rescheduleTime" to rescheduleTime
            )
        )
    }

    /**
     * Send a top-up suggestion SMS to the customer.
     *
     * Uses the active [TemplateType.TOPUP_SUGGESTION] template from the database.
     *
     * @param transaction The parsed message entity with customer info.
     * @param topUpOptions Top-up options as pairs; the second value of the first pair
     * fills <upgradeOfferName>.
     */
    fun sendTopUpSuggestion(
        transaction: ParsedMessageEntity,
        topUpOptions: List<Pair<String, String>>
    ) {
        scope.launch {
            // ── Kill switch: Flow C (unmatched bundle — suggest closest) ──
            val flowEnabled = simSettings.ussdAutomationEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow C disabled — skipping top-up suggestion SMS for ${transaction.receipt}")
                return@launch
            }

            try {
                val customerPhone = transaction.msisdn ?: return@launch
                val template = findTemplateMessage(TemplateType.TOPUP_SUGGESTION, transaction.offerId) ?: return@launch

                // Only the first element of each pair is listed. For example, [("50", "A"),
                // ("100", "B")] gives "50, 100", and <upgradeOfferName> becomes "A". An empty list
                // leaves all three values empty.
                val options = topUpOptions.joinToString(", ") { it.first }
                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, null, null, 0) + mapOf(
                        "topupAmount" to options,
                        "upgradeOfferName" to (topUpOptions.firstOrNull()?.second ?: ""),
                        "topupOptions" to options
                    )
                )

                Log.i(tag, "[📨 SEND] Sending top-up suggestion to $customerPhone")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send top-up suggestion: ${e.message}", e)
            }
        }
    }

    /**
     * Build the top-up suggestion message string (for copy-to-clipboard).
     * Returns null if the template is missing.
     */
    suspend fun buildTopUpReply(
        transaction: ParsedMessageEntity,
        availableBundles: List<Pair<String, String>>
    ): String? {
        // No kill switch is read here. The text is built even when Flow C is off, because nothing
        // is sent.
        val template = findTemplateMessage(TemplateType.TOPUP_SUGGESTION, transaction.offerId) ?: return null
        val placeholders = buildPlaceholders(transaction, null, null, 0)
        // The same joined list fills both <topupAmount> and <topupOptions>
        val options = availableBundles.joinToString(", ") { it.first }
        return fillTemplate(
            template = template,
            values = placeholders + mapOf(
                "topupAmount" to options,
                "upgradeOfferName" to (availableBundles.firstOrNull()?.second ?: ""),
                "topupOptions" to options
            )
        )
    }

    /**
     * Send an already-recommended notification SMS to the customer.
     *
     * Uses the active [TemplateType.ALREADY_RECOMMENDED] template from the database.
     *
     * @param transaction The parsed message entity with customer info.
     */
    fun sendAlreadyRecommendedNotification(transaction: ParsedMessageEntity) {
        scope.launch {
            // ── Kill switch: Flow D (success message — already recommended) ──
            val flowEnabled = simSettings.autoReplyEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow D disabled — skipping already-recommended SMS for ${transaction.receipt}")
                return@launch
            }

            try {
                val customerPhone = transaction.msisdn
                if (customerPhone.isNullOrBlank()) {
                    Log.w(tag, "No customer phone for ${transaction.receipt} — skip already-recommended SMS")
                    return@launch
                }

                val template = findTemplateMessage(TemplateType.ALREADY_RECOMMENDED, transaction.offerId)
                if (template == null) {
                    Log.w(tag, "No active ALREADY_RECOMMENDED template found for ${transaction.receipt} — skipping")
                    return@launch
                }

                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, "ALREADY_RECOMMENDED", null, 0)
                )

                Log.i(tag, "Sending already-recommended SMS to $customerPhone")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send already-recommended notification: ${e.message}", e)
            }
        }
    }

    /**
     * Send an unmatched top-up suggestion SMS to the customer.
     *
     * Uses the active [TemplateType.UNMATCHED_TOPUP_SUGGESTION] template from the database.
     *
     * @param transaction The parsed message entity with customer info.
     * @param topUpOptions Top-up options as pairs; the second value of the first pair
     * fills <upgradeOfferName>.
     */
    fun sendUnmatchedTopUpSuggestion(
        transaction: ParsedMessageEntity,
        topUpOptions: List<Pair<String, String>>
    ) {
        scope.launch {
            // ── Kill switch: Flow C (unmatched bundle — suggest paybill top-up) ──
            val flowEnabled = simSettings.ussdAutomationEnabled.first()
            if (!flowEnabled) {
                Log.i(tag, "Flow C disabled — skipping unmatched bundle SMS for ${transaction.receipt}")
                return@launch
            }

            try {
                val customerPhone = transaction.msisdn ?: return@launch
                val template = findTemplateMessage(TemplateType.UNMATCHED_TOPUP_SUGGESTION, transaction.offerId) ?: return@launch

                // These use the same joining rule as sendTopUpSuggestion, but pick the
                // UNMATCHED_TOPUP_SUGGESTION template.
                val options = topUpOptions.joinToString(", ") { it.first }
                val body = fillTemplate(
                    template = template,
                    values = buildPlaceholders(transaction, null, null, 0) + mapOf(
                        "topupAmount" to options,
                        "upgradeOfferName" to (topUpOptions.firstOrNull()?.second ?: ""),
                        "topupOptions" to options
                    )
                )

                Log.i(tag, "[📨 SEND] Sending unmatched bundle suggestion to $customerPhone")
                val smsManager = resolveSmsManager()
                sendMessage(smsManager, customerPhone, body)

            } catch (e: Exception) {
                Log.e(tag, "Failed to send unmatched bundle suggestion: ${e.message}", e)
            }
        }
    }

    /**
     * Build the unmatched top-up suggestion message string (for copy-to-clipboard).
     * Returns null if the template is missing.
     */
    suspend fun buildUnmatchedTopUpReply(
        transaction: ParsedMessageEntity,
        availableBundles: List<Pair<String, String>>
    ): String? {
        // No kill switch is read here either. Only the template lookup can make this return null.
        val template = findTemplateMessage(TemplateType.UNMATCHED_TOPUP_SUGGESTION, transaction.offerId) ?: return null
        val placeholders = buildPlaceholders(transaction, null, null, 0)
        // The same joined list fills both <topupAmount> and <topupOptions>
        val options = availableBundles.joinToString(", ") { it.first }
        return fillTemplate(
            template = template,
            values = placeholders + mapOf(
                "topupAmount" to options,
                "upgradeOfferName" to (availableBundles.firstOrNull()?.second ?: ""),
                "topupOptions" to options
            )
        )
    }

    /**
     * Build an already-recommended reply message string (for copy-to-clipboard).
     * Returns null if the template is missing.
     */
    suspend fun buildAlreadyRecommendedReply(
        customerPhone: String,
        offerName: String,
        receipt: String
    ): String? {
        val template = findTemplateMessage(TemplateType.ALREADY_RECOMMENDED, null) ?: return null
        val (firstName, surname) = resolveCustomerName(receipt)
        // This covers the same keys as buildPlaceholders except <offerPrice>, which therefore
        // stays literal. <amount> and <errorMessage> are empty and <retryDelay> is "0".
        return fillTemplate(
            template = template,
            values = mapOf(
                "firstName" to firstName,
                "surname" to surname,
                "msisdn" to customerPhone,
                "amount" to "",
                "mpesaCode" to receipt,
                "receipt" to receipt,
                "offerName" to offerName,
                "errorType" to "ALREADY_RECOMMENDED",
                "errorMessage" to "",
                "retryDelay" to "0"
            )
        )
    }

    /**
     * Build a fallback notification message string (for copy-to-clipboard).
     * Returns null if the template is missing.
     */
    suspend fun buildFallbackReply(
        transaction: ParsedMessageEntity,
        originalOfferName: String,
        fallbackOfferName: String
    ): String? {
        // No kill switch is read here. The offerName override from the right-hand map wins over
        // the one from buildPlaceholders, as in sendFallbackNotification.
        val template = findTemplateMessage(TemplateType.FALLBACK_NOTIFICATION, transaction.offerId) ?: return null
        return fillTemplate(
            template = template,
            values = buildPlaceholders(transaction, null, null, 0) + mapOf(
                "originalOfferName" to originalOfferName,
                "offerName" to fallbackOfferName
            )
        )
    }

    /**
     * Find the best matching template message body for the given type and offer.
     *
     * Priority order:
     * 1. Offer-specific active template (only when an offerId is given)
     * 2. User-modified active template of this [type]
     * 3. System default active template of this [type]
     * 4. Any active template of this [type]
     */
    private suspend fun findTemplateMessage(
        type: TemplateType,
        offerId: Long?
    ): String? {
        // Priority 1: Offer-specific template — ONLY when THIS offer has one
        if (offerId != null) {
            // The first active template tied to this offer wins if it is of this type, or an
            // offer-specific one for a success, in the order the repository returns them. It
            // takes precedence over every type-based tier below.
            val offerSpecific = templateRepository.getTemplatesByOfferId(offerId)
                .filter { it.isActive && (it.type == type || (type == TemplateType.SUCCESS && it.type == TemplateType.OFFER_SPECIFIC)) }
                .firstOrNull()
            if (offerSpecific != null) {
                Log.d(tag, "[TEMPLATE_PRIORITY] Using OFFER-SPECIFIC template for offer $offerId")
                return offerSpecific.message
            }
        }

        // Get all active templates of this type
        val activeOfType = templateRepository.getActiveTemplatesByType(type)

        // Priority 2: User-modified active template
        val userModified = activeOfType.firstOrNull { it.isUserModified }
        // Within each tier the first match in the repository's list is used, so the order of
        // getActiveTemplatesByType decides between several user-modified or default templates.
        if (userModified != null) {
            Log.d(tag, "[TEMPLATE_PRIORITY] Using USER-MODIFIED template " +
                    "${userModified.id} (type: $type)")
            return userModified.message
        }

        // Priority 3: System default
        val systemDefault = activeOfType.firstOrNull { it.isDefault }
        if (systemDefault != null) {
            Log.d(tag, "[TEMPLATE_PRIORITY] Using SYSTEM DEFAULT template " +
                    "${systemDefault.id} (type: $type)")
            return systemDefault.message
        }

        // Priority 4: Any active template
        val anyActive = activeOfType.firstOrNull()
        if (anyActive != null) {
            Log.d(tag, "[TEMPLATE_PRIORITY] Using FIRST ACTIVE template " +
                    "${anyActive.id} (type: $type)")
            return anyActive.message
        }

        Log.d(tag, "[TEMPLATE_PRIORITY] No active template found for type: $type")
        return null
    }

    private suspend fun buildPlaceholders(
        transaction: ParsedMessageEntity,
        errorType: String?,
        errorMessage: String?,
        retryAfterMinutes: Long
    ): Map<String, String> {
        val amountCents = transaction.amountCents ?: 0L
        // A null amount becomes 0 and renders as "0.00". For example, 12345 cents gives 123.45,
        // shown as "123.45". "%.2f" follows the device's default locale, so the decimal separator
        // can be a comma.
        val amount = amountCents / 100.0
        // A missing receipt fills both <mpesaCode> and <receipt> with "N/A".
        val receipt = transaction.receipt ?: "N/A"
        // A missing number leaves <msisdn> empty. The send paths have already stopped on a null
        // msisdn before they get here.
        val msisdn = transaction.msisdn ?: ""
        val custName = transaction.customerName
        val (firstName, surname) =
            if (!custName.isNullOrBlank()) {
                val trimmed = custName.trim()
                val parts = trimmed.split(Regex("\\s+"))
                val capFirst = { w: String -> w.lowercase().replaceFirstChar { it.uppercase() } }
                // For example, "  JANE   WANJIRU  DOE " gives "Jane" and "Wanjiru doe": capFirst
                // lowercases the whole joined surname and raises only its first letter. The
                // surname is left empty when the trimmed name has no plain space, even if a tab
                // splits it into two parts.
                capFirst(parts.firstOrNull() ?: "Customer") to
                if (trimmed.contains(" ")) parts.drop(1).joinToString(" ").let { capFirst(it) } else ""
            } else {
                "Customer" to ""
            }

        // Look up the offer by offerId only when the transaction carries no offer name
        val offerId = transaction.offerId
        // The database is queried only when the transaction has no offer name but has an offerId.
        // Any exception from the lookup is treated as "no offer", so the name falls back to
        // "Bundle".
        val offer: OfferEntity? = if (transaction.offerName == null && offerId != null) {
            try {
                DatabaseProvider.get(context).offerDao().getById(offerId)
            } catch (_: Exception) { null }
        } else null
        val offerName = transaction.offerName ?: offer?.name ?: "Bundle"
        // The offer's own price is used only when the lookup above ran and found a row. Otherwise
        // <offerPrice> repeats the paid amount, e.g. 5000 cents gives "50.00".
        val offerPriceCents = offer?.priceCents ?: amountCents

        return mapOf(
            "firstName" to firstName,
            "surname" to surname,
            "msisdn" to msisdn,
            "amount" to "%.2f".format(amount),
            "mpesaCode" to receipt,
            "receipt" to receipt,
            "offerName" to offerName,
            "offerPrice" to "%.2f".format(offerPriceCents / 100.0),
            "errorType" to (errorType ?: ""),
            "errorMessage" to (errorMessage ?: ""),
            "retryDelay" to retryAfterMinutes.toString()
        )
    }

    /**
     * Resolve the appropriate [SmsManager] for sending auto-reply messages,
     * using the auto-reply SIM toggles (M2/N2) from [AppSettings].
     *
     * If BOTH M2 and N2 are selected → sends from the default SIM (device decides).
     * If ONLY M2 (SIM1) → finds the subscription ID for slot index 0.
     * If ONLY N2 (SIM2) → finds the subscription ID for slot index 1.
     * If NEITHER → throws [IllegalStateException] (no SIM enabled).
     * If the target SIM's subscription is not found → sends from the default SIM.
     */
    private suspend fun resolveSmsManager(): SmsManager {
        val m2Selected = simSettings.sim1AutoReply.first()
        val n2Selected = simSettings.sim2AutoReply.first()

        // Determine the target subscription; null means the default SIM is used
        val subscriptionId: Int? = when {
            // The order of these branches matters. Exactly one toggle picks that slot, both
            // toggles hand the choice to the device, and neither throws. Each send's catch block
            // catches that exception and only logs it, so no SMS goes out.
            m2Selected && !n2Selected -> findSubscriptionIdForSlot(0)   // SIM1 → slot 0
            n2Selected && !m2Selected -> findSubscriptionIdForSlot(1)   // SIM2 → slot 1
            m2Selected && n2Selected -> null // both selected → device decides
            else -> throw IllegalStateException("No SIM is enabled for auto-replies. Please enable at least one SIM in Settings.")
        }

        // A slot with no active subscription yields null here too, so the message falls back to
        // the default SIM rather than failing.
        if (subscriptionId != null) {
            return SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        }
        return SmsManager.getDefault()
    }

    /**
     * Find the subscription ID for the given SIM slot index (0-based).
     * Requires READ_PHONE_STATE permission. Returns null if not found or permission denied.
     *
     * @param slotIndex 0 for SIM1, 1 for SIM2.
     */
    @SuppressLint("MissingPermission")
    private fun findSubscriptionIdForSlot(slotIndex: Int): Int? {
        return try {
            val subscriptionManager =
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

            // Only active subscriptions (SIMs that are present and enabled) are considered
            val activeSubs = subscriptionManager.activeSubscriptionInfoList
            // activeSubscriptionInfoList can be null, e.g. without phone-state access. The find
            // then yields null and the reason is logged below.
            val info = activeSubs?.find { it.simSlotIndex == slotIndex }
                ?: run {
                    // Log why we didn't find it
                    val subInfo = if (activeSubs != null) {
                        activeSubs.map { "id=${it.subscriptionId} slot=${it.simSlotIndex}" }.toString()
                    } else {
                        "null (permission?)"
                    }
                    Log.w(tag, "[AUTO_REPLY_SIM] Subscription for slot $slotIndex not found in active list. Active subs: $subInfo")
                    null
                }
            info?.subscriptionId
        } catch (e: SecurityException) {
            Log.e(tag, "[AUTO_REPLY_SIM] Permission denied for SubscriptionManager: ${e.message}")
            null
        } catch (e: Exception) {
            Log.e(tag, "[AUTO_REPLY_SIM] Failed to find subscription: ${e.message}")
            null
        }
    }

    /**
     * Resolve the customer's first name and surname from the parsed message
     * stored for the given M-Pesa receipt.
     *
     * @param receipt The M-Pesa transaction receipt code.
     * @return Pair of (firstName, surname); ("Customer", "") if no name is found.
     */
    private suspend fun resolveCustomerName(receipt: String): Pair<String, String> {
        return try {
            // The name comes from the stored parsed message with this receipt, not from the
            // caller. Any lookup failure gives ("Customer", "").
            val pm = DatabaseProvider.get(context)
                .parsedMessageDao().getByReceipt(receipt)
            val custName = pm?.customerName
            if (!custName.isNullOrBlank()) {
                val trimmed = custName.trim()
                val parts = trimmed.split(Regex("\\s+"))
                val capFirst = { w: String -> w.lowercase().replaceFirstChar { it.uppercase() } }
                capFirst(parts.firstOrNull() ?: "Customer") to
                    if (trimmed.contains(" ")) parts.drop(1).joinToString(" ").let { capFirst(it) } else ""
            } else {
                "Customer" to ""
            }
        } catch (e: Exception) {
            "Customer" to ""
        }
    }

    /**
     * Replace each placeholder in the template with the corresponding value.
     * Placeholders use angle-bracket syntax: <placeholderName>.
     */
    private fun fillTemplate(
        template: String,
        values: Map<String, String>
    ): String {
        var result = template
        for ((key, value) in values) {
            // Replacements run in the map's insertion order, and each pass works on the text so
            // far, so a value that itself contains "<key>" for a later key is replaced too. A
            // placeholder with no entry in the map stays in the SMS as literal text.
            result = result.replace("<$key>", value)
        }
        return result
    }

    internal suspend fun sendAutoReply(
        entity: ParsedMessageEntity,
        matchedOffers: List<Pair<String, String>>
    ) {
        // Any exception is logged and swallowed, so a failed send never reaches the caller.
        try {
            val msisdn = entity.msisdn?.takeIf { !it.isBlank() } ?: run {
                Log.d(tag, "skipped send isBlank=true receipt=${entity.receipt}")
                return
            }

            // A null reply means the policy declined to answer this receipt, so nothing is sent.
            val replyMessage = buildUnmatchedTopUpReply(entity, matchedOffers) ?: run {
                Log.d(tag, "skipped send reason=policy receipt=${entity.receipt}")
                return
            }
            Log.d(tag, "sending autoreply msisdn=$msisdn length=${replyMessage.length}")
            val smsManager = resolveSmsManager()
            sendMessageBridge(smsManager, msisdn, replyMessage)
            Log.d(tag, "autoreply dispatch requested msisdn=$msisdn")
        } catch (error: Exception) {
            Log.e(tag, "autoreply send failed: ${error.message}")
        }
    }

    // Entry points for the senders written beside this class (the *Continuation files).
    internal suspend fun findTemplateMessageBridge(type: TemplateType, offerId: Long?) = findTemplateMessage(type, offerId)
    internal suspend fun buildPlaceholdersBridge(transaction: ParsedMessageEntity) = buildPlaceholders(transaction, null, null, 0)
    internal fun fillTemplateBridge(template: String, values: Map<String, String>) = fillTemplate(template, values)
    internal suspend fun resolveSmsManagerBridge() = resolveSmsManager()
    internal fun sendMessageBridge(smsManager: SmsManager, phone: String, message: String) = sendMessage(smsManager, phone, message)
    internal suspend fun resolveCustomerNameBridge(receipt: String) = resolveCustomerName(receipt)

    /**
     * Send [message] to [phone], sending it as a multipart SMS when
     * [SmsManager.divideMessage] splits it into more than one part.
     */
    private fun sendMessage(smsManager: SmsManager, phone: String, message: String) {
        // divideMessage splits text that is too long for one SMS. Sending the parts as one
        // multipart message lets the receiving phone join them.
        val parts = smsManager.divideMessage(message)
        if (parts.size > 1) {
            Log.d(tag, "[AUTO_REPLY] Sending multipart SMS (${parts.size} parts, " +
                    "${message.length} chars) → $phone")
            // No sent or delivery intents are passed, so neither the send result nor the delivery
            // status is ever reported back.
            smsManager.sendMultipartTextMessage(phone, null, parts, null, null)
        } else {
            smsManager.sendTextMessage(phone, null, message, null, null)
        }
    }
}
