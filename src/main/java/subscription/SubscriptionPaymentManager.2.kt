package subscription

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.autoreply.SubscriptionRepository
import app.cloud.DeviceInfoProvider
import app.cloud.SubscriptionNotifier
import app.cloud.SupabaseClient
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.SilentUssdDialer
import com.quabevel.bingwanext.ussd.UssdCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles subscription payments via M-PESA STK Push or a USSD (Sambaza)
 * transfer, and activates or extends the subscription once the payment
 * is confirmed.
 *
 * The companion holds a single-flight lock for payment USSD sessions,
 * shared by every caller that dials a payment USSD.
 */
class SubscriptionPaymentManager(private val context: Context) : UssdCallback {

    companion object {
        /** Single-flight lock for payment USSD sessions. */
        private val inFlight = AtomicBoolean(false)

        fun tryAcquire(): Boolean = inFlight.compareAndSet(false, true)

        fun release() {
            inFlight.set(false)
        }

        /**
         * Runs [block] and waits up to [timeoutMs] for its USSD result;
         * returns a failed result when nothing arrives in time.
         */
        suspend fun sendUssd(
            timeoutMs: Long = 20000L,
            block: suspend () -> SilentUssdDialer.UssdResult?
        ): SilentUssdDialer.UssdResult =
            AccessibilityController.awaitUssdResult {
                withTimeoutOrNull(timeoutMs) { block() }
            } ?: SilentUssdDialer.UssdResult(
                false,
                error = "USSD timed out after ${timeoutMs / 1000}s with no carrier response"
            )
    }

    private val transactionDao = DatabaseProvider.get(context).subscriptionTransactionDao()
    private val configDao = DatabaseProvider.get(context).appConfigDao()
    private val planDao = DatabaseProvider.get(context).subscriptionPlanDao()
    private val prefs = context.getSharedPreferences("fleet_purchase", Context.MODE_PRIVATE)
    private val repository = SubscriptionRepository(DatabaseProvider.get(context).subscriptionDao())

    var fleetDeviceIds: List<String>
        get() {
            val csv = prefs.getString("fleet_device_ids", null) ?: return emptyList()
            return csv.split(",").filter { it.isNotBlank() }
        }
        set(value) = prefs.edit().putString("fleet_device_ids", value.joinToString(",")).apply()

    var fleetTotalDevices: Int
        get() = prefs.getInt("fleet_total_devices", 1)
        set(value) = prefs.edit().putInt("fleet_total_devices", value).apply()

    var resultCallback: ((success: Boolean, message: String) -> Unit)? = null
    private var pendingSubscription: SubscriptionEntity? = null
    private var transactionId: Long = 0L
    private var timeoutJob: Job? = null

    /**
     * Starts (or restarts) the job that follows an STK Push transaction
     * and activates the subscription once a receipt has been recorded.
     * Cancels any previous job.
     */
    private fun launchStatusPoll(
        requestId: String,
        transactionId: Long,
        durationMs: Long,
        tasks: Int
    ) {
        timeoutJob?.cancel()
        timeoutJob = CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                delay(5_000L)
                val item = transactionDao.getById(transactionId) ?: return@launch
                val receipt = item.mpesaReceipt ?: continue
                confirmPayment(transactionId, receipt, durationMs, tasks)
                return@launch
            }
        }
    }

    /**
     * Returns the subscription duration in milliseconds.
     */
    private fun getPlanDurationMillis(plan: SubscriptionPlanEntity?, planName: String): Long {
        val hours = if (plan != null) {
            if (plan.type == "tokens") {
                plan.durationHours ?: 365 * 24
            } else {
                plan.durationHours ?: when {
                    planName.startsWith("Week", true) -> 168
                    planName.startsWith("Month", true) -> 720
                    else -> 24
                }
            }
        } else {
            when {
                planName.startsWith("Month", true) -> 30 * 24
                planName.startsWith("Week", true) -> 7 * 24
                else -> 24
            }
        }
        return hours * 60L * 60L * 1000L
    }

    private fun calculateTaskCount(plan: SubscriptionPlanEntity?, planName: String, amountKes: Int): Int {
        if (plan != null) {
            return if (plan.type == "tokens") {
                amountKes * (plan.tasksPerKes ?: 6)
            } else {
                0
            }
        }
        return if (planName.startsWith("Go", true)) amountKes * 6 else 0
    }

    /**
     * Normalises common Kenyan phone number formats to 2547XXXXXXXX / 2541XXXXXXXX.
     * Returns null if the number is not valid.
     */
    private fun normalizePhone(raw: String): String? {
        var phone = raw.replace(Regex("[\\s\\-\\+]"), "")
        if (phone.startsWith("07") || phone.startsWith("01")) {
            phone = "254" + phone.substring(1)
        }
        if (phone.startsWith("2540")) {
            phone = "254" + phone.substring(4)
        }

        if (!phone.matches(Regex("^254[17]\\d{8}$"))) return null
        return phone
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Replaces the given phone number with "Quabevel Account" in this text.
     */
    private fun String.redactPhone(phone: String): String {
        var result = this.replace(phone, "Quabevel Account")
        // Also replace the 254 form of a number given with a leading 0
        if (phone.startsWith("0")) {
            val without0 = phone.substring(1)
            val withKe = "254$without0"
            result = result.replace(withKe, "Quabevel Account")
        }
        return result
    }

    /**
     * Marks the transaction SUCCESS and activates the subscription.
     *
     * Time-based plans: adds durationMs to the endDate of an active
     *   subscription of the same plan type, or saves a new one.
     * Token plans (Go): adds tasks to the active Go subscription, or
     *   saves a new one.
     */
    private suspend fun confirmPayment(transactionId: Long, mpesaReceipt: String?, durationMs: Long, tasks: Int) {
        transactionDao.updateStatus(
            transactionId,
            "SUCCESS",
            System.currentTimeMillis(),
            null,
            null,
            "M-PESA Confirmed: $mpesaReceipt"
        )

        if (mpesaReceipt != null) {
            transactionDao.updateMpesaReceipt(transactionId, mpesaReceipt)
        }

        val tx = transactionDao.getById(transactionId) ?: return
        val amountPerDevice = tx.amountKes / fleetTotalDevices.coerceAtLeast(1)
        val sub = SubscriptionEntity(
            planType = tx.planType,
            amount = amountPerDevice,
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            status = "ACTIVE",
            transactionId = mpesaReceipt ?: tx.receipt,
            paymentMethod = configDao.getValue("app_owner_till") ?: "",
            remainingTasks = tasks,
            totalTasks = tasks
        )

        val subscriptionDao = DatabaseProvider.get(context).subscriptionDao()
        if (tx.planType.startsWith("Go", ignoreCase = true) || tasks > 0) {
            val existing = subscriptionDao.getAllActiveSubscriptions(TrustedClock.now())
                .firstOrNull { it.planType.startsWith("Go", ignoreCase = true) }
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        remainingTasks = existing.remainingTasks + tasks,
                        totalTasks = existing.totalTasks + tasks,
                        amount = existing.amount + amountPerDevice,
                        transactionId = sub.transactionId,
                        endDate = maxOf(existing.endDate, sub.endDate)
                    )
                )
            } else {
                repository.saveSubscription(sub)
            }
        } else {
            // Additive top-up: remaining paid time is kept and durationMs is added on top
            val existing = subscriptionDao.getAllActiveSubscriptions(TrustedClock.now())
                .firstOrNull { it.planType == sub.planType }
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        endDate = existing.endDate + durationMs,
                        transactionId = sub.transactionId,
                        amount = existing.amount + amountPerDevice
                    )
                )
            } else {
                repository.saveSubscription(sub)
            }
        }

        CoroutineScope(Dispatchers.IO).launch {
            SubscriptionNotifier(context).onPaymentConfirmed(tx, mpesaReceipt, tasks, sub)
        }
        resultCallback?.invoke(true, "M-PESA payment successful! Subscription activated.")
    }

    /**
     * Re-drives a persisted transaction row through the matching payment
     * path, reusing the existing record instead of creating a new one.
     */
    suspend fun dispatchPayment(transactionId: Long) {
        val tx = transactionDao.getById(transactionId)
        if (tx == null) return

        // Reset multi-subscription metadata for retry
        fleetDeviceIds = emptyList()
        fleetTotalDevices = 1

        val paymentPhone = tx.phoneNumber
        if (!paymentPhone.isNullOrBlank()) {
            initiateStkPush(
                planName = tx.planType,
                amountKes = tx.amountKes,
                rawPhone = paymentPhone,
                existingId = transactionId
            )
        } else {
            initiateUssdPayment(
                planName = tx.planType,
                amountKes = tx.amountKes,
                existingId = transactionId
            )
        }
    }

    override suspend fun onUssdResult(requestId: Long, success: Boolean, response: String?, errorMessage: String?, errorCode: String?) {
        // Intentionally does nothing
    }

    /**
     * Marks a pending transaction as CANCELLED by the user.
     */
    suspend fun cancelTransaction(id: Long) {
        transactionDao.updateStatus(
            id,
            "CANCELLED",
            System.currentTimeMillis(),
            "USER_CANCELLED",
            "Cancelled by user",
            null
        )
    }

    /**
     * Initiates an M-PESA STK Push.
     *
     * Flow:
     * 1. Validate phone number, session and network
     * 2. Resolve the plan and create (or reuse) a PENDING transaction locally
     * 3. Insert a row into the subscription_payment_requests table
     * 4. Call the `initiate-subscription-stk` function and store the
     *    checkout request id for the result
     *
     * @param existingId If non-null, reuse this existing transaction row
     *                   instead of creating a new one (for retry / resolve).
     */
    suspend fun initiateStkPush(
        planName: String,
        amountKes: Int,
        rawPhone: String,
        existingId: Long? = null
    ) {
        val phone = normalizePhone(rawPhone)
        if (phone == null) {
            resultCallback?.invoke(false, "Invalid phone number. Use format 07XXXXXXXX or 2547XXXXXXXX")
            return
        }

        val agentId = DeviceInfoProvider.getAgentContactId(context)
        if (agentId.isNullOrBlank()) {
            resultCallback?.invoke(false, "Your session expired. Please sign out and sign in again before paying.")
            return
        }

        if (!isNetworkAvailable()) {
            resultCallback?.invoke(false, "No internet connection. M-PESA STK Push requires internet.")
            return
        }

        // ── RESOLVE PLAN PARAMETERS ──────────────────────────────────────
        val slug = planName.trim().lowercase().replace(" ", "_")
        var plan = planDao.getPlanBySlug(slug)
        if (plan == null) {
            plan = planDao.getPlanByName(planName.trim())
        }
        val resolvedName = plan?.name ?: planName
        val displayDesc = plan?.let {
            if (it.type == "tokens") "${it.name} - ${(it.tasksPerKes ?: 6) * amountKes} USSD Tasks"
            else "${it.name} - ${it.description}"
        } ?: planName
        val durationMs = getPlanDurationMillis(plan, planName)
        val tasks = calculateTaskCount(plan, planName, amountKes)
        val safePlanName = resolvedName.trim()

        // Per-request ID that links the local transaction to the server row
        val paymentRequestId = UUID.randomUUID().toString()

        // Create local transaction record (new record if not resuming).
        if (existingId == null) {
            transactionId = transactionDao.insert(
                SubscriptionTransactionEntity(
                    receipt = UUID.randomUUID().toString(),
                    amountKes = amountKes,
                    planType = safePlanName,
                    planDescription = displayDesc,
                    externalStatus = "PENDING",
                    initiatedAt = System.currentTimeMillis(),
                    deviceIds = fleetDeviceIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    totalDevices = fleetTotalDevices,
                    phoneNumber = phone
                )
            )
        } else {
            transactionId = existingId
            val existing = transactionDao.getById(existingId)
            val paymentRef = existing?.receipt ?: UUID.randomUUID().toString()
            transactionDao.markForRetry(existingId, "PENDING")
        }

        // Step 1: record the payment request
        try {
            val rowJson = JSONObject().apply {
                put("id", paymentRequestId)
                put("agent_id", agentId)
                put("device_id", DeviceInfoProvider.getAndroidId(context))
                put("phone_number", phone)
                put("amount_kes", amountKes)
                put("plan_type", safePlanName)
                put("status", "PENDING")
            }
            SupabaseClient.insertRow("subscription_payment_requests", rowJson)

            // Link the local transaction to the payment request
            transactionDao.updateStkDetails(
                transactionId,
                null,
                paymentRequestId,
                "PENDING"
            )
        } catch (e: Exception) {
            transactionDao.updateStatus(
                transactionId,
                "FAILED",
                System.currentTimeMillis(),
                "NETWORK_ERROR",
                e.message,
                null
            )
            resultCallback?.invoke(false, "Failed to connect to payment server: ${e.message}")
            return
        }

        // Step 2: request the STK Push
        try {
            val body = JSONObject().apply {
                put("payment_request_id", paymentRequestId)
                put("phone_number", phone)
                put("amount", amountKes)
                put("plan_type", safePlanName)
                put("agent_id", agentId)
            }

            val responseJson = SupabaseClient.invokeFunctionBody(
                "initiate-subscription-stk",
                body
            )

            if (responseJson == null) {
                transactionDao.updateStatus(
                    transactionId,
                    "FAILED",
                    System.currentTimeMillis(),
                    "STK_ERROR",
                    "No response from STK Push service",
                    null
                )
                resultCallback?.invoke(false, "Failed to send M-PESA prompt. Please try again.")
                return
            }

            val json = JSONObject(responseJson)
            val success = json.optBoolean("success", false)

            if (!success) {
                val error = json.optString("error", "STK Push failed")
                transactionDao.updateStatus(
                    transactionId,
                    "FAILED",
                    System.currentTimeMillis(),
                    "STK_REJECTED",
                    error,
                    null
                )
                resultCallback?.invoke(false, "M-PESA error: $error")
                return
            }

            val checkoutRequestId = json.optString("checkout_request_id", "")

            // Update entity with checkout_request_id for correlation
            transactionDao.updateStkDetails(
                transactionId,
                checkoutRequestId,
                paymentRequestId,
                "AWAITING_STK"
            )

            resultCallback?.invoke(true, "M-PESA prompt sent! Check your phone and enter your PIN.")
            launchStatusPoll(paymentRequestId, transactionId, durationMs, tasks)

        } catch (e: Exception) {
            transactionDao.updateStatus(
                transactionId,
                "FAILED",
                System.currentTimeMillis(),
                "STK_ERROR",
                e.message,
                null
            )
            resultCallback?.invoke(false, "Error sending M-PESA prompt: ${e.message}")
        }
    }

    /**
     * USSD Sambaza Payment Flow (Fallback/Offline).
     * @param existingId If non-null, reuse this existing transaction row
     *                   instead of creating a new one (for retry / resolve).
     */
    suspend fun initiateUssdPayment(planName: String, amountKes: Int, existingId: Long? = null) {
        // Accessibility Permission Check
        if (!AccessibilityController.isServiceEnabled(context)) {
            resultCallback?.invoke(false, "Please enable Accessibility Service for MyQuabevel in Settings to proceed.")
            return
        }

        val sync = SubscriptionNotifier(context)

        // Refresh payment configuration; on failure the stored values are used
        try {
            sync.awaitReady()
        } catch (e: Exception) {
            e.message
        }

        // Resolve plan from local DB
        val slug = planName.trim().lowercase().replace(" ", "_")
        var plan = planDao.getPlanBySlug(slug)
        if (plan == null) {
            plan = planDao.getPlanByName(planName.trim())
        }

        // PRE-CHECK: abort if app_owner_number is empty
        val ownerNumber = configDao.getValue("app_owner_number")
        if (ownerNumber.isNullOrBlank()) {
            resultCallback?.invoke(
                false,
                "Payment setup required. Please connect to the internet once to configure payments."
            )
            return
        }

        val ussdSequence = configDao.getValue("sambaza_ussd_sequence")
        val payPhone = ownerNumber

        val resolvedUssd = if (!ussdSequence.isNullOrBlank()) {
            ussdSequence
                .replace("{amount}", amountKes.toString())
                .replace("{recipient}", payPhone)
        } else {
            "*140*${amountKes}*${payPhone}#"
        }

        // Look up plan for display + duration
        val displayDesc = plan?.let {
            if (it.type == "tokens") "${it.name} - ${(it.tasksPerKes ?: 6) * amountKes} USSD Tasks"
            else "${it.name} - ${it.description}"
        } ?: when {
            planName.startsWith("Daily", true) -> "Daily Subscription - Unlimited use for 24 hours"
            planName.startsWith("Week", true) -> "1 Week Subscription - Unlimited use for 7 Days"
            planName.startsWith("Month", true) -> "1 Month Subscription - Unlimited use for 30 Days"
            planName.startsWith("Go", true) -> "Go Plan - ${amountKes * 6} USSD Tasks"
            else -> planName
        }

        val durationMs = getPlanDurationMillis(plan, planName)
        val tasks = calculateTaskCount(plan, planName, amountKes)

        // FLEET TOTAL: divide the amount by the fleet's device count
        val amountPerDevice = amountKes / fleetTotalDevices.coerceAtLeast(1)

        // Use plan name from database (e.g., "Go") or the fallback
        val safePlanName = (plan?.name ?: planName).trim()

        // CREATE OR REUSE TRANSACTION: record as PENDING before dialling
        val paymentRef: String
        if (existingId == null) {
            paymentRef = UUID.randomUUID().toString()
            transactionId = transactionDao.insert(
                SubscriptionTransactionEntity(
                    receipt = paymentRef,
                    amountKes = amountKes,
                    planType = safePlanName,
                    planDescription = displayDesc,
                    externalStatus = "PENDING",
                    initiatedAt = System.currentTimeMillis(),
                    deviceIds = fleetDeviceIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    totalDevices = fleetTotalDevices
                )
            )
        } else {
            transactionId = existingId
            val existing = transactionDao.getById(existingId)
            paymentRef = existing?.receipt ?: UUID.randomUUID().toString()
            transactionDao.markForRetry(existingId, "PENDING")
        }

        // Prepare a PENDING subscription for this payment
        pendingSubscription = SubscriptionEntity(
            planType = safePlanName,
            amount = amountPerDevice,
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            status = "PENDING",
            transactionId = paymentRef,
            paymentMethod = ownerNumber,
            remainingTasks = tasks,
            totalTasks = tasks,
            createdAt = TrustedClock.now()
        )

        val ussdManager = SilentUssdDialer(context)
        val prefs = AppSettings(context)

        // Dial the Sambaza code in the background and report the carrier's reply
        CoroutineScope(Dispatchers.IO).launch {
            val result = sendUssd { ussdManager.dialUssd(resolvedUssd, prefs) }
            val reply = if (result.success) result.response else result.error
            resultCallback?.invoke(result.success, (reply ?: "").redactPhone(payPhone))
        }
    }

    /**
     * Completes the transaction that is awaiting the M-PESA SMS.
     * On failure the transaction is marked FAILED; on success the
     * subscription is saved or extended and the transaction is marked SUCCESS.
     */
    suspend fun resolvePendingTransactions(
        success: Boolean,
        mpesaReceipt: String?,
        failureMessage: String
    ) {
        // Stop any running status job
        timeoutJob?.cancel()
        timeoutJob = null
        val tx = transactionDao.getByStatuses(listOf("AWAITING_SMS"))
        if (tx == null) return

        if (!success) {
            transactionDao.updateStatus(
                tx.id,
                "FAILED",
                System.currentTimeMillis(),
                "MPESA_FAILED",
                failureMessage,
                failureMessage
            )
            return
        }

        // M-PESA succeeded — determine plan duration from DB
        val slug = tx.planType.trim().lowercase().replace(" ", "_")
        var plan = planDao.getPlanBySlug(slug)
        if (plan == null) {
            plan = planDao.getPlanByName(tx.planType.trim())
        }
        val durationMs = getPlanDurationMillis(plan, tx.planType)
        val tasks = if (plan != null && plan.type == "tokens") {
            tx.amountKes * (plan.tasksPerKes ?: 6)
        } else {
            0
        }

        val appIdentity = DatabaseProvider.get(context).appConfigDao().getValue("app_owner_till") ?: ""

        // Create the SubscriptionEntity from the transaction record
        val amountPerDevice = tx.amountKes / fleetTotalDevices.coerceAtLeast(1)
        val newSubscription = SubscriptionEntity(
            planType = tx.planType,
            amount = amountPerDevice,
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            status = "ACTIVE",
            transactionId = mpesaReceipt ?: tx.receipt,
            paymentMethod = appIdentity,
            remainingTasks = tasks,
            totalTasks = tasks
        )

        // Save or extend
        val subscriptionDao = DatabaseProvider.get(context).subscriptionDao()
        if (newSubscription.planType.startsWith("Go", ignoreCase = true) || tasks > 0) {
            val existing = subscriptionDao.getAllActiveSubscriptions(TrustedClock.now())
                .firstOrNull { it.planType.startsWith("Go", ignoreCase = true) }
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        remainingTasks = existing.remainingTasks + tasks,
                        totalTasks = existing.totalTasks + tasks,
                        amount = existing.amount + amountPerDevice,
                        transactionId = newSubscription.transactionId,
                        endDate = maxOf(existing.endDate, newSubscription.endDate)
                    )
                )
            } else {
                repository.saveSubscription(newSubscription)
            }
        } else {
            val existing = subscriptionDao.getAllActiveSubscriptions(TrustedClock.now())
                .firstOrNull { it.planType == newSubscription.planType }
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        endDate = existing.endDate + durationMs,
                        transactionId = newSubscription.transactionId,
                        amount = existing.amount + amountPerDevice
                    )
                )
            } else {
                repository.saveSubscription(newSubscription)
            }
        }

        // Mark transaction SUCCESS
        transactionDao.updateStatus(
            tx.id,
            "SUCCESS",
            System.currentTimeMillis(),
            null,
            null,
            "M-PESA Confirmed: $mpesaReceipt"
        )

        CoroutineScope(Dispatchers.IO).launch {
            SubscriptionNotifier(context).onPaymentConfirmed(tx, mpesaReceipt, tasks, durationMs, appIdentity)
        }
    }
}
