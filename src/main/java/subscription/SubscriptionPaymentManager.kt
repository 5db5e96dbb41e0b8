package subscription

import app.cloud.SubscriptionNotifier
import app.cloud.SupabaseClient
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import kotlinx.coroutines.delay

class SubscriptionPaymentManager {

    /**
     * Runs one STK push request. The outer instance's fleet fields decide the device count and are
     * cleared after a fleet sync.
     */
    inner class SubscriptionPurchaseRunner(
        private val reference: String?,
        private val transaction: SubscriptionTransactionEntity,
        private val taskCount: Int,
        private val subscription: SubscriptionEntity
    ) {

        suspend operator fun invoke() {
            try {
                val repository = SubscriptionNotifier(appContext)
                repository.connect()
                repository.prepare()
                // With no fleet devices queued, the push is made for one device.
                val totalDevices = if (fleetDeviceIds.isNotEmpty()) fleetTotalDevices else 1
                // Without a caller reference, one is built as "MPESA_" followed by the current
                // epoch millis.
                val requestReference = reference ?: "MPESA_${System.currentTimeMillis()}"
                repository.requestStkPush(requestReference, transaction.planType, transaction.amountKes, taskCount, "MPESA", totalDevices)
                // Single-device purchases stop here. Device sync and the fleet reset apply only to
                // fleet purchases.
                if (fleetDeviceIds.isEmpty()) return
                repository.syncDevices(subscription, fleetDeviceIds)
                // Clearing the fleet state here makes the next purchase default to one device. If
                // the push or the sync throws, the fleet state is kept.
                fleetDeviceIds = emptyList()
                fleetTotalDevices = 1
            } catch (error: Exception) {
                error.message
            }
        }
    }

    /**
     * Polls the payment request row by reference until it reaches a final status or the attempts
     * run out.
     */
    inner class PaymentStatusPoller(
        private val reference: String,
        private val localId: Long,
        private val planDurationMillis: Long,
        private val taskCount: Int
    ) {

        suspend operator fun invoke() {
            // 30 attempts with a 3 s delay each gives roughly 90 s of polling before giving up.
            val maxAttempts = 30
            var attempt = 0
            while (attempt < maxAttempts) {
                // The delay runs before the first fetch, so the first check comes 3 s after the
                // poller starts.
                attempt++
                delay(3000)
                try {
                    val result = SupabaseClient.fetchRows(
                        table = "subscription_payment_requests",
                        query = "id=eq.$reference&select=status,mpesa_receipt,failure_reason"
                    )
                    if (result != null && result.length() > 0) {
                        val row = result.getJSONObject(0)
                        // A missing status reads as PENDING. Statuses other than PAID, FAILED and
                        // EXPIRED keep the loop going.
                        val status = row.optString("status", "PENDING")
                        // mpesa and reason are null when their columns are absent.
                        val mpesa = row.optString("mpesa_receipt", null)
                        val reason = row.optString("failure_reason", null)
                        when (status) {
                            "PAID" -> {
                                confirmPaymentCoroutine(localId, mpesa, planDurationMillis, taskCount)
                                return
                            }
                            "FAILED" -> {
                                transactionDao.updateStatus(localId, "FAILED", System.currentTimeMillis(), "PAYMENT_FAILED", reason ?: "Payment was not completed", null)
                                resultCallback?.invoke(false, reason ?: "Payment was not completed")
                                return
                            }
                            "EXPIRED" -> {
                                transactionDao.updateStatus(localId, "FAILED", System.currentTimeMillis(), "EXPIRED", "Payment request expired", null)
                                resultCallback?.invoke(false, "Payment request expired. Please try again.")
                                return
                            }
                        }
                    }
                } catch (error: Exception) {
                    // A failed fetch or parse costs only that attempt, and the loop keeps polling.
                    error.message
                }
            }
            // The timeout message is sent only if the transaction is still AWAITING_STK, so one
            // whose status changed meanwhile gets no second callback.
            val transaction = transactionDao.getById(localId)
            if (transaction != null && transaction.status == "AWAITING_STK") {
                resultCallback?.invoke(false, "Payment confirmation not received. If you completed payment, it will be processed shortly.")
            }
        }
    }
}
