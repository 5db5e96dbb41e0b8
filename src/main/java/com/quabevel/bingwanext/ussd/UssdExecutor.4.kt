package com.quabevel.bingwanext.ussd

import android.content.Context
import android.util.Log
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.worker.RetryTransactionWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.autoreply.OfferRepository
import app.autoreply.StatisticsRepository
import app.autoreply.TransactionRepository
import app.settings.AppSettings

class UssdExecutor(private val context: Context) : UssdCallback {

    private val logTag = "UssdExecutor"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val database: AppDatabase = AppDatabase.getInstance(context)
    private val parsedMessageDao: ParsedMessageDao = database.parsedMessageDao()
    private val transactionRepository = TransactionRepository(context)
    private val offerRepository = OfferRepository(context)
    private val logger = StatisticsRepository(context)
    private val retryConfig = AppSettings(context)
    private val notifier = AutoReplyManager(context)
    private val retryManager = RetryManager(context)

    @Volatile private var dialAttempts = 0

    private suspend fun sendUssdRequest() = UssdUtils.chooseSimSlot(context, retryConfig)

    private suspend fun retryOfferPurchase(
        parsedMessage: ParsedMessageEntity,
        currentOffer: OfferEntity?,
        currentOfferName: String?,
        fallbackOfferName: String?
    ): Boolean {
        // Without a current offer nothing is changed and the caller gets false.
        if (currentOffer == null) return false

        // Guard: don't chain fallbacks — if already on a fallback/topped-up offer, stop
        val currentName = parsedMessage.offerName
        if (currentName != null && currentName.endsWith("(Fallback)")) {
            return false
        }
        if (currentName != null && currentName.endsWith("(Topped Up)")) {
            return false
        }

        if (!AppSettings.isAutoFallbackEnabled(context)) return false

        val targets = AppSettings.getFallbackTargets(context, currentOffer.id)
        if (targets.isEmpty()) return false

        // First configured target that exists and is active
        val fallbackOffer = targets.firstNotNullOfOrNull { targetId ->
            offerRepository.getById(targetId)?.takeIf { it.isActive }
        }

        if (fallbackOffer == null) {
            Log.w(logTag, "No active fallback offer found for offer ${currentOffer.id}")
            return false
        }

        val primaryName = currentOffer.name
        val fallbackName = fallbackOffer.name

        val parsedAmount = fallbackOffer.priceCents / 100L
        val actualPaid = currentOffer.priceCents / 100L

        val resolvedTemplate = AppSettings.resolveUssdTemplate(
            context,
            fallbackOffer.id,
            fallbackOffer.ussdTemplate
        )
        // Schedule an automatic retry for this transaction
        RetryTransactionWorker.schedule(context, parsedMessage.id)

        // The retry count is kept as is, so switching to the fallback does not use up a retry.
        transactionRepository.updateUssdStatus(
            parsedMessage.id,
            "PENDING",
            null,
            null,
            null,
            parsedMessage.retryCount,
            null,
            null
        )
        parsedMessageDao.updateOfferReference(parsedMessage.id, fallbackOffer.id)
        // The "(Fallback)" suffix is what the guard above reads to stop a second fallback, so
        // renaming or dropping it would let fallbacks chain.
        parsedMessageDao.updateOfferName(parsedMessage.id, "$fallbackName (Fallback)")
        parsedMessageDao.updateUssdDialStatus(parsedMessage.id, "PENDING", null)
        notifier.sendFallbackNotification(parsedMessage, primaryName, fallbackName)
        return true
    }

    private suspend fun recommendTopUpOptions(
        parsedMessage: ParsedMessageEntity,
        currentOffer: OfferEntity?,
        currentOfferName: String?,
        fallbackOfferName: String?
    ): Boolean {
        if (currentOffer == null) return false

        if (!AppSettings.isAutoTopupEnabled(context)) return false

        val targets = AppSettings.getTopupTargets(context, currentOffer.id)
        if (targets.isEmpty()) return false

        // Find top-ups: higher-priced offers
        val topUpOptions = targets.mapNotNull { targetId ->
            val offer = offerRepository.getById(targetId) ?: return@mapNotNull null
            if (!offer.isActive) return@mapNotNull null
            // The top-up is the price gap in cents, e.g. current 5000 and target 8000 give 3000.
            // Targets priced equal or lower give 0 or less and are dropped.
            val topUpCents = offer.priceCents - currentOffer.priceCents
            if (topUpCents <= 0) return@mapNotNull null
            Triple(topUpCents, targetId, offer)
        }

        if (topUpOptions.isEmpty()) {
            Log.w(logTag, "No active top-up options found for offer ${currentOffer.id}")
            return false
        }

        val primaryName = currentOffer.name
        val parsedAmount = currentOffer.priceCents / 100L
        for ((topUpCents, _, offer) in topUpOptions) {
            val topUpAmount = topUpCents / 100L
            val optionName = offer.name
            val optionPrice = offer.priceCents / 100L
        }

        // Entries hold offer id, name and top-up in cents, joined by commas, e.g.
        // "TOPUP_OPTIONS:12:Gold:3000,15:Max:5000". Order follows the configured target order.
        val topUpMetadata = "TOPUP_OPTIONS:" + topUpOptions.joinToString(",") { (topUpCents, offerId, topUpOffer) ->
            "$offerId:${topUpOffer.name}:${topUpCents}"
        }

        // Records AWAITING_TOPUP with the listed options. The retry count is passed through
        // unchanged, so recommending does not count as a retry.
        transactionRepository.updateUssdStatus(
            parsedMessage.id,
            "AWAITING_TOPUP",
            System.currentTimeMillis(),
            "ALREADY_RECOMMENDED",
            topUpMetadata,
            parsedMessage.retryCount,
            null,
            fallbackOfferName ?: currentOfferName
        )

        notifier.sendTopUpSuggestion(parsedMessage, topUpOptions.map { (topUpCents, _, offer) ->
            topUpCents to offer.name
        })

        // Runs only after the status and notification, so the dial is cleared once the transaction
        // is left waiting on a top-up choice.
        AccessibilityController.clearPendingDial(parsedMessage.id)
        return true
    }

}
