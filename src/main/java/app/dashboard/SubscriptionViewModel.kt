/*
 * Backs the subscription dashboard screen with LiveData for messages, loading state, the device
 * list, plans and the payment till name. Two loops start in init on the main dispatcher. One
 * rebuilds the device list every 3 seconds: this device first, as server, then each stored worker.
 * The other syncs cloud config and subscriptions every 30 seconds and re-reads the payment method.
 * Purchases go either to the local payment manager or, as a JSON command, to a worker through the
 * active cloud client, and async callbacks later clear loading and post the result text.
 */
package app.dashboard

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.autoreply.SubscriptionRepository
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.SubscriptionPlanEntity
import com.quabevel.bingwanext.server.HttpServerService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import subscription.SubscriptionManager2
import subscription.SubscriptionPaymentManager
import subscription.TrustedClock

/**
 * Both polling loops run in viewModelScope, so they end when the ViewModel is cleared.
 */
class SubscriptionViewModel(application: Application) : AndroidViewModel(application) {
    private val database = DatabaseProvider.get(application)
    private val workerDao = database.workerDao()
    private val subscriptionDao = database.subscriptionDao()
    private val subscriptionPlanDao = database.subscriptionPlanDao()
    private val subscriptionRepository = SubscriptionRepository(subscriptionDao)
    private val cloudClient = SubscriptionNotifier(application)
    private val purchaseManager = SubscriptionPaymentManager(application)
    /**
     * One-off user-facing text from both purchase paths and their result callbacks.
     */
    private val _message = MutableLiveData<String?>()
    val message: LiveData<String?> = _message
    /**
     * Stays true from the start of a purchase until a result callback, a validation failure or an
     * exception resets it.
     */
    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading
    /**
     * Index 0 is always this device, marked isServer; workers follow in DAO order.
     */
    private val _deviceList = MutableLiveData<List<FleetDeviceSubscription>>()
    val deviceList: LiveData<List<FleetDeviceSubscription>> = _deviceList
    // Falls back to the built-in plans while the database holds no active plan
    val plans = flow { emit(subscriptionPlanDao.getActivePlans()) }
        .map { list -> if (list.isEmpty()) createDefaultPlans() else list }
        .asLiveData()
    /**
     * Starts as "SAMBAZA" and is replaced by each config sync.
     */
    private val _tillName = MutableLiveData<String?>("SAMBAZA")
    val tillName: LiveData<String?> = _tillName

    /**
     * Used only when the single active-plan query emits an empty list; durationHours 24, 168 and
     * 720 give 1, 7 and 30 days.
     */
    private fun createDefaultPlans(): List<SubscriptionPlanEntity> {
        return listOf(
            SubscriptionPlanEntity(id = "default-daily", slug = "daily", name = "Daily Subscription", type = "time", priceKes = 30, durationHours = 24, description = "Unlimited use for 24 hours", icon = "clock", color = "#f59e0b", sortOrder = 1),
            SubscriptionPlanEntity(id = "default-weekly", slug = "weekly", name = "1 Week Subscription", type = "time", priceKes = 200, durationHours = 168, description = "Unlimited use for 7 days", icon = "calendar", color = "#3b82f6", sortOrder = 2, isFeatured = true),
            SubscriptionPlanEntity(id = "default-monthly", slug = "monthly", name = "1 Month Subscription", type = "time", priceKes = 900, durationHours = 720, description = "Unlimited use for 30 days", icon = "calendar-check", color = "#8b5cf6", sortOrder = 3),
            SubscriptionPlanEntity(id = "default-go-plan", slug = "go_plan", name = "Go Plan", type = "tokens", priceKes = 1, minAmount = 5, tasksPerKes = 6, description = "Pay per use: KES 1 = 6 USSD tasks", icon = "zap", color = "#10b981", sortOrder = 4)
        )
    }

    /**
     * The loops start in this order and share the main thread, so their database reads and
     * LiveData writes never run at the same time.
     */
    init {
        startStatusPolling()
        startConfigSync()
    }

    private suspend fun buildDeviceList() {
        try {
            val list = mutableListOf<FleetDeviceSubscription>()
            var subscription = SubscriptionManager2.fetchActiveSubscription(getApplication<Application>())
            // An existing subscription is ACTIVE only while endDate is after TrustedClock.now();
            // e.g. endDate 1000 with now 1500 gives EXPIRED, and no subscription gives NONE.
            var status = if (subscription != null && subscription.endDate > TrustedClock.now()) "ACTIVE" else if (subscription != null) "EXPIRED" else "NONE"
            val name = Build.MANUFACTURER + " " + Build.MODEL
            // The server entry is always online; without a subscription it shows "No Plan", 0
            // tasks and expiry 0L.
            list.add(FleetDeviceSubscription(deviceId = "server", deviceName = name, isServer = true, isOnline = true, planName = subscription?.planType ?: "No Plan", tasksRemaining = if (subscription != null) subscription.remainingTasks else 0, planExpiry = if (subscription != null) subscription.endDate else 0L, subscriptionStatus = status))
            val workers = workerDao.getAllWorkers()
            for (worker in workers) {
                // A worker counts as active while it has tasks left or its plan has not yet expired
                val workerStatus: String
                // A blank name or "No Plan" gives NONE, even if tasks or an expiry are stored.
                if (worker.planName.isBlank() || worker.planName == "No Plan") {
                    workerStatus = "NONE"
                } else if (worker.tasksRemaining > 0 || worker.planExpiry > TrustedClock.now()) {
                    workerStatus = "ACTIVE"
                } else if (worker.planExpiry > 0 && worker.planExpiry <= TrustedClock.now()) {
                    workerStatus = "EXPIRED"
                } else {
                    workerStatus = "NONE"
                }
                // displayName wins over deviceName; PAUSED workers count as online.
                list.add(FleetDeviceSubscription(deviceId = worker.id, deviceName = worker.displayName ?: worker.deviceName, isServer = false, isOnline = worker.status == "ONLINE" || worker.status == "PAUSED", planName = worker.planName, tasksRemaining = worker.tasksRemaining, planExpiry = worker.planExpiry, subscriptionStatus = workerStatus))
            }
            // setValue needs the main thread, which the polling coroutine runs on.
            _deviceList.setValue(list)
        } catch (e: Exception) {
            // Any failure drops this rebuild, so observers keep the last list until the next tick.
            e.message
        }
    }

    private fun startStatusPolling() {
        viewModelScope.launch(Dispatchers.Main) {
            while (isActive) {
                buildDeviceList()
                // The pause follows each rebuild, so the real period is 3 seconds plus the rebuild
                // time.
                delay(3000L)
            }
        }
    }

    private fun startConfigSync() {
        viewModelScope.launch(Dispatchers.Main) {
            while (isActive) {
                try {
                    cloudClient.syncAppConfig()
                    // A failure here is dropped, so the till name below is still refreshed.
                    cloudClient.syncSubscriptions()
                } catch (e: Exception) {
                    e.message
                }
                try {
                    val till = database.appConfigDao().getValue("payment_method")
                    // Upper-cases the stored "payment_method" value; a missing value or a read
                    // error falls back to "SAMBAZA".
                    _tillName.setValue(till?.uppercase() ?: "SAMBAZA")
                } catch (e: Exception) {
                    _tillName.setValue("SAMBAZA")
                }
                delay(30000L)
            }
        }
    }

    fun purchasePlan(planName: String, amount: Int, paymentMethod: String, phoneNumber: String) {
        _loading.postValue(true)
        // Assigning replaces any earlier callback on this manager; the message is posted whatever
        // success is.
        purchaseManager.resultCallback = { success, msg ->
            viewModelScope.launch {
                _loading.postValue(false)
                _message.postValue(msg)
            }
        }
        viewModelScope.launch {
            try {
                // The compare ignores case, so "mpesa" takes the STK push path; every other method
                // uses USSD.
                val normalized = paymentMethod.uppercase()
                if (normalized == "MPESA") {
                    // A blank phone number stops here before any payment request and clears
                    // loading.
                    if (phoneNumber.isBlank()) {
                        _loading.postValue(false)
                        _message.postValue("Please enter your M-PESA phone number")
                    } else {
                        purchaseManager.initiateStkPush(planName, amount, phoneNumber)
                    }
                } else {
                    purchaseManager.initiateUssdPayment(planName, amount)
                }
            } catch (e: Exception) {
                _loading.postValue(false)
                _message.postValue("Error: " + e.message)
            }
        }
    }

    fun sendPurchaseToWorker(workerId: String, planName: String, amount: Int, paymentMethod: String) {
        _loading.postValue(true)
        viewModelScope.launch(Dispatchers.Main) {
            try {
                // Purchases for workers need the running server's cloud client; without it the
                // call ends with a message.
                val client = HttpServerService.activeCloudClient
                if (client == null) {
                    _loading.setValue(false)
                    _message.setValue("Cloud server not running")
                } else {
                    // The callback removes itself after the first result, so later results are not
                    // reported here; the text looks like "FAILED (name): reason".
                    client.setSubscriptionCallback { success, workerName, resultMsg ->
                        _loading.setValue(false)
                        _message.setValue((if (success) "SUCCESS" else "FAILED") + " (" + workerName + "): " + resultMsg)
                        client.setSubscriptionCallback(null)
                    }
                    // Keys the worker reads: type, plan_type, amount and payment_method, with the
                    // method left as passed.
                    val cmd = JSONObject()
                    cmd.put("type", "buy_subscription")
                    cmd.put("plan_type", planName)
                    cmd.put("amount", amount)
                    cmd.put("payment_method", paymentMethod)
                    // On success loading stays true until the callback fires; on failure the
                    // callback is removed first so a late result can't overwrite this message.
                    if (client.sendToWorker(workerId, cmd)) {
                        _message.setValue("Command sent to worker. Waiting for result...")
                    } else {
                        _loading.setValue(false)
                        client.setSubscriptionCallback(null)
                        _message.setValue("Failed to send command. Worker may be offline.")
                    }
                }
            } catch (e: Exception) {
                _loading.setValue(false)
                _message.setValue("Error: " + e.message)
            }
        }
    }
}
