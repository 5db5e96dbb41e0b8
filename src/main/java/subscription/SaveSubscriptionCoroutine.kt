package subscription

import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import payment.PaymentStore

internal suspend fun SubscriptionPaymentManager.saveSubscriptionCoroutine(
    receipt: String?,
    transaction: SubscriptionTransactionEntity,
    tasks: Int,
    durationMs: Long,
    phoneNumber: String?,
) {
    // Any exception ends the save silently, and pendingItems stay in place unless saveForItems
    // returned.
    try {
        val store = PaymentStore(appContext)
        store.open()
        store.syncPending()
        val itemCount = if (pendingItems.isNotEmpty()) pendingItemCount else 1
        val recordId = receipt ?: "MPESA_" + System.currentTimeMillis()
        store.recordTransaction(recordId, transaction.planType, transaction.amountKes, tasks, "MPESA", itemCount)
        // With no pending items, only the payment record is written and no subscription is
        // created.
        if (pendingItems.isEmpty()) {
            return
        }
        // Split the paid amount evenly across the pending items
        val amountPerItem = transaction.amountKes / pendingItemCount.coerceAtLeast(1)
        val sub = SubscriptionEntity(
            planType = transaction.planType,
            amount = amountPerItem,
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            status = "ACTIVE",
            transactionId = receipt ?: transaction.receipt,
            phoneNumber = phoneNumber,
            remainingTasks = tasks,
            totalTasks = tasks,
        )
        store.saveForItems(sub, pendingItems)
        pendingItems = emptyList()
        pendingItemCount = 1
    } catch (e: Exception) {
    }
}
