package com.quabevel.bingwanext.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.telephony.SmsMessage
import app.diagnostics.AnomalyReporter
import app.discovery.SmsConfirmationStore
import app.orders.ChatReplyGenerator
import app.sms.parser.ReversalNotice
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import subscription.ReversalManager
import subscription.SubscriptionPaymentManager

class SmsBroadcastReceiver : BroadcastReceiver() {
    object MessageBodyExtractor {
        fun messageBody(message: SmsMessage): CharSequence = message.messageBody
    }
    
    object OfferNameLabel {
        fun nameLabel(offer: OfferEntity): CharSequence = offer.name
    }
    
    object OfferPriceLabel {
        fun priceLabel(offer: OfferEntity): CharSequence = "KES ${offer.priceCents / 100.0}"
    }
    
    object PaymentSummaryFormatter {
        fun paymentSummary(pair: Pair<Long, String>): CharSequence {
            val (amount, name) = pair
            return "Ksh ${String.format("%.0f", amount.toDouble() / 100)} for $name"
        }
    }
    
    class OfferKeyMapper(private val base: Long) {
        fun offerKey(offer: OfferEntity): CharSequence = "${offer.priceCents - base}:${offer.id}"
    }
    
    object PairTextMapper {
        fun pairText(it: Pair<Long, String>): CharSequence = it.second
    }
    
    class PriceCentsComparator : Comparator<OfferEntity> {
        override fun compare(o1: OfferEntity, o2: OfferEntity): Int = compareValues(o1.priceCents, o2.priceCents)
    }
    
    class ResultCallback(private val pending: SmsConfirmationStore.PendingConfirmation) : (Boolean, String) -> Unit {
        override fun invoke(success: Boolean, message: String) {
            // The outcome needs no further handling here.
        }
    }
    
    
    class LatchReversalTask(
        private val context: Context,
        private val notice: ReversalNotice
    ) {
        suspend fun execute() {
            try {
                val appContext = context.applicationContext
                ReversalManager.processReversal(appContext, notice)
            } catch (e: Exception) {
                AnomalyReporter.reportError(
                    category = AnomalyCategory.PARSE,
                    message = "Failed to latch reversal for ${notice.receipt}",
                    throwable = e,
                    metadata = mapOf("receipt" to notice.receipt)
                )
            }
        }
    }
class ProcessPendingPaymentTask(
        private val context: Context,
        private val smsBody: String,
        private val isPaidToSms: Boolean,
        private val isAwaitingSms: Boolean,
        private val isTopUpSms: Boolean
    ) {
        suspend fun execute() {
            try {
                val txDao = DatabaseProvider.get(context).subscriptionTransactionDao()

                val awaitingTxs = txDao.getByStatuses(listOf("AWAITING_SMS"))
                val tx = awaitingTxs ?: return

                val configDao = DatabaseProvider.get(context).appConfigDao()
                val paymentManager = SubscriptionPaymentManager(context)

                if (!isPaidToSms) {
                    if (isAwaitingSms || isTopUpSms) {
                        paymentManager.resolvePendingTransactions(false, null, smsBody.take(200))
                    }
                    return
                }

                val amountMatch = Regex("""Ksh([\d,]+\.\d{2})\s+paid to""", RegexOption.IGNORE_CASE).find(smsBody)
                val extractedAmount = (amountMatch?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull())?.toInt()

                val businessMatch = Regex("""paid to\s+(.+?)(?:\.|\s+on\s)""", RegexOption.IGNORE_CASE).find(smsBody)
                val extractedBusiness = businessMatch?.groupValues?.get(1)?.trim()

                val expectedBusiness = configDao.getValue("mpesa_business_name")

                if (extractedAmount == tx.amountKes) {
                    val merchantMatch = expectedBusiness.isNullOrBlank() ||
                            extractedBusiness.isNullOrBlank() ||
                            extractedBusiness.equals(expectedBusiness, ignoreCase = true)

                    if (merchantMatch) {
                        val receipt = Regex("""^([A-Z][A-Z0-9]{9})""").find(smsBody.trim())?.groupValues?.get(1)
                        paymentManager.resolvePendingTransactions(true, receipt, null)
                    } else {
                        paymentManager.resolvePendingTransactions(false, null, "Payment went to wrong business: $extractedBusiness")
                    }
                }
            } catch (e: Exception) {
                // Payment matching failures are ignored.
            }
        }
    }
class ProcessByAppModeTask(
        private val context: Context,
        private val receiver: SmsBroadcastReceiver,
        private val smsBody: String
    ) {
        suspend fun execute() {
            try {
                val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

                when (appMode) {
                    "WORKER" -> receiver.confirmSafaricomSmsStatic(context, smsBody)
                    else -> receiver.confirmPendingStatic(context, smsBody)
                }
            } catch (e: Exception) {
            }
        }
    }
class ChatVisibleOfferIds(private val database: AppDatabase) {
        suspend fun load(): List<Long> {
            return database.offerDao().getChatVisible().map { it.id }
        }
    }
class SendSmsTask(
        private val context: Context,
        private val to: String,
        private val message: String
    ) {
        suspend fun execute() {
            try {
                val generator = ChatReplyGenerator(context)
                val reply = generator.generateReply(to, message, null)

                if (reply.wasHandled && reply.smsReply != null) {
                    // Send the SMS back
                    val smsManager = android.telephony.SmsManager.getDefault()
                    val parts = smsManager.divideMessage(reply.smsReply)
                    if (parts.size > 1) {
                        smsManager.sendMultipartTextMessage(to, null, parts, null, null)
                    } else {
                        smsManager.sendTextMessage(to, null, reply.smsReply, null, null)
                    }
                }
            } catch (e: Exception) {
                // Reply failures are ignored.
            }
        }
    }
}
