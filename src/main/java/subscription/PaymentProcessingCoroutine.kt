package subscription

import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ussd.SilentUssdDialer
import com.quabevel.bingwanext.ussd.UssdUtils
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.settings.AppSettings

internal suspend fun SubscriptionPaymentManager.processPaymentCoroutine(settings: AppSettings, dialer: SilentUssdDialer, ussdCode: String, phone: String, count: Int) {
    // Only one payment may run at a time; a second caller gets a failure callback and returns
    // before dialing or writing any status.
    if (!SubscriptionPaymentManager.tryAcquire()) {
        resultCallback?.invoke(false, "A payment is already being processed. Please wait.")
        return
    }
    // Logs only when the job ends with a cause, such as cancellation or failure; normal completion
    // passes null.
    coroutineContext[Job]?.invokeOnCompletion { cause ->
        if (cause != null) subscription.ErrorLogger.logError(cause)
    }
    val simSlot = UssdUtils.chooseSimSlot(appContext, settings)
    val result = SubscriptionPaymentManager.sendUssd { dialer.dial(ussdCode, simSlot) }
    if (result.success) {
        // A null response becomes empty, so no keyword matches and the failure branch maps it to
        // PAYMENT_FAILED.
        val response = result.response ?: ""
        val resultMasked = maskPhoneNumber(response, phone)
        // Check for success keywords (English and Swahili)
        val isSuccess = listOf(
            "transferred", "sent", "successful", "umetuma", "imetumwa", "imefanikiwa", "imetumika"
        ).any { response.contains(it, ignoreCase = true) } &&
            !response.contains("unsuccessful", ignoreCase = true) &&
            !response.contains("haijafanikiwa", ignoreCase = true)
        // The exclusions are needed because "unsuccessful" contains "successful", which would
        // otherwise count a failure as success.
        if (isSuccess) {
            val sub = pendingSubscription
            if (sub != null) {
                val dao = DatabaseProvider.get(appContext).subscriptionDao()
                // Go plans match case-insensitively and stack quotas: existing 10 remaining of 20
                // plus a 15-task purchase gives 25 of 35, ending at the later end date.
                if (sub.planType.equals("Go", ignoreCase = true)) {
                    val activeList = dao.getAllActiveSubscriptions(TrustedClock.now())
                    val existing = activeList.firstOrNull { it.planType.equals("Go", ignoreCase = true) }
                    if (existing == null) {
                        repo.saveSubscription(sub.copy(status = "ACTIVE"))
                        CoroutineScope(Dispatchers.IO).launch {
                            retrySaveSubscription(sub)
                        }
                    } else {
                        val updated = existing.copy(
                            amount = existing.amount + sub.amount,
                            endDate = maxOf(existing.endDate, sub.endDate),
                            transactionId = sub.transactionId,
                            remainingTasks = existing.remainingTasks + sub.totalTasks,
                            totalTasks = existing.totalTasks + sub.totalTasks,
                        )
                        dao.update(updated)
                        CoroutineScope(Dispatchers.IO).launch {
                            retrySaveSubscription(sub)
                        }
                    }
                } else {
                    // Check for existing active subscription of the same plan type
                    val activeList = dao.getAllActiveSubscriptions(TrustedClock.now())
                    // Exact-case match. The new purchase's length is added to the existing end
                    // date, so an end at day 30 plus a 7-day purchase ends at day 37.
                    val existing = activeList.firstOrNull { it.planType == sub.planType }
                    if (existing == null) {
                        // No active subscription of this type.
                        repo.saveSubscription(sub.copy(status = "ACTIVE"))
                    } else {
                        // Extend/Stack days, do NOT stack quotas (remainingTasks/totalTasks).
                        val extra = sub.endDate - sub.startDate
                        val updated = existing.copy(
                            amount = existing.amount + sub.amount,
                            endDate = existing.endDate + extra,
                            transactionId = sub.transactionId,
                            // remainingTasks and totalTasks are NOT updated.
                        )
                        dao.update(updated)
                    }
                    // Unlike the Go branches, this retry also receives count.
                    CoroutineScope(Dispatchers.IO).launch {
                        retrySaveSubscription(sub, count)
                    }
                }
            }
            // The transaction status is recorded even when pendingSubscription is null.
            database.updateStatus(
                transactionId = transactionId,
                status = "SUCCESS",
                timestamp = System.currentTimeMillis(),
                errorCode = null,
                userFriendlyMessage = null,
                ussdResponse = resultMasked,
            )
            resultCallback?.invoke(true, "Subscription Activated Successfully!")
            // Each terminal path clears pending state so a later call cannot reuse this
            // subscription or transaction id.
            pendingSubscription = null
            transactionId = 0L
            return
        } else {
            // Map the failure text to an error code
            val failureReason =
                when {
                    // The first matching list wins, so a response with both "insufficient" and
                    // "limit exceeded" maps to INSUFFICIENT_AIRTIME.
                    listOf(
                        "insufficient",
                        "low airtime",
                        "not enough",
                        "haitoshi",
                        "salio haitoshi",
                    ).any { response.contains(it, ignoreCase = true) } -> "INSUFFICIENT_AIRTIME"

                    listOf(
                        "maximum transfer",
                        "limit exceeded",
                        "kiwango cha juu",
                    ).any { response.contains(it, ignoreCase = true) } -> "TRANSFER_LIMIT_EXCEEDED"

                    listOf(
                        "less than the minimum amount",
                        "kiwango cha chini",
                    ).any { response.contains(it, ignoreCase = true) } -> "MINIMUM_AMOUNT_ERROR"

                    else -> "PAYMENT_FAILED"
                }
            database.updateStatus(
                transactionId = transactionId,
                status = "FAILED",
                timestamp = System.currentTimeMillis(),
                errorCode = failureReason,
                userFriendlyMessage = resultMasked,
                ussdResponse = resultMasked,
            )
            // The database gets the masked text, but the callback receives the raw response.
            resultCallback?.invoke(false, response)
            pendingSubscription = null
            transactionId = 0L
            return
        }
    } else {
        // The USSD call itself failed, so no response text exists to store.
        database.updateStatus(
            transactionId = transactionId,
            status = "FAILED",
            timestamp = System.currentTimeMillis(),
            errorCode = "USSD_ERROR",
            userFriendlyMessage = result.errorMessage,
            ussdResponse = null,
        )
        resultCallback?.invoke(false, result.errorMessage ?: "USSD Error")
        pendingSubscription = null
        transactionId = 0L
        return
    }
}
