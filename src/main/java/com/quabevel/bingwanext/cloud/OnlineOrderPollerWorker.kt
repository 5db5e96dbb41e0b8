/*
 * Runs a WorkManager periodic job, plus an on-demand path, that fetches paid online orders from
 * Supabase for this device's agent and fulfils them. Both schedule() and runNow() lead to poll(),
 * which returns early in WORKER mode and otherwise holds a process-wide Mutex around
 * processOrders(). processOrders() first resumes orders that are in the local claim set and are
 * still PROCESSING for this device. It then claims each PENDING order through an RPC and fulfils
 * only the ones the server reports as won. The claimed-ID set in the online_order_claims
 * SharedPreferences is shared state between polls, and it is written before fulfilment starts so a
 * later poll can match the order.
 */
package com.quabevel.bingwanext.cloud

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.cloud.DeviceInfoProvider
import app.cloud.SupabaseClient
import app.orders.ChatReplyGenerator
import app.res.AppDrawables
import app.settings.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Periodically polls the `online_orders` Supabase table for this agent's paid
 * orders that are still PENDING, claims each one for this device and hands it
 * to [ChatReplyGenerator] for fulfillment. Orders this device claimed earlier
 * and left in PROCESSING are resumed first.
 */
class OnlineOrderPollerWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * Every return here reports success, so a poll that fetches or fulfils nothing does not
     * trigger the backoff set in schedule(), and the next attempt waits for the next period.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.Default) {
        // schedule() does not enqueue in worker mode; a request enqueued
        // before the device switched to worker mode is cancelled here.
        if (readAppMode(applicationContext) == "WORKER") {
            cancelPoller(applicationContext)
            return@withContext Result.success()
        }
        try {
            // This promotes the worker to a foreground service while it polls. If that call
            // throws, the exception is swallowed and polling continues anyway.
            setForeground(createForegroundInfo("Checking for online orders..."))
        } catch (e: Exception) {
            e.message
        }

        // The fulfilled count returned by poll() is ignored here.
        poll(applicationContext, "periodic")
        Result.success()
    }

    /**
     * WorkManager can ask for this notification separately from doWork(), so it returns the same
     * content.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        return createForegroundInfo("Checking for online orders...")
    }

    /**
     * Channels exist only from API 26 (O). Creating a channel with an existing ID on every call
     * does not create a duplicate.
     */
    private fun createForegroundInfo(progress: String): ForegroundInfo {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "online_order_channel",
                "Online Orders",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        // This must use the same channel ID created above so the notification is posted to that
        // channel on API 26 and later.
        val notification = NotificationCompat.Builder(applicationContext, "online_order_channel")
            .setContentTitle("Online Order Poller")
            .setContentText(progress)
            .setSmallIcon(AppDrawables.notificationIcon)
            .setOngoing(true)
            .build()

        // From API 29 the foreground service type is passed explicitly, and older versions use the
        // two-argument form. 3002 is the notification ID, so each call updates the same
        // notification.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(3002, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            ForegroundInfo(3002, notification)
        }
    }

    /**
     * Holds one online_orders row as parsed by fetchOrders(). payingPhone falls back to
     * customerPhone, and mpesaReceipt is null when the column is blank or holds the text null.
     */
    data class OnlineOrder(
        val id: String,
        val agentId: String,
        val offerId: Long,
        val customerPhone: String,
        val payingPhone: String,
        val amountCents: Long,
        val offerName: String,
        val mpesaReceipt: String?
    )

    companion object {
        /**
         * It is shared by every poll() caller in the process. It does not coordinate across
         * devices; the server-side claim RPC does that.
         */
        private val mutex = Mutex()
        /**
         * This is a long-lived scope for runNow(). SupervisorJob keeps one failed launch from
         * cancelling the scope for later ones.
         */
        private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

        /**
         * With KEEP, calling this repeatedly leaves an already enqueued poller and its timing
         * untouched.
         */
        fun schedule(context: Context) {
            // Worker-mode devices do not poll; cancel any existing poller instead.
            if (readAppMode(context) == "WORKER") {
                cancelPoller(context)
                return
            }

            // 15 minutes is the minimum interval WorkManager allows for periodic work. Runs wait
            // for a connected network, and retries back off exponentially starting at one minute.
            val workRequest = PeriodicWorkRequestBuilder<OnlineOrderPollerWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "online_order_poller",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }

        /**
         * Cancels the background poller WorkRequest entirely.
         */
        fun cancelPoller(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("online_order_poller")
        }

        /**
         * This is fire-and-forget: the poll runs on the companion scope with the application
         * context, and the caller gets no result or error.
         */
        fun runNow(context: Context) {
            // Same worker-mode guard as schedule().
            if (readAppMode(context) == "WORKER") return

            val appContext = context.applicationContext
            scope.launch {
                poll(appContext, "runNow")
            }
        }

        /**
         * Returns how many orders from the PENDING pass were fulfilled. Resumed orders are not
         * counted, and 0 is returned when the poll is skipped.
         */
        suspend fun poll(context: Context, source: String): Int {
            // Worker-mode devices never process online orders.
            val appMode = readAppMode(context)
            if (appMode == "WORKER") return 0
            // Serialized so periodic and immediate polls never overlap.
            return mutex.withLock {
                processOrders(context, source)
            }
        }

        /**
         * Reads the mode directly from SharedPreferences. A missing key defaults to STANDALONE, so
         * only an explicit WORKER value disables polling.
         */
        private fun readAppMode(context: Context): String {
            return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }

        private suspend fun processOrders(context: Context, source: String): Int {
            val appSettings = AppSettings(context)
            // Each early return below yields 0 without touching the claim set or the server:
            // processing is paused, Supabase is not configured, or there is no agent ID.
            if (appSettings.processingPaused.first()) return 0

            if (!SupabaseClient.isConfigured()) return 0

            val agentId = DeviceInfoProvider.getAgentContactId(context) ?: return 0
            val deviceId = DeviceInfoProvider.getAndroidId(context)

            // One generator instance serves both the resume pass and the pending pass of this
            // poll.
            val chatReplyGenerator = ChatReplyGenerator(context = context)

            // Resume orders this device claimed but left in PROCESSING during
            // an earlier poll.
            resumeProcessing(context, agentId, deviceId, chatReplyGenerator)

            val pending = try {
                fetchOrders(agentId, "fulfillment_status=eq.PENDING")
            } catch (e: Exception) {
                e.message
                return 0
            }

            var fulfilled = 0
            for (order in pending) {
                // The claim RPC decides between devices, and a lost race or a failed RPC skips the
                // order. The claim is recorded locally before fulfilment so resumeProcessing() can
                // match the order later.
                val won = claimOnlineOrder(order.id, deviceId)
                if (won) {
                    markClaimed(context, order.id)
                    val result = processOrder(chatReplyGenerator, order)
                    if (result) fulfilled++
                }
            }

            if (pending.isNotEmpty()) {
                pending.size
            }
            return fulfilled
        }

        private suspend fun resumeProcessing(
            context: Context,
            agentId: String,
            deviceId: String,
            chatReplyGenerator: ChatReplyGenerator
        ) {
            // With no local claim record, nothing is resumed, even if the server lists PROCESSING
            // orders for this device ID.
            val claimed = claimedIds(context)
            if (claimed.isEmpty()) return

            val processing = try {
                fetchOrders(
                    agentId,
                    "fulfillment_status=eq.PROCESSING&fulfillment_device_id=eq.$deviceId"
                )
            } catch (e: Exception) {
                e.message
                return
            }

            // Only resume PROCESSING orders this device has recorded as claimed.
            val ours = processing.filter { it.id in claimed }
            // ours is drawn from claimed, so this merge adds no new IDs to the stored set.
            addClaimedIds(context, ours.map { it.id }.toSet())

            for (order in ours) {
                val result = processOrder(chatReplyGenerator, order)
                if (result) {
                    // finishOrder() runs only after a successful resumed fulfilment. Failed orders
                    // stay in the claim set and are offered again on the next poll if the server
                    // still lists them as PROCESSING for this device.
                    chatReplyGenerator.finishOrder(order.id)
                }
            }
        }

        private fun claimedIds(context: Context): Set<String> {
            return context
                .getSharedPreferences("online_order_claims", Context.MODE_PRIVATE)
                .getStringSet("claimed_ids", emptySet()) ?: emptySet()
        }

        private fun addClaimedIds(context: Context, ids: Set<String>) {
            val existing = claimedIds(context)
            // The write is skipped when the sets are equal. Otherwise the stored set becomes the
            // union, for example {a,b} plus {b,c} stores {a,b,c}.
            if (existing == ids) return
            context.getSharedPreferences("online_order_claims", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("claimed_ids", existing + ids)
                .apply()
        }

        /**
         * This is a read-modify-write of the stored set. It is called only under the mutex, so
         * updates from polls in this process do not interleave.
         */
        private fun markClaimed(context: Context, orderId: String) {
            val id = orderId
            val existing = claimedIds(context)
            context.getSharedPreferences("online_order_claims", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("claimed_ids", existing + id)
                .apply()
        }

        private suspend fun fetchOrders(agentId: String, fulfillmentFilter: String): List<OnlineOrder> {
            // The query uses Supabase REST filter syntax, for example
            // agent_id=eq.A&payment_status=eq.PAID&fulfillment_status=eq.PENDING&select=*. A null
            // response yields an empty list.
            val rows = SupabaseClient.fetchRows(
                "online_orders",
                "agent_id=eq.$agentId&payment_status=eq.PAID&$fulfillmentFilter&select=*"
            ) ?: return emptyList()

            return (0 until rows.length()).map { i ->
                val obj = rows.getJSONObject(i)
                // getString and getLong throw when customer_phone, id, agent_id or amount_cents is
                // missing, which fails the whole fetch; both callers catch that. Optional columns
                // fall back to defaults, such as offer_id becoming 0.
                val customerPhone = obj.getString("customer_phone")
                val receiptRaw = obj.optString("mpesa_receipt", "")
                OnlineOrder(
                    id = obj.getString("id"),
                    agentId = obj.getString("agent_id"),
                    offerId = obj.optLong("offer_id", 0),
                    customerPhone = customerPhone,
                    payingPhone = obj.optString("paying_phone", "").ifBlank { customerPhone },
                    amountCents = obj.getLong("amount_cents"),
                    offerName = obj.optString("offer_name", ""),
                    mpesaReceipt = if (receiptRaw.isBlank() || receiptRaw == "null") null else receiptRaw
                )
            }
        }

        private suspend fun claimOnlineOrder(orderId: String, deviceId: String): Boolean {
            return try {
                val body = JSONObject()
                    .put("p_order_id", orderId)
                    .put("p_device_id", deviceId)
                // A claim counts as won only when the result is a String equal to true after
                // trimming. Any other type or value, a null, or an exception counts as lost.
                val result = SupabaseClient.rpc("claim_online_order", body) as? String
                result?.trim() == "true"
            } catch (e: Exception) {
                false
            }
        }

        private suspend fun processOrder(chatReplyGenerator: ChatReplyGenerator, order: OnlineOrder): Boolean {
            return try {
                // The fallback receipt is built from the order ID, for example order-12345678
                // gives ONLINE_12345678. IDs shorter than eight characters are used whole.
                val receipt = order.mpesaReceipt
                    ?: "ONLINE_${order.id.takeLast(8)}"

                // senderMsisdn gets the paying phone, which fetchOrders() already defaulted to the
                // customer phone, and resolvedTo gets the customer phone.
                val result = chatReplyGenerator.fulfill(
                    orderId = order.id,
                    offerId = order.offerId,
                    offerName = order.offerName,
                    amountCents = order.amountCents,
                    senderMsisdn = order.payingPhone,
                    resolvedTo = order.customerPhone,
                    mpesaReceipt = receipt
                )
                result
            } catch (e: Exception) {
                // Any exception from fulfil is reported as false, so the order counts as
                // unfulfilled.
                order.id
                e.message
                false
            }
        }

    }
}
