/*
 * Shows subscription data to the UI as LiveData and drives payments for subscription plans.
 * purchasePlan or loadTransaction records the amount and plan type, then starts a payment through
 * SubscriptionPaymentManager. The manager reports back through the resultCallback set in init. On
 * a final success, and only when pendingSubscriptions holds device ids, renewSubscription builds a
 * new subscription record, pushes it to those devices and resets the shared purchase state.
 * Separately, a background loop runs the notifier syncs every 30 seconds for the life of the
 * ViewModel.
 */
package app.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.autoreply.SubscriptionRepository
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import subscription.SubscriptionPaymentManager
import subscription.TrustedClock

class SubscriptionViewModel2(application: Application) : AndroidViewModel(application) {

    private val subscriptionManager = SubscriptionPaymentManager(application)
    private val transactionDao = DatabaseProvider.get(application).subscriptionTransactionDao()
    /**
     * Each stored subscription transaction is turned into a TransactionWithOffer. Fields with no
     * source row get fixed values such as null, 0 or false. The amount becomes cents, so 150 KES
     * becomes 15000. It is widened to Long before multiplying so that large amounts cannot
     * overflow Int.
     */
    val transactions: LiveData<List<TransactionWithOffer>> = transactionDao.observeAll().map { list ->
        list.map { st ->
            TransactionWithOffer(
                id = st.id,
                receipt = st.receipt,
                amountCents = st.amountKes.toLong() * 100,
                msisdn = "Quabevel Account",
                customerName = "Subscription Payment",
                offerName = st.planDetails,
                raw = st.planDetails,
                receivedAt = st.createdAt,
                ussdDialedAt = st.createdAt,
                ussdCompletedAt = st.completedAt,
                status = st.status,
                errorType = st.errorType,
                errorMessage = st.errorMessage,
                retryCount = st.retryCount,
                nextRetryAt = null,
                offerId = null,
                priority = 0,
                finalUssdResponse = st.ussdResponse,
                commissionProcessed = false,
                commissionCents = 0L,
                mpesaTimestamp = null,
                offerCategory = "SUBSCRIPTION"
            )
        }
    }.asLiveData()
    private val repository = SubscriptionRepository(
        DatabaseProvider.get(application).subscriptionDao()
    )

    val subscriptions = repository.getActiveSubscription().asLiveData()
    /**
     * TrustedClock.now() is evaluated once, when the ViewModel is built. The cutoff passed to
     * getActivePromotions therefore stays fixed for as long as this ViewModel lives.
     */
    val promotions = DatabaseProvider.get(application).promotionDao().getActivePromotions(TrustedClock.now()).asLiveData()
    /**
     * The flow emits a single read of getActivePlans, so later changes to the plan table are not
     * picked up. An empty result is replaced by the four built-in plans from buildDefaultPlans.
     */
    val plans: LiveData<List<SubscriptionPlanEntity>> = 
        flow { emit(DatabaseProvider.get(application).subscriptionPlanDao().getActivePlans()) }
            .map { list -> if (list.isEmpty()) buildDefaultPlans() else list }
            .asLiveData()
    /**
     * Each mutable holder is private and exposed only through a read-only LiveData, so only this
     * class posts message, loading and submitting values.
     */
    private val mutableMessage = MutableLiveData<String?>()
    val message: LiveData<String?> = mutableMessage
    private val mutableLoading = MutableLiveData<Boolean>(false)
    val loading: LiveData<Boolean> = mutableLoading
    private val mutableSubmitting = MutableLiveData(false)
    val submitting: LiveData<Boolean> = mutableSubmitting
    
    /**
     * The result callback renews only when this list is non-empty, and it clears the list
     * afterwards. purchasePlan and loadTransaction also clear it, so device ids must be assigned
     * after those calls to take effect.
     */
    var pendingSubscriptions: List<String> = emptyList()
    var quantity = 1
    /**
     * amountKes and selectedPlanType hold the in-flight purchase. They are set when a payment
     * starts and reset after a renewal or a failed start. The callback reads selectedPlanType to
     * choose which subscription to extend.
     */
    private var amountKes = 0
    private var selectedPlanType: String = ""

    /**
     * Three steps run in order: old subscriptions are expired in a coroutine, polling starts, and
     * then the payment result callback is installed.
     */
    init {
        viewModelScope.launch {
            repository.expireOldSubscriptions()
        }
        pollPendingTransactions()
        // The callback launches in viewModelScope, which runs on the main dispatcher, so setting
        // LiveData .value here is allowed. A message containing "Waiting for confirmation" marks
        // an interim report: it updates the message but does not trigger a renewal even when
        // success is true.
        subscriptionManager.resultCallback = { success, msg ->
            viewModelScope.launch {
                mutableLoading.value = false
                mutableMessage.value = msg
                val isWaiting = msg.contains("Waiting for confirmation", ignoreCase = true)
                if (success && pendingSubscriptions.isNotEmpty() && !isWaiting) {
                    renewSubscription(pendingSubscriptions, selectedPlanType)
                    pendingSubscriptions = emptyList()
                }
            }
        }
    }

    /**
     * Runs after a confirmed payment. It picks one currently active subscription and writes a
     * fresh record with the duration of the chosen plan. It then sends that record to the given
     * fleet devices.
     */
    private fun renewSubscription(fleetDeviceIds: List<String>, planType: String) {
        viewModelScope.launch {
            try {
                // Create subscription record using purchased plan
                val activeSubscriptions = DatabaseProvider.get(getApplication()).subscriptionDao()
                    .getAllActiveSubscriptions(TrustedClock.now())
                
                // Match exact plan type from the database, or fallback to contains, or latest
                val subscription = if (planType.isNotBlank()) {
                    // Matching goes from strictest to loosest. First an exact case-insensitive
                    // match, then a stored type that contains the requested one, then the newest
                    // by createdAt. For example, a request for "week" does not match "Weekly"
                    // exactly, but the second step finds it.
                    activeSubscriptions.firstOrNull { it.planType.equals(planType, ignoreCase = true) }
                        ?: activeSubscriptions.firstOrNull { it.planType.contains(planType, ignoreCase = true) }
                        ?: activeSubscriptions.maxByOrNull { it.createdAt }
                } else {
                    activeSubscriptions.maxByOrNull { it.createdAt }
                }

                if (subscription != null) {
                    // Calculate dynamic end date based on the clicked plan duration
                    val durationMs = when {
                        // The checks run in order and the first match wins. "Weekly" yields 7 × 24
                        // × 60 × 60 × 1000 = 604,800,000 ms. A type matching none of the three
                        // words reuses the matched subscription's own length.
                        planType.contains("Daily", true) -> 24L * 60 * 60 * 1000
                        planType.contains("Week", true) -> 7L * 24 * 60 * 60 * 1000
                        planType.contains("Month", true) -> 30L * 24 * 60 * 60 * 1000
                        else -> subscription.endDate - subscription.startDate
                    }
                    
                    val now = TrustedClock.now()
                    // The new record starts at the current trusted time rather than at the old
                    // endDate, so time left on the matched subscription is not added.
                    val extendedSubscription = SubscriptionEntity(
                        planType = subscription.planType,
                        startDate = now,
                        endDate = now + durationMs,
                        remainingTasks = subscription.remainingTasks,
                        totalTasks = subscription.totalTasks
                    )
                    // pushFleetSubscription returns how many devices received the record. A
                    // message appears only when that count is above zero: 1 gives "device" and 3
                    // gives "devices".
                    val recipients = SubscriptionNotifier(getApplication())
                        .pushFleetSubscription(extendedSubscription, fleetDeviceIds)
                    if (recipients > 0) {
                        mutableMessage.value = "Subscription sent to $recipients device${if (recipients > 1) "s" else ""}"
                    }
                }
            } catch (e: Exception) {
                // The exception is swallowed here, so a failed renewal posts no message to the UI.
                e.message
            } finally {
                // This cleanup runs whether or not a subscription matched or an error occurred. It
                // resets the purchase state and the manager's fleet fields to one device with no
                // ids, so the next purchase starts from defaults.
                quantity = 1
                amountKes = 0
                selectedPlanType = ""
                subscriptionManager.fleetDeviceIds = emptyList()
                subscriptionManager.fleetTotalDevices = 1
            }
        }
    }

    /**
     * The UI must call this to clear submitting. The payment callback clears only loading, so
     * submitting stays true until then.
     */
    fun finishSubmitting() {
        mutableSubmitting.value = false
    }

    /**
     * Re-dispatches a stored transaction. Its amount and plan type are restored from the row so
     * that the later callback renews the right plan. If the row is missing, the amount becomes 0
     * and the plan type empty, but dispatchPayment is still called.
     */
    fun loadTransaction(transactionId: Long) {
        mutableLoading.value = true
        mutableSubmitting.value = true

        viewModelScope.launch {
            try {
                val transaction = DatabaseProvider.get(getApplication()).subscriptionTransactionDao().getById(transactionId)
                pendingSubscriptions = emptyList()
                quantity = 1
                amountKes = transaction?.amountKes ?: 0
                selectedPlanType = transaction?.planType ?: ""
                subscriptionManager.dispatchPayment(transactionId)
            } catch (e: Exception) {
                mutableLoading.value = false
                mutableMessage.value = "Error: ${e.message}"
                pendingSubscriptions = emptyList()
                quantity = 1
                amountKes = 0
                selectedPlanType = ""
            }
        }
    }

    /**
     * The local expiry must succeed first: on failure it reports an error and stops before any
     * device sync. A failure while cancelling device subscriptions is ignored, and the success
     * message is still posted.
     */
    fun cancelSubscription() {
        viewModelScope.launch {
            try {
                repository.expireAllActiveSubscriptions()
            } catch (e: Exception) {
                mutableMessage.value = "Error cancelling subscription: ${e.message}"
                return@launch
            }
            try {
                val notifier = SubscriptionNotifier(getApplication())
                notifier.cancelDeviceSubscriptions()
            } catch (e: Exception) {
                // A failed sync does not fail the cancellation
                e.message
            }
            mutableMessage.value = "Subscription cancelled successfully"
        }
    }

    fun cancelTransaction(transactionId: Long) {
        viewModelScope.launch {
            try {
                // The success message is set only if cancelTransaction returns without throwing;
                // any exception becomes an "Error:" message instead.
                subscriptionManager.cancelTransaction(transactionId)
                mutableMessage.value = "Transaction cancelled"
            } catch (e: Exception) {
                mutableMessage.value = "Error: ${e.message}"
            }
        }
    }

    fun purchasePlan(
        planType: String, 
        amountKes: Int, 
        paymentMethod: String = "SAMBAZA", 
        phoneNumber: String = "", 
        fleetDeviceIds: List<String> = emptyList()
    ) {
        // The flags and purchase state are set synchronously, before the coroutine starts. The UI
        // therefore sees loading and submitting at once, and the callback sees the current plan
        // type even if it fires quickly.
        mutableLoading.value = true
        mutableSubmitting.value = true
        pendingSubscriptions = emptyList()
        quantity = 1
        // The parameter amountKes shadows the field, so this.amountKes is needed to write the
        // field. The catch block below uses the labelled this for the same reason.
        this.amountKes = amountKes
        this.selectedPlanType = planType
        
        subscriptionManager.fleetDeviceIds = emptyList()
        subscriptionManager.fleetTotalDevices = 1

        viewModelScope.launch {
            try {
                // Uppercasing makes "mpesa" and "Mpesa" both select STK push. Every other value,
                // including typos, falls through to the USSD path.
                if (paymentMethod.uppercase() == "MPESA") {
                    // A blank phone number ends the attempt before any payment call. Loading is
                    // cleared, but submitting stays true until finishSubmitting is called.
                    if (phoneNumber.isBlank()) {
                        mutableLoading.value = false
                        mutableMessage.value = "Please enter your M-PESA phone number"
                        return@launch
                    }
                    subscriptionManager.initiateStkPush(planType, amountKes, phoneNumber)
                } else {
                    // Default to Sambaza USSD
                    subscriptionManager.initiateUssdPayment(planType, amountKes)
                }
            } catch (e: Exception) {
                // A failed start undoes every field set above, so a later callback cannot renew
                // using the stale plan type.
                mutableLoading.value = false
                mutableMessage.value = "Error: ${e.message}"
                pendingSubscriptions = emptyList()
                quantity = 1
                this@SubscriptionViewModel2.amountKes = 0
                selectedPlanType = ""
                subscriptionManager.fleetDeviceIds = emptyList()
                subscriptionManager.fleetTotalDevices = 1
            }
        }
    }

    private fun pollPendingTransactions() {
        // This runs on the IO dispatcher and loops until viewModelScope is cancelled when the
        // ViewModel is cleared. delay is also a cancellation point, so the loop stops within one
        // wait.
        viewModelScope.launch(Dispatchers.IO) {
            val notifier = SubscriptionNotifier(getApplication())
            // Sync every 30 seconds while the scope is active
            while (isActive) {
                // Both syncs share one try block. If syncSubscriptions throws, syncSubscriptions2
                // is skipped for that round and runs again 30 seconds later.
                try {
                    notifier.syncSubscriptions()
                    notifier.syncSubscriptions2()
                } catch (e: Exception) {
                    e.message
                }
                kotlinx.coroutines.delay(30_000)
            }
        }
    }

    /**
     * These are used only when the plan table has no active plans. The time plans' durationHours
     * of 24, 168 and 720 match one, seven and thirty days. The tokens plan carries minAmount and
     * tasksPerKes instead of a duration, and its description states KES 1 buys 6 tasks.
     */
    private fun buildDefaultPlans(): List<SubscriptionPlanEntity> {
        return listOf(
            SubscriptionPlanEntity(
                id = "default-daily",
                slug = "daily",
                name = "Daily Subscription",
                type = "time",
                priceKes = 30,
                durationHours = 24,
                description = "Unlimited use for 24 hours",
                icon = "clock",
                color = "#f59e0b",
                sortOrder = 1
            ),
            SubscriptionPlanEntity(
                id = "default-weekly",
                slug = "weekly",
                name = "1 Week Subscription",
                type = "time",
                priceKes = 200,
                durationHours = 168,
                description = "Unlimited use for 7 days",
                icon = "calendar",
                color = "#3b82f6",
                sortOrder = 2,
                isFeatured = true
            ),
            SubscriptionPlanEntity(
                id = "default-monthly",
                slug = "monthly",
                name = "1 Month Subscription",
                type = "time",
                priceKes = 900,
                durationHours = 720,
                description = "Unlimited use for 30 days",
                icon = "calendar-check",
                color = "#8b5cf6",
                sortOrder = 3
            ),
            SubscriptionPlanEntity(
                id = "default-go-plan",
                slug = "go_plan",
                name = "Go Plan",
                type = "tokens",
                priceKes = 1,
                minAmount = 5,
                tasksPerKes = 6,
                description = "Pay per use: KES 1 = 6 USSD tasks",
                icon = "zap",
                color = "#10b981",
                sortOrder = 4
            )
        )
    }
}
