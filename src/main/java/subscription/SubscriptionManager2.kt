/*
 * Decides whether the user may run a task, takes task credit from promotions before subscriptions,
 * and can give that credit back. Every read goes through the promotion and subscription DAOs from
 * DatabaseProvider, filtered by TrustedClock.now(). resolveStatus and findActiveEntitlement both
 * rank usable promotions ahead of subscriptions, and isSubscriptionActive adds clock and
 * revalidation checks on top of resolveStatus. consumeTask returns a PaymentTarget naming the row
 * it decremented, and applyConsumeResult takes that same target to increment the row back. After
 * each successful row change a SubscriptionNotifier sync is launched on a new Default scope, is
 * not awaited, and has its exceptions dropped.
 */
package subscription

import android.content.Context
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no fields, so every call reads the database afresh and sees the rows as they are at that
 * moment.
 */
object SubscriptionManager2 {

    /**
     * Returns true only when resolveStatus is ACTIVE, LOW_TASKS or EXPIRING_SOON and neither the
     * tampered-clock check nor the revalidation check below rejects it.
     */
    suspend fun isSubscriptionActive(context: Context): Boolean {
        val status = resolveStatus(context)
        if (status != SubscriptionStatus.ACTIVE && 
            status != SubscriptionStatus.LOW_TASKS && 
            status != SubscriptionStatus.EXPIRING_SOON) {
            return false
        }

        // When TrustedClock reports tampering, an active subscription whose lastValidatedAt is
        // still 0 is refused.
        if (TrustedClock.isClockTampered(context)) {
            val active = fetchActiveSubscription(context)
            if (active != null && active.lastValidatedAt == 0L) {
                return false
            }
        }

        // With no active subscription row, for example when only a promotion grants access, there
        // is nothing to revalidate, so the answer is true.
        val activeSub = fetchActiveSubscription(context) ?: return true
        if (activeSub.lastValidatedAt > 0) {
            val timeSinceValidation = TrustedClock.now() - activeSub.lastValidatedAt
            // Integer division truncates, so 168 hours 59 minutes counts as 168 and passes, while
            // 169 hours fails, but only if TrustedClock.isSynced() also holds.
            val hoursSinceValidation = timeSinceValidation / (60L * 60 * 1000)
            if (hoursSinceValidation > 168 && TrustedClock.isSynced()) {
                return false
            }
        }

        return true
    }

    /**
     * Drops the returned PaymentTarget, so the caller cannot later refund the task through
     * applyConsumeResult.
     */
    suspend fun consumeTaskSilently(context: Context) {
        consumeTask(context)
    }

    /**
     * Tries a TOKEN promotion first, then the active subscription, and the returned target tells
     * applyConsumeResult which row to increment if the task must be refunded.
     */
    suspend fun consumeTask(context: Context): PaymentTarget {
        val now = TrustedClock.now()
        val db = DatabaseProvider.get(context)
        val promoDao = db.promotionDao()
        val subDao = db.subscriptionDao()

        // 1. Prioritize Tokens
        val activeToken = promoDao.getActivePromotionsSync(now)
            .firstOrNull { it.type.equals("TOKEN", ignoreCase = true) && it.remainingValue > 0 }

        if (activeToken != null) {
            // A result of zero rows does not end the call; it falls through to the subscription
            // path.
            val rowsUpdated = promoDao.atomicDecrementValue(activeToken.id)
            if (rowsUpdated > 0) {
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        SubscriptionNotifier(context).syncPromotions()
                    } catch (e: Exception) {
                        // Notification failures are ignored
                    }
                }
                return PaymentTarget.PromoTarget(activeToken.id)
            }
        }

        // 2. Fallback to Subscriptions
        val activeSub = subDao.getActiveSubscriptionSync(now)
        
        // A plan whose planType contains "Go" qualifies even when totalTasks is 0.
        if (activeSub != null && (activeSub.totalTasks > 0 || activeSub.planType.contains("Go", ignoreCase = true))) {
            val rowsUpdated = subDao.atomicDecrementTasks(activeSub.id)
            if (rowsUpdated > 0) {
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        SubscriptionNotifier(context).syncSubscriptions2()
                    } catch (e: Exception) {
                        // Notification failures are ignored
                    }
                }
                return PaymentTarget.SubscriptionTarget(activeSub.id)
            }
        }

        // Reached when no candidate exists or when neither decrement reports a changed row.
        return PaymentTarget.NoneTarget
    }

    suspend fun fetchActiveSubscription(context: Context): SubscriptionEntity? {
        val db = DatabaseProvider.get(context)
        return db.subscriptionDao().getActiveSubscriptionSync(TrustedClock.now())
    }

    suspend fun fetchAllActiveSubscriptions(context: Context): List<SubscriptionEntity> {
        val db = DatabaseProvider.get(context)
        return db.subscriptionDao().getAllActiveSubscriptions(TrustedClock.now())
    }

    /**
     * Maps a status to user text and reads the clock only for EXPIRING_SOON; a null activeSub
     * falls back to generic wording.
     */
    fun describeStatus(status: SubscriptionStatus, activeSub: SubscriptionEntity?): String {
        return when (status) {
            SubscriptionStatus.ACTIVE -> "All systems operational"
            SubscriptionStatus.EXPIRED -> "Top up now to continue processing transactions"
            SubscriptionStatus.NO_TASKS -> "Purchase more tasks to continue"
            SubscriptionStatus.LOW_TASKS -> {
                activeSub?.let { 
                    "You have ${it.remainingTasks} tasks remaining. Top up soon."
                } ?: "Running low on tasks"
            }
            SubscriptionStatus.EXPIRING_SOON -> {
                activeSub?.let {
                    // Truncating division: an endDate 90 minutes ahead shows as 1 hour, and one 30
                    // minutes ahead shows as 0.
                    val hoursRemaining = (it.endDate - TrustedClock.now()) / (60 * 60 * 1000)
                    "Your subscription expires in $hoursRemaining hours. Renew now."
                } ?: "Your subscription is expiring soon"
            }
            SubscriptionStatus.NONE -> "Subscribe to start processing transactions"
        }
    }

    /**
     * Returns a promotion dressed as a SubscriptionEntity when one is usable, otherwise the best
     * stored subscription, or null.
     */
    suspend fun findActiveEntitlement(context: Context): SubscriptionEntity? {
        val now = TrustedClock.now()
        val db = DatabaseProvider.get(context)
        val promoDao = db.promotionDao()

        // 1. Prefer the first usable promotion (TIME-based or with value left)
        val allPromos = promoDao.getActivePromotionsSync(now)
        val bestPromo = allPromos.firstOrNull { 
            it.type.equals("TIME", ignoreCase = true) || it.remainingValue > 0 
        }

        if (bestPromo != null) {
            val isTimeBased = bestPromo.type.equals("TIME", ignoreCase = true)
            // The synthetic entity carries id -1L and totalTasks 0; TIME promotions report 0
            // remaining tasks, and others report their remainingValue.
            return SubscriptionEntity(
                id = -1L,
                planType = "Promo: ${bestPromo.name}",
                totalTasks = 0,
                startDate = now,
                endDate = bestPromo.expiresAt, // Use the actual promo expiration
                remainingTasks = if (isTimeBased) 0 else bestPromo.remainingValue
            )
        }

        val allSubs = fetchAllActiveSubscriptions(context)
        if (allSubs.isEmpty()) return null

        // Keeps only subscriptions whose endDate is still in the future at the same now.
        val timeWallet = allSubs.filter { it.endDate > now }
        if (timeWallet.isEmpty()) return null

        // Go plans never count as unlimited, even with totalTasks 0.
        val unlimited = timeWallet.filter { it.totalTasks == 0 && !it.planType.contains("Go", ignoreCase = true) }
        val taskBased = timeWallet.filter { (it.totalTasks > 0 || it.planType.contains("Go", ignoreCase = true)) && it.remainingTasks > 0 }

        // Unlimited wins, taking the latest endDate; otherwise the plan with the most tasks left,
        // so plans with 5 and 40 remaining pick the one with 40.
        return when {
            unlimited.isNotEmpty() -> unlimited.maxByOrNull { it.endDate }
            taskBased.isNotEmpty() -> taskBased.maxByOrNull { it.remainingTasks }
            else -> null
        }
    }

    suspend fun resolveStatus(context: Context): SubscriptionStatus {
        // Promotions are checked with the same TIME-or-positive-value rule that hasActivePromotion
        // applies.
        val now = TrustedClock.now()
        
        // 1. Active promotions take precedence; TIME promotions use expiresAt as the deadline
        if (hasActivePromotion(context)) {
            val promoDao = DatabaseProvider.get(context).promotionDao()
            val allPromos = promoDao.getActivePromotionsSync(now)
            val bestPromo = allPromos.firstOrNull {
                it.type.equals("TIME", ignoreCase = true) || it.remainingValue > 0
            }
            if (bestPromo != null) {
                // A TOKEN promotion with 1 to 9 remaining is LOW_TASKS; with 10 or more it falls
                // to ACTIVE below.
                if (bestPromo.type.equals("TOKEN", ignoreCase = true) && bestPromo.remainingValue < 10 && bestPromo.remainingValue > 0) return SubscriptionStatus.LOW_TASKS
                if (bestPromo.type.equals("TIME", ignoreCase = true)) {
                    // Truncated hours: 23 hours 59 minutes left gives 23, which is EXPIRING_SOON,
                    // and exactly 24 hours gives ACTIVE.
                    val hoursUntilExpiry = (bestPromo.expiresAt - now) / (1000L * 60 * 60)
                    return if (hoursUntilExpiry < 24) SubscriptionStatus.EXPIRING_SOON else SubscriptionStatus.ACTIVE
                }
                return SubscriptionStatus.ACTIVE
            }
        }

        // 2. Check ALL active subscriptions for balance
        val allSubs = fetchAllActiveSubscriptions(context)
        if (allSubs.isEmpty()) return SubscriptionStatus.NONE

        var status = SubscriptionStatus.NONE
        var foundExpired = false
        var foundNoTasks = false

        // List order matters: the first subscription that sets ACTIVE ends the loop, while
        // LOW_TASKS can still be replaced by ACTIVE from a later row.
        for (sub in allSubs) {
            if (now > sub.endDate) {
                foundExpired = true
                continue
            }
            
            // Unlimited tasks: no task cap and not a Go plan
            if (sub.totalTasks <= 0 && !sub.planType.contains("Go", ignoreCase = true)) {
                status = SubscriptionStatus.ACTIVE
            } else if (sub.remainingTasks <= 0) {
                foundNoTasks = true
            } else if (sub.remainingTasks < 10) {
                if (status != SubscriptionStatus.ACTIVE) status = SubscriptionStatus.LOW_TASKS
            } else {
                status = SubscriptionStatus.ACTIVE
            }
            
            // If we found a solid ACTIVE sub, stop looking
            if (status == SubscriptionStatus.ACTIVE) {
                // A Go plan is never marked EXPIRING_SOON, however close its endDate is.
                val hoursUntilExpiry = (sub.endDate - now) / (1000L * 60 * 60)
                if (hoursUntilExpiry < 24 && !sub.planType.contains("Go", ignoreCase = true)) {
                    status = SubscriptionStatus.EXPIRING_SOON
                }
                break
            }
        }

        // Any usable status found in the loop beats the expired and out-of-tasks flags.
        if (status == SubscriptionStatus.ACTIVE || status == SubscriptionStatus.LOW_TASKS || status == SubscriptionStatus.EXPIRING_SOON) {
            return status
        }

        // If one row is out of tasks and another is expired, NO_TASKS is reported.
        return when {
            foundNoTasks -> SubscriptionStatus.NO_TASKS
            foundExpired -> SubscriptionStatus.EXPIRED
            else -> SubscriptionStatus.NONE
        }
    }

    /**
     * Any exception yields false, which makes resolveStatus skip the promotion branch entirely.
     */
    suspend fun hasActivePromotion(context: Context): Boolean {
        return try {
            val db = DatabaseProvider.get(context)
            val promoDao = db.promotionDao()
            val now = TrustedClock.now()
            val active = promoDao.getActivePromotionsSync(now)
            active.any { it.type.equals("TIME", ignoreCase = true) || it.remainingValue > 0 }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Reverses a consumeTask result by incrementing the same promotion or subscription row;
     * NoneTarget changes nothing.
     */
    suspend fun applyConsumeResult(context: Context, target: PaymentTarget) {
        when (target) {
            is PaymentTarget.NoneTarget -> return
            is PaymentTarget.PromoTarget -> {
                val promo = DatabaseProvider.get(context).promotionDao()
                val rows = promo.atomicIncrementValue(target.promoId)
                // The background sync starts only when the increment reports a changed row.
                if (rows > 0) {
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            SubscriptionNotifier(context).syncPromotions()
                        } catch (e: Exception) {
                            // Notification failures are ignored
                        }
                    }
                }
            }
            is PaymentTarget.SubscriptionTarget -> {
                val sub = DatabaseProvider.get(context).subscriptionDao()
                val rows = sub.atomicIncrementTasks(target.subscriptionId)
                // As with the promotion branch, the sync is skipped when no subscription row
                // changed.
                if (rows > 0) {
                    CoroutineScope(Dispatchers.Default).launch {
                        try {
                            SubscriptionNotifier(context).syncSubscriptions2()
                        } catch (e: Exception) {
                            // Notification failures are ignored
                        }
                    }
                }
            }
        }
    }
}
