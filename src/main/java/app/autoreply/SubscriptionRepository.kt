package app.autoreply

import com.quabevel.bingwanext.data.local.dao.SubscriptionDao
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import subscription.TrustedClock

/** The held subscriptions, dated by the trusted clock. */
class SubscriptionRepository(private val subscriptionDao: SubscriptionDao) {

    suspend fun saveSubscription(subscription: SubscriptionEntity): Long = subscriptionDao.insert(subscription)

    /** The active subscription that runs longest, read when collected. */
    fun getActiveSubscription(): Flow<SubscriptionEntity?> = flow {
        emit(subscriptionDao.getActiveSubscriptionSync(TrustedClock.now()))
    }

    /** Marks subscriptions whose end date has passed as no longer active. */
    suspend fun expireOldSubscriptions() {
        val now = TrustedClock.now()
        subscriptionDao.getAllSubscriptionsSync().filter { it.isActive && it.endDate <= now }
            .forEach { subscriptionDao.update(it.copy(isActive = false, updatedAt = now)) }
    }

    /** Ends every active subscription now (the user cancelled). */
    suspend fun expireAllActiveSubscriptions() {
        val now = TrustedClock.now()
        subscriptionDao.getAllActiveSubscriptions(now)
            .forEach { subscriptionDao.update(it.copy(isActive = false, endDate = now, updatedAt = now)) }
    }
}
