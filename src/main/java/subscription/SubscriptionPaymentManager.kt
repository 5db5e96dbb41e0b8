/*
 * Takes payment for a subscription plan by one of two routes and then activates or extends the
 * local subscription. The STK route (initiateStkPush) writes a PENDING transaction row, records a
 * server payment request, asks the server function to send the prompt, and starts a
 * PaymentStatusPoller; the poller calls confirmPayment once the request reads PAID. The USSD route
 * (initiateUssdPayment) writes the row, stages pendingSubscription, and launches processPayment,
 * which dials under a process-wide lock and decides the outcome from the carrier's reply text.
 * Both routes end by uploading the payment and, for fleet purchases, pushing the subscription to
 * the stored device ids. The instance fields transactionId, pendingSubscription and timeoutJob are
 * shared across these steps, so each initiation relies on no other initiation on the same instance
 * reassigning them before its background work reads them. Outcomes reach the UI only through
 * resultCallback, which must be set before a payment starts.
 */
package subscription

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.autoreply.SubscriptionRepository
import app.cloud.DeviceInfoProvider
import app.cloud.SubscriptionNotifier
import app.cloud.SupabaseClient
import app.diagnostics.AppLogger
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionTransactionEntity
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.ussd.SilentUssdDialer
import com.quabevel.bingwanext.ussd.UssdCallback
import com.quabevel.bingwanext.ussd.UssdUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext

/**
 * Handles subscription payments via M-PESA STK Push or a USSD (Sambaza)
 * transfer, and activates or extends the subscription once the payment
 * is confirmed.
 *
 * The companion holds a single-flight lock for payment USSD sessions,
 * shared by every caller that dials a payment USSD.
 */
class SubscriptionPaymentManager(private val context: Context) : UssdCallback {

    /**
     * Companion members are static, so the lock is shared by every SubscriptionPaymentManager
     * instance in the process, not just this one.
     */
    companion object {
        /** Single-flight lock for payment USSD sessions. */
        private val inFlight = AtomicBoolean(false)

        /**
         * compareAndSet succeeds for only one caller at a time; every other caller gets false
         * until release() runs.
         */
        fun tryAcquire(): Boolean = inFlight.compareAndSet(false, true)

        /**
         * Resets unconditionally, so it must be called only by the holder; processPayment calls it
         * from its job's completion handler.
         */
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
                // On timeout, withTimeoutOrNull yields null instead of throwing. A null from
                // awaitUssdResult becomes a failed result, and timeoutMs / 1000 is integer
                // division: 20000 reads "20s" and 1500 would read "1s".
                withTimeoutOrNull(timeoutMs) { block() }
            } ?: SilentUssdDialer.UssdResult(
                false,
                errorMessage = "USSD timed out after ${timeoutMs / 1000}s with no carrier response"
            )
    }

    /**
     * Each DAO comes from the same DatabaseProvider database, so confirmPayment and processPayment
     * see the same rows the initiators write.
     */
    private val transactionDao = DatabaseProvider.get(context).subscriptionTransactionDao()
    private val configDao = DatabaseProvider.get(context).appConfigDao()
    private val planDao = DatabaseProvider.get(context).subscriptionPlanDao()
    /**
     * Fleet purchase metadata is kept in its own preferences file, so it survives process restarts
     * between starting a payment and its upload.
     */
    private val prefs = context.getSharedPreferences("fleet_purchase", Context.MODE_PRIVATE)
    private val repository = SubscriptionRepository(DatabaseProvider.get(context).subscriptionDao())

    /**
     * Stored as one comma-joined string. Blank pieces are dropped on read, so "a,,b" reads as [a,
     * b], and writing an empty list stores "" which reads back as empty.
     */
    var fleetDeviceIds: List<String>
        get() {
            val csv = prefs.getString("fleet_device_ids", null) ?: return emptyList()
            return csv.split(",").filter { it.isNotBlank() }
        }
        set(value) = prefs.edit().putString("fleet_device_ids", value.joinToString(",")).apply()

    /**
     * Reads 1 when never written, which the upload treats as a single-device purchase.
     */
    var fleetTotalDevices: Int
        get() = prefs.getInt("fleet_total_devices", 1)
        set(value) = prefs.edit().putInt("fleet_total_devices", value).apply()

    /**
     * Invoked from Dispatchers.IO coroutines (the poller and processPayment) as well as from the
     * caller's own context, so receivers must not assume the main thread.
     */
    var resultCallback: ((success: Boolean, message: String) -> Unit)? = null
    /**
     * Staged by initiateUssdPayment as inactive, then activated or discarded and reset to null by
     * processPayment.
     */
    private var pendingSubscription: SubscriptionEntity? = null
    /**
     * Row id of the payment in progress; processPayment reads it for every status write and sets
     * it back to 0L when it finishes.
     */
    private var transactionId: Long = 0L
    /**
     * Holds the STK poller's job so a new poll or an external resolution can cancel it.
     */
    private var timeoutJob: Job? = null

    /**
     * Starts (or restarts) the job that follows an STK Push transaction
     * and activates the subscription once its payment request is PAID.
     * Cancels any previous job.
     */
    private fun launchStatusPoll(
        requestId: String,
        transactionId: Long,
        durationMs: Long,
        tasks: Int
    ) {
        // Cancelling first keeps at most one poller per instance; the cancelled poller stops at
        // its next delay.
        timeoutJob?.cancel()
        // The new scope has no lifecycle owner; timeoutJob is the only reference kept to the job.
        timeoutJob = CoroutineScope(Dispatchers.IO).launch {
            PaymentStatusPoller(requestId, transactionId, durationMs, tasks)()
        }
    }

    /**
     * Returns the subscription duration in milliseconds.
     */
    private fun getPlanDurationMillis(plan: SubscriptionPlanEntity?, planName: String): Long {
        // Token plans fall back to 8760 hours (365 × 24) when durationHours is null. Time plans
        // fall back by name prefix: Week 168, Month 720, else 24. Without a plan row, Month gives
        // 720, Week 168 and anything else 24.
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
        // Multiplying by 60L widens to Long before the product grows: 720 hours is 2,592,000,000
        // ms, which is above Int's maximum of 2,147,483,647.
        return hours * 60L * 60L * 1000L
    }

    /**
     * Token plans get amountKes × tasksPerKes, with 6 per KES when unset, so 50 KES gives 300
     * tasks. Time plans get 0. With no plan row, only names starting with "Go" get amountKes × 6.
     */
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
        // Spaces, hyphens and plus signs are stripped first, so "+254 712-345-678" becomes
        // "254712345678".
        var phone = raw.replace(Regex("[\\s\\-\\+]"), "")
        // Local form: the leading 0 becomes 254, so "0712345678" becomes "254712345678".
        if (phone.startsWith("07") || phone.startsWith("01")) {
            phone = "254" + phone.substring(1)
        }
        // Handles a country code followed by a local 0: "2540712345678" becomes "254712345678".
        if (phone.startsWith("2540")) {
            phone = "254" + phone.substring(4)
        }

        // Only 254, then 1 or 7, then eight digits (12 digits in all) pass. "0812345678" becomes
        // "254812345678" and is rejected with null.
        if (!phone.matches(Regex("^254[17]\\d{8}$"))) return null
        return phone
    }

    private fun isNetworkAvailable(): Boolean {
        // Any missing service, network or capability object gives false. Only the INTERNET
        // capability is checked, not whether the network was validated as reachable.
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
        // Replaces every exact occurrence of the number with a fixed label; text that shows the
        // number in another format is left as is.
        var result = this.replace(phone, "Quabevel Account")
        // Also replace the 254 form of a number given with a leading 0
        if (phone.startsWith("0")) {
            // For a local number such as "0712345678", the 254 form "254712345678" is also
            // replaced, because carrier replies may print either form.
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
        // The row is marked SUCCESS before any subscription change. The receipt is also copied to
        // its own column, but only when it is non-null.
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

        // The row is read back for its planType. If it no longer exists, the method returns
        // without activating anything or invoking the callback.
        val tx = transactionDao.getById(transactionId) ?: return
        // Dates come from TrustedClock.now(), so once the clock is synced, changing the device
        // clock does not move the end date.
        val sub = SubscriptionEntity(
            planType = tx.planType,
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            remainingTasks = tasks,
            totalTasks = tasks
        )

        val subscriptionDao = DatabaseProvider.get(context).subscriptionDao()
        // The token branch is taken when the plan name begins with "Go" or any tasks were bought.
        // It merges into the first active Go-prefixed subscription: tasks are added and the later
        // end date is kept. Example: 100 remaining plus 300 bought gives 400.
        if (tx.planType.startsWith("Go", ignoreCase = true) || tasks > 0) {
            val existing = subscriptionDao.getAllActiveSubscriptions(TrustedClock.now())
                .firstOrNull { it.planType.startsWith("Go", ignoreCase = true) }
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        remainingTasks = existing.remainingTasks + tasks,
                        totalTasks = existing.totalTasks + tasks,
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
            // Matching is by exact planType equality. Example: a weekly plan with 3 days left gets
            // 168 h added, so it now ends 10 days out.
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        endDate = existing.endDate + durationMs
                    )
                )
            } else {
                repository.saveSubscription(sub)
            }
        }

        // The upload runs detached after local activation, so its failures do not change the
        // success callback that follows immediately.
        CoroutineScope(Dispatchers.IO).launch {
            SubscriptionPurchaseRunner(mpesaReceipt, tx, tasks, sub)()
        }
        resultCallback?.invoke(true, "M-PESA payment successful! Subscription activated.")
    }

    /**
     * Re-drives a persisted transaction row through the matching payment
     * path, reusing the existing record instead of creating a new one.
     */
    suspend fun dispatchPayment(transactionId: Long) {
        // A missing row ends the retry silently, with no callback.
        val tx = transactionDao.getById(transactionId)
        if (tx == null) return

        // Reset multi-subscription metadata for retry
        fleetDeviceIds = emptyList()
        // The fleet metadata is cleared before re-driving, so a retried payment is uploaded as a
        // single device and no fleet push follows.
        fleetTotalDevices = 1

        // The route follows the stored row: STK rows save phoneNumber and USSD rows do not, so
        // each retry goes back through the path that created it.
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

    /**
     * Payment USSD results arrive through sendUssd's return value in processPayment, not through
     * this callback.
     */
    override suspend fun onUssdResult(requestId: Long, success: Boolean, response: String?, errorMessage: String?, errorCode: String?) {
        // Intentionally does nothing
    }

    /**
     * Marks a pending transaction as CANCELLED by the user.
     */
    suspend fun cancelTransaction(id: Long) {
        // Only the row changes; timeoutJob, any running poller and the USSD lock are left as they
        // are.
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
        // The checks run in order (phone, agent session, network). Each failure reports through
        // the callback and returns before any row is written.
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
        // The slug is tried first ("Weekly Plan" becomes "weekly_plan"), then the trimmed display
        // name.
        var plan = planDao.getPlanBySlug(slug)
        if (plan == null) {
            plan = planDao.getPlanByName(planName.trim())
        }
        // The database name wins when a plan row is found, so the stored planType matches later
        // slug or name lookups.
        val resolvedName = plan?.name ?: planName
        // Token example: plan "Go", 50 KES, tasksPerKes null gives "Go - 300 USSD Tasks".
        val displayDesc = plan?.let {
            if (it.type == "tokens") "${it.name} - ${(it.tasksPerKes ?: 6) * amountKes} USSD Tasks"
            else "${it.name} - ${it.description}"
        } ?: planName
        // Duration and task count are fixed here and handed to the poller, so confirmPayment uses
        // these values rather than re-reading the plan.
        val durationMs = getPlanDurationMillis(plan, planName)
        val tasks = calculateTaskCount(plan, planName, amountKes)
        val safePlanName = resolvedName.trim()

        // Per-request ID that links the local transaction to the server row
        val paymentRequestId = UUID.randomUUID().toString()

        // Create local transaction record (new record if not resuming).
        if (existingId == null) {
            // The phone number is stored so dispatchPayment can route a retry back to STK. Fleet
            // ids are saved as CSV, or null when there are none.
            transactionId = transactionDao.insert(
                SubscriptionTransactionEntity(
                    receipt = UUID.randomUUID().toString(),
                    amountKes = amountKes,
                    planType = safePlanName,
                    planDetails = displayDesc,
                    status = "PENDING",
                    createdAt = System.currentTimeMillis(),
                    fleetDeviceIds = fleetDeviceIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    fleetTotalDevices = fleetTotalDevices,
                    phoneNumber = phone
                )
            )
        } else {
            // Reuses the row id, and markForRetry puts the row back to PENDING before the new
            // request is recorded.
            transactionId = existingId
            val existing = transactionDao.getById(existingId)
            val paymentRef = existing?.receipt ?: UUID.randomUUID().toString()
            transactionDao.markForRetry(existingId, "PENDING")
        }

        // Step 1: record the payment request
        try {
            // The random paymentRequestId becomes the server row's id. The poller later looks the
            // request up by exactly this id.
            val rowJson = JSONObject().apply {
                put("id", paymentRequestId)
                put("agent_id", agentId)
                put("device_id", DeviceInfoProvider.getAndroidId(context))
                put("phone_number", phone)
                put("amount_kes", amountKes)
                put("plan_type", safePlanName)
                put("status", "PENDING")
            }
            // If the insert throws, the catch marks the row FAILED/NETWORK_ERROR and the STK
            // function is never called.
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
            // The same paymentRequestId is sent to the function, which ties the prompt to the
            // server row the poller reads.
            val body = JSONObject().apply {
                put("payment_request_id", paymentRequestId)
                put("phone_number", phone)
                put("amount", amountKes)
                put("plan_type", safePlanName)
                put("agent_id", agentId)
            }

            // A null return is treated as no response and recorded as STK_ERROR.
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
            // A missing "success" field counts as false, so a response without it is recorded as
            // STK_REJECTED with the server's "error" text or a default.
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

            // Falls back to an empty string when the server omits the field; the poll keys on
            // paymentRequestId, not on this value.
            val checkoutRequestId = json.optString("checkout_request_id", "")

            // Update entity with checkout_request_id for correlation
            transactionDao.updateStkDetails(
                transactionId,
                checkoutRequestId,
                paymentRequestId,
                "AWAITING_STK"
            )

            // This first callback only reports that the prompt was sent; the poller invokes the
            // callback again with the final outcome.
            resultCallback?.invoke(true, "M-PESA prompt sent! Check your phone and enter your PIN.")
            launchStatusPoll(paymentRequestId, transactionId, durationMs, tasks)

        } catch (e: Exception) {
            // Also catches JSON parse errors from the response body and exceptions thrown by the
            // DAO updates above.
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
            // Without the accessibility service the USSD reply cannot be read, so the method stops
            // before writing any row.
            resultCallback?.invoke(false, "Please enable Accessibility Service for MyQuabevel in Settings to proceed.")
            return
        }

        val sync = SubscriptionNotifier(context)

        // Refresh payment configuration; on failure the stored values are used
        try {
            // A failed sync is swallowed; the values already stored in configDao are used.
            sync.syncAppConfig()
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
        // The owner number is both the transfer recipient and the redaction target. When it is
        // blank, no row is created.
        if (ownerNumber.isNullOrBlank()) {
            resultCallback?.invoke(
                false,
                "Payment setup required. Please connect to the internet once to configure payments."
            )
            return
        }

        // A configured template has its {amount} and {recipient} placeholders filled. Without one,
        // the code is *140*{amount}*{owner}#, so 50 KES dials *140*50*<owner>#.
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
            // With no plan row, the description comes from the name prefix, and Go plans are
            // priced at 6 tasks per KES.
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

        // Use plan name from database (e.g., "Go") or the fallback
        val safePlanName = (plan?.name ?: planName).trim()

        // CREATE OR REUSE TRANSACTION: record as PENDING before dialling
        val paymentRef: String
        // No phoneNumber is stored on USSD rows, which is what makes dispatchPayment send a retry
        // back to this path.
        if (existingId == null) {
            paymentRef = UUID.randomUUID().toString()
            transactionId = transactionDao.insert(
                SubscriptionTransactionEntity(
                    receipt = paymentRef,
                    amountKes = amountKes,
                    planType = safePlanName,
                    planDetails = displayDesc,
                    status = "PENDING",
                    createdAt = System.currentTimeMillis(),
                    fleetDeviceIds = fleetDeviceIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    fleetTotalDevices = fleetTotalDevices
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
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            isActive = false,
            remainingTasks = tasks,
            totalTasks = tasks,
            createdAt = TrustedClock.now()
        )

        // pendingSubscription was staged with isActive = false; processPayment saves a copy with
        // isActive = true only after a successful reply.
        val ussdManager = SilentUssdDialer(context)
        val prefs = AppSettings(context)

        // Dial the Sambaza code in the background; the carrier's reply activates or fails it
        CoroutineScope(Dispatchers.IO).launch {
            // The dial runs detached, so this method returns before the outcome is known. The lock
            // is taken inside the coroutine, after the row has been written.
            processPayment(prefs, ussdManager, resolvedUssd, payPhone)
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
        failureMessage: String?
    ) {
        // Stop any running status job
        timeoutJob?.cancel()
        // Clearing the field after cancel stops a later cancel from targeting a finished job.
        timeoutJob = null
        // Only one AWAITING_SMS row is resolved per call; when none exists, nothing happens.
        val tx = transactionDao.getByStatuses(listOf("AWAITING_SMS"))
        if (tx == null) return

        if (!success) {
            // The failure text is stored both as the error message and in the last status column.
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
        // The plan is re-resolved from the stored planType, so durations follow the current plan
        // table, not the values used when the payment started.
        var plan = planDao.getPlanBySlug(slug)
        if (plan == null) {
            plan = planDao.getPlanByName(tx.planType.trim())
        }
        val durationMs = getPlanDurationMillis(plan, tx.planType)
        val tasks = calculateTaskCount(plan, tx.planType, tx.amountKes)

        // Create the SubscriptionEntity from the transaction record
        val newSubscription = SubscriptionEntity(
            planType = tx.planType,
            startDate = TrustedClock.now(),
            endDate = TrustedClock.now() + durationMs,
            remainingTasks = tasks,
            totalTasks = tasks
        )

        // Save or extend
        val subscriptionDao = DatabaseProvider.get(context).subscriptionDao()
        // Uses the same merge rules as confirmPayment: Go or task-bearing payments add tasks and
        // keep the later end date, and time plans extend endDate by durationMs.
        if (newSubscription.planType.startsWith("Go", ignoreCase = true) || tasks > 0) {
            val existing = subscriptionDao.getAllActiveSubscriptions(TrustedClock.now())
                .firstOrNull { it.planType.startsWith("Go", ignoreCase = true) }
            if (existing != null) {
                subscriptionDao.update(
                    existing.copy(
                        remainingTasks = existing.remainingTasks + tasks,
                        totalTasks = existing.totalTasks + tasks,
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
                        endDate = existing.endDate + durationMs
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

        // This path uploads in the background but never invokes resultCallback.
        CoroutineScope(Dispatchers.IO).launch {
            SubscriptionPurchaseRunner(mpesaReceipt, tx, tasks, newSubscription)()
        }
    }

    /** Dials the Sambaza transfer and activates or fails the purchase by the carrier's reply. */
    private suspend fun processPayment(settings: AppSettings, dialer: SilentUssdDialer, ussdCode: String, phone: String) {
        // When the lock is busy the method returns without registering a release, because it never
        // held the lock.
        if (!tryAcquire()) {
            resultCallback?.invoke(false, "A payment is already being processed. Please wait.")
            return
        }
        // Releases the lock when the job ends. Logs only when it ends with a cause, such as
        // cancellation or failure; normal completion passes null.
        coroutineContext[Job]?.invokeOnCompletion { cause ->
            release()
            if (cause != null) AppLogger.error("SubscriptionPaymentManager", cause.message ?: "Payment job ended", cause)
        }
        // The SIM slot comes from the app settings, so the transfer is dialled on the configured
        // line.
        val simSlot = UssdUtils.chooseSimSlot(context, settings)
        // Uses the default 20 s timeout; a timeout arrives as a failed result and takes the
        // USSD_ERROR branch below.
        val result = sendUssd { dialer.dial(ussdCode, simSlot) }
        // success only means the carrier replied; whether money moved is decided from the reply
        // text below.
        if (result.success) {
            val response = result.response ?: ""
            // The masked text is what gets persisted. Keyword matching and the failure callback
            // use the raw response.
            val resultMasked = response.redactPhone(phone)
            // Check for success keywords (English and Swahili)
            val isSuccess = listOf(
                "transferred", "sent", "successful", "umetuma", "imetumwa", "imefanikiwa", "imetumika"
            ).any { response.contains(it, ignoreCase = true) } &&
                !response.contains("unsuccessful", ignoreCase = true) &&
                !response.contains("haijafanikiwa", ignoreCase = true)
            // The negative checks are needed because "unsuccessful" contains "successful":
            // "Transfer unsuccessful" matches the keyword list but is excluded, so it falls to the
            // failure branch.
            if (isSuccess) {
                // When nothing was staged, the subscription step is skipped, but the row is still
                // marked SUCCESS.
                val sub = pendingSubscription
                // Read before the status update, so the uploaded row still carries its pre-success
                // status.
                val paid = transactionDao.getById(transactionId)
                if (sub != null) {
                    val dao = DatabaseProvider.get(context).subscriptionDao()
                    // Here a Go plan must equal "Go" exactly (case ignored), unlike the startsWith
                    // test in confirmPayment, so "Go Plus" takes the time-plan branch.
                    if (sub.planType.equals("Go", ignoreCase = true)) {
                        val activeList = dao.getAllActiveSubscriptions(TrustedClock.now())
                        val existing = activeList.firstOrNull { it.planType.equals("Go", ignoreCase = true) }
                        if (existing == null) {
                            repository.saveSubscription(sub.copy(isActive = true))
                            CoroutineScope(Dispatchers.IO).launch {
                                // A null receipt makes saveSubscription use "MPESA_" plus the
                                // current millis as the record id; the duration is recovered as
                                // endDate − startDate.
                                if (paid != null) saveSubscription(null, paid, sub.totalTasks, sub.endDate - sub.startDate)
                            }
                        } else {
                            // Example: existing 100 remaining tasks, new 300, so remaining and
                            // total each grow by 300, and the later of the two end dates is kept.
                            val updated = existing.copy(
                                endDate = maxOf(existing.endDate, sub.endDate),
                                remainingTasks = existing.remainingTasks + sub.totalTasks,
                                totalTasks = existing.totalTasks + sub.totalTasks,
                            )
                            dao.update(updated)
                            CoroutineScope(Dispatchers.IO).launch {
                                if (paid != null) saveSubscription(null, paid, sub.totalTasks, sub.endDate - sub.startDate)
                            }
                        }
                    } else {
                        // Check for existing active subscription of the same plan type
                        val activeList = dao.getAllActiveSubscriptions(TrustedClock.now())
                        val existing = activeList.firstOrNull { it.planType == sub.planType }
                        if (existing == null) {
                            // No active subscription of this type.
                            repository.saveSubscription(sub.copy(isActive = true))
                        } else {
                            // Extend/Stack days, do NOT stack quotas (remainingTasks/totalTasks).
                            val extra = sub.endDate - sub.startDate
                            // Example: a monthly plan ending in 5 days gets 720 h added, so it now
                            // ends 35 days out, while its task counts stay untouched.
                            val updated = existing.copy(
                                endDate = existing.endDate + extra,
                                // remainingTasks and totalTasks are NOT updated.
                            )
                            dao.update(updated)
                        }
                        // Time plans upload through the same path, whether a new subscription was
                        // saved or an existing one extended.
                        CoroutineScope(Dispatchers.IO).launch {
                            if (paid != null) saveSubscription(null, paid, sub.totalTasks, sub.endDate - sub.startDate)
                        }
                    }
                }
                // Marked after the subscription work, so the row becomes SUCCESS only once
                // activation has been written.
                transactionDao.updateStatus(
                    id = transactionId,
                    status = "SUCCESS",
                    completedAt = System.currentTimeMillis(),
                    errorType = null,
                    errorMessage = null,
                    ussdResponse = resultMasked,
                )
                resultCallback?.invoke(true, "Subscription Activated Successfully!")
                // Clearing both fields readies the instance for the next payment; the same reset
                // follows every branch.
                pendingSubscription = null
                transactionId = 0L
                return
            } else {
                // Map the failure text to an error code
                val failureReason =
                    when {
                        // The lists are checked in order and the first match wins, so a reply
                        // containing both "insufficient" and "limit exceeded" is recorded as
                        // INSUFFICIENT_AIRTIME.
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
                // FAILED rows keep the masked reply in both columns; no pending subscription is
                // saved.
                transactionDao.updateStatus(
                    id = transactionId,
                    status = "FAILED",
                    completedAt = System.currentTimeMillis(),
                    errorType = failureReason,
                    errorMessage = resultMasked,
                    ussdResponse = resultMasked,
                )
                // The user sees the unmasked carrier text.
                resultCallback?.invoke(false, response)
                pendingSubscription = null
                transactionId = 0L
                return
            }
        } else {
            // Covers timeouts and dial errors; errorMessage is the dialer's message, or the
            // timeout text built in sendUssd.
            transactionDao.updateStatus(
                id = transactionId,
                status = "FAILED",
                completedAt = System.currentTimeMillis(),
                errorType = "USSD_ERROR",
                errorMessage = result.errorMessage,
                ussdResponse = null,
            )
            resultCallback?.invoke(false, result.errorMessage ?: "USSD Error")
            pendingSubscription = null
            transactionId = 0L
            return
        }
    }

    /**
     * Uploads a USSD payment and, for fleet purchases, pushes a fresh subscription to the listed
     * devices before clearing the fleet metadata.
     */
    private suspend fun saveSubscription(
        receipt: String?,
        transaction: SubscriptionTransactionEntity,
        tasks: Int,
        durationMs: Long,
    ) {
        // Any exception ends the save silently, and fleetDeviceIds stay in place unless pushFleetSubscription
        // returned.
        try {
            val store = SubscriptionNotifier(context)
            // The item count follows the device list: ids [a, b] with a stored total of 3 gives 3,
            // and no ids gives 1 whatever the stored total is.
            val itemCount = if (fleetDeviceIds.isNotEmpty()) fleetTotalDevices else 1
            val recordId = receipt ?: "MPESA_" + System.currentTimeMillis()
            store.uploadSubscriptionPayment(recordId, transaction.planType, transaction.amountKes, tasks, "MPESA", itemCount)
            // Single-device purchases stop after the upload, leaving the fleet preferences
            // unchanged.
            if (fleetDeviceIds.isEmpty()) {
                return
            }
            // The pushed subscription starts at upload time, not at payment time, and runs for
            // durationMs.
            val sub = SubscriptionEntity(
                planType = transaction.planType,
                startDate = TrustedClock.now(),
                endDate = TrustedClock.now() + durationMs,
                remainingTasks = tasks,
                totalTasks = tasks,
            )
            store.pushFleetSubscription(sub, fleetDeviceIds)
            // The fleet metadata is reset only after the push returns, so a push that throws
            // leaves it stored.
            fleetDeviceIds = emptyList()
            fleetTotalDevices = 1
        } catch (e: Exception) {
        }
    }

    /**
     * Performs the same upload-then-fleet-push sequence as saveSubscription, but pushes the
     * subscription it was given instead of building a new one. It reads and clears the outer fleet
     * preferences.
     */
    inner class SubscriptionPurchaseRunner(
        private val reference: String?,
        private val transaction: SubscriptionTransactionEntity,
        private val taskCount: Int,
        private val subscription: SubscriptionEntity
    ) {

        suspend operator fun invoke() {
            try {
                val repository = SubscriptionNotifier(context)
                // Same rule as saveSubscription: the stored device total counts only when fleet
                // ids are present.
                val totalDevices = if (fleetDeviceIds.isNotEmpty()) fleetTotalDevices else 1
                val requestReference = reference ?: "MPESA_${System.currentTimeMillis()}"
                repository.uploadSubscriptionPayment(requestReference, transaction.planType, transaction.amountKes, taskCount, "MPESA", totalDevices)
                // Stops here for single-device purchases; fleet metadata is cleared only after a
                // completed push.
                if (fleetDeviceIds.isEmpty()) return
                repository.pushFleetSubscription(subscription, fleetDeviceIds)
                fleetDeviceIds = emptyList()
                fleetTotalDevices = 1
            } catch (error: Exception) {
                // Exceptions are swallowed, so upload failures never reach resultCallback.
                error.message
            }
        }
    }

    inner class PaymentStatusPoller(
        private val reference: String,
        private val localId: Long,
        private val planDurationMillis: Long,
        private val taskCount: Int
    ) {

        /**
         * 30 attempts at 3 s intervals gives about 90 s of polling, plus request time; each delay
         * is also a cancellation point for timeoutJob.cancel().
         */
        suspend operator fun invoke() {
            val maxAttempts = 30
            var attempt = 0
            while (attempt < maxAttempts) {
                attempt++
                delay(3000)
                try {
                    // Looks up the single server row whose id equals the paymentRequestId recorded
                    // during initiation.
                    val result = SupabaseClient.fetchRows(
                        table = "subscription_payment_requests",
                        query = "id=eq.$reference&select=status,mpesa_receipt,failure_reason"
                    )
                    // Null or empty results just move on to the next attempt.
                    if (result != null && result.length() > 0) {
                        val row = result.getJSONObject(0)
                        // A missing status reads as PENDING. Any status other than PAID, FAILED or
                        // EXPIRED keeps the loop polling.
                        val status = row.optString("status", "PENDING")
                        val mpesa = row.optString("mpesa_receipt", null)
                        val reason = row.optString("failure_reason", null)
                        when (status) {
                            "PAID" -> {
                                // confirmPayment writes SUCCESS and invokes the callback itself,
                                // so the poller only returns.
                                confirmPayment(localId, mpesa, planDurationMillis, taskCount)
                                return
                            }
                            "FAILED" -> {
                                // The server's failure_reason is used when present, both in the
                                // row and in the callback.
                                transactionDao.updateStatus(localId, "FAILED", System.currentTimeMillis(), "PAYMENT_FAILED", reason ?: "Payment was not completed", null)
                                resultCallback?.invoke(false, reason ?: "Payment was not completed")
                                return
                            }
                            "EXPIRED" -> {
                                // An expiry is stored as status FAILED with errorType EXPIRED.
                                transactionDao.updateStatus(localId, "FAILED", System.currentTimeMillis(), "EXPIRED", "Payment request expired", null)
                                resultCallback?.invoke(false, "Payment request expired. Please try again.")
                                return
                            }
                        }
                    }
                } catch (error: Exception) {
                    // Failed requests are ignored but still use up an attempt.
                    error.message
                }
            }
            // After the last attempt, the user is told only while the row is still AWAITING_STK;
            // the row's status is not changed here.
            val transaction = transactionDao.getById(localId)
            if (transaction != null && transaction.status == "AWAITING_STK") {
                resultCallback?.invoke(false, "Payment confirmation not received. If you completed payment, it will be processed shortly.")
            }
        }
    }
}
