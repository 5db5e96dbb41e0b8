/*
 * Coordinates cloud workers for the UI layer and answers sync requests from workers. Worker state
 * lives in three places: the `_workers` map, the `pausedWorkers` list and the shared
 * `workerRegistry`, which also backs several delegated properties. The UI event callbacks are
 * forwarded to a `JobQueueManager` created per instance, so setting one stores it on that manager.
 * Each private inner handler class takes its inputs through its constructor and does its work in a
 * suspend `invoke()`. The offer and customer sync handlers read the database and settings, build a
 * JSON message and pass it to `sendToWorker`, while the piggyback, lookup and disconnect handlers
 * call into the job queue manager or registry. The constructor is private, so instances can only
 * be made from inside the class.
 */
package app.cloud

import app.settings.AppSettings
import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.server.JobQueueManager
import app.diagnostics.AppLogger
import app.jobs.WorkerRegistry
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * CloudDispatchClient — coordinates cloud workers: keeps the worker registry,
 * exposes the safe FIFO to the UI layer and answers worker sync requests.
 */
class CloudDispatchClient private constructor(private val context: Context) {

    /**
     * Every get or set of `onWorkerConnected`, `onWorkerDisconnected`, `onWorkerCountChanged` and
     * `onWorkerIngest` goes straight to this manager, so handlers live on it rather than on this
     * object.
     */
    private val jobQueueManager = JobQueueManager(context)

    /**
     * `refireWorkerConnected` compares against this id to report the worker with source WIFI_LAN
     * and as paired, whatever the registry says.
     */
    private val wifiHotspotWorkerId = "WIFI-HOTSPOT-LOCAL"
    /**
     * Last-seen times, authentication history, LAN scan time, the stall watchdog job and the cloud
     * job lookup time are all read from and written to this registry.
     */
    val workerRegistry = WorkerRegistry()

    /**
     * Immutable per-worker record; `getWorkerHttpUrl` reads its `httpUrl`, and `getWorkerSlotInfo`
     * uses its `workerId` to look up live counts.
     */
    data class WorkerState(
        val accountId: String,
        val workerId: String,
        val accountName: String,
        val dailyCap: Int,
        val httpUrl: String
    )

    /**
     * Every reader in this class flattens all the lists together, so the map keys never take part
     * in a lookup here.
     */
    private val _workers = ConcurrentHashMap<String, MutableList<WorkerState>>()

    // Workers currently paused
    val pausedWorkers = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Fires when the USSD worker list changes. */
    var onWorkersChanged: (() -> Unit)? = null

    /** Fires on any worker state change, including pause and resume. */
    var onWorkersMaybeChanged: (() -> Unit)? = null

    /** Snapshot of all worker states. */
    fun getAllWorkerStates(): List<WorkerState> {
        // `flatten` builds a new list, so later changes to the map do not show up in a list
        // already returned.
        return _workers.values.flatten()
    }

    /** Per-worker last-seen timestamp (ms) from the live registry. */
    fun getWorkerLastSeenMs(workerId: String): Long? = workerRegistry.lastSeenMs()[workerId]

    /** True if the worker has ever been successfully WS-authenticated this process. */
    fun isEverAuthenticated(workerId: String): Boolean = workerRegistry.wasEverAuthenticated(workerId)

    /** Resume a paused worker */
    fun resumeWorker(workerId: String) {
        // The callback fires even when the worker was not paused. A null callback is simply
        // skipped.
        pausedWorkers.remove(workerId)
        onWorkersMaybeChanged?.invoke()
    }

    /** Pause a worker */
    fun pauseWorker(workerId: String) {
        // No check is made for an existing entry before adding, and listeners are told straight
        // away.
        pausedWorkers.add(workerId)
        onWorkersMaybeChanged?.invoke()
    }

    /** Re-fire connected worker info via the connected callback */
    fun refireWorkerConnected(workerId: String) {
        // If the registry has no entry for this id, the method returns without firing anything.
        val ws = workerRegistry.workerState()[workerId] ?: return
        // Workers that are known but disconnected produce no event, so this method can only ever
        // report `connected = true`.
        if (!ws.connected) return
        // May be null. Each field read from it below uses a safe cast, so a missing or wrongly
        // typed entry becomes null instead of throwing.
        val wifiMeta = workerRegistry.wifiMetaMap()[workerId]
        // The registry stores seconds but the event takes milliseconds. For example, a value of 5
        // becomes 5000, and 0 or any negative value becomes null. A null `onWorkerConnected` means
        // nothing is sent.
        onWorkerConnected?.invoke(CloudWorkerEvent(
            type = "worker_connected",
            workerId = ws.workerId,
            accountId = ws.accountId,
            accountName = ws.accountName,
            activeTasks = ws.activeTasks,
            elastic = ws.elastic,
            connected = true,
            source = if (workerId == wifiHotspotWorkerId) "WIFI_LAN" else "CLOUD",
            androidVersion = ws.androidVersion,
            isPaired = if (workerId == wifiHotspotWorkerId) true else ws.isPaired,
            canInline = ws.canInline,
            schemaVersion = ws.schemaVersion,
            leaseDurationMs = ws.leaseDurationMs,
            serverOffset = ws.serverOffset,
            plannedDowntime = ws.plannedDowntime,
            batteryLevel = ws.batteryLevel,
            batteryCharging = ws.batteryCharging,
            batteryTemperature = ws.batteryTemperature,
            batteryHealth = ws.batteryHealth,
            restartCount = ws.restartCount,
            screenOn = ws.screenOn,
            autoTopupEnabled = ws.autoTopupEnabled,
            autoFallbackEnabled = ws.autoFallbackEnabled,
            lastConnectedEpochMs = ws.lastConnectedEpochSec.takeIf { it > 0 }?.let { it * 1000 },
            batteryStale = ws.batteryStale,
            heartbeatAckCount = ws.heartbeatAckCount,
            roundTripTimeMs = ws.roundTripTimeMs,
            connectionSpeedKbps = ws.connectionSpeedKbps,
            wifiSignalStrength = wifiMeta?.get("rssi") as? Int,
            ssid = wifiMeta?.get("ssid") as? String,
            carrierName = wifiMeta?.get("carrierName") as? String,
        ))
    }

    // ─── Safe FIFO Queue ──────────────────────────────────────────────────

    val safeQueue = SafeQueue()

    /**
     * Unlike `WorkerState`, it carries remaining cap, computed maximum and active task figures
     * next to the daily cap.
     */
    data class WorkerInfo(
        val workerId: String,
        val accountId: String,
        val name: String,
        val dailyCap: Int,
        val remainingCap: Int,
        val computedMax: Int,
        val activeTasks: Int
    )

    var onOnboardingDeviceFound: (() -> Unit)? = null

    /**
     * Replaces any earlier handler. Passing null clears it.
     */
    fun set(handler: (() -> Unit)?) {
        onOnboardingDeviceFound = handler
    }

    /**
     * Returns the same flattened snapshot as `getAllWorkerStates`.
     */
    fun getAllWorkers(): List<WorkerState> {
        return _workers.values.flatten()
    }

    /**
     * Searches every list and returns the first worker with a matching id. Null means no worker
     * matched.
     */
    fun getWorkerHttpUrl(workerId: String): String? {
        return _workers.values
            .flatten()
            .firstOrNull { it.workerId == workerId }
            ?.httpUrl
    }

    /**
     * Both lookup maps are fetched once up front, and each worker is then looked up in them.
     */
    fun getWorkerSlotInfo(): Map<String, Pair<Int, Int>> {
        val states = workerRegistry.workerState()
        val slots = workerRegistry.workerSlots()
        val map = mutableMapOf<String, Pair<Int, Int>>()
        _workers.values.flatten().forEach { wr ->
            val maxSlots = slots[wr.workerId] ?: 0
            val activeTasks = states[wr.workerId]?.activeTasks ?: 0
            // The pair is active tasks first, then maximum slots. For example, 2 live tasks with
            // no slot entry gives (2, 0). Repeated ids overwrite the same key with the same
            // values.
            map[wr.workerId] = Pair(activeTasks, maxSlots)
        }
        return map
    }

    var piReceptorFailed: ((String) -> Unit)? = null

    var lastConnectedEpochSec: Long? = null

    /** Fixed delay between SMS commands. */
    val perWorkerDelayMs: Long
        get() = 100L

    /**
     * Backed by the registry, so a write here changes what any other reader of the registry sees.
     */
    var lastLanScanMs: Long
        get() = workerRegistry.wifiLastScanMs()
        set(value) { workerRegistry.setWifiLastScanMs(value) }

    var stallWatchdogJob: kotlinx.coroutines.Job?
        get() = workerRegistry.wifiStallWatchdogJob()
        set(value) { workerRegistry.setWifiStallWatchdogJob(value) }

    /**
     * Stored in the registry under the "CLOUD" key.
     */
    var lastCloudJobLookupAtMs: Long
        get() = workerRegistry.jobLookupState("CLOUD")
        set(value) { workerRegistry.setJobLookupState("CLOUD", value) }

    /** UI-facing worker connected event */
    var onWorkerConnected: ((CloudWorkerEvent) -> Unit)?
        get() = jobQueueManager.onWorkerConnected
        set(value) { jobQueueManager.onWorkerConnected = value }

    /** UI-facing worker disconnected event */
    var onWorkerDisconnected: ((workerId: String) -> Unit)?
        get() = jobQueueManager.onWorkerDisconnected
        set(value) { jobQueueManager.onWorkerDisconnected = value }

    /** UI-facing worker count changed event */
    var onWorkerCountChanged: ((List<CloudWorkerEvent>) -> Unit)?
        get() = jobQueueManager.onWorkerCountChanged
        set(value) { jobQueueManager.onWorkerCountChanged = value }

    /** UI-facing direct-ingest event */
    var onWorkerIngest: ((JSONObject) -> Unit)?
        get() = jobQueueManager.onWorkerIngest
        set(value) { jobQueueManager.onWorkerIngest = value }

    // Pushes a job status update, flagging whether the worker's push guard holds this job.
    private inner class JobStatusSyncHandler(
        private val jobId: String,
        private val status: String,
        private val payload: JSONObject? = null,
        private val workerId: String
    ) {
        suspend operator fun invoke() {
            // The flag is true only when this worker's push guard equals this exact job id. A
            // missing guard compares as null and gives false.
            val yes = pushGuards[workerId] == jobId
            jobQueueManager.updateJobStatus(jobId, status, payload, workerId, yes)
        }
    }

    // =========================================================================
    //  OFFER SYNC — sends the worker a fresh snapshot of active offers and settings
    // =========================================================================
    private inner class OfferSyncHandler(private val workerId: String) {
        /**
         * The whole build-and-send sits in one try, so any failure is logged and no partial
         * message is sent.
         */
        suspend operator fun invoke() {
            try {
                val ctx = context
                val db = DatabaseProvider.get(ctx)
                val settings = AppSettings
                // Only offers returned by `getActive()` go out, so other offers are absent from
                // the snapshot.
                val offers = db.offerDao().getActive()
                val arr = JSONArray()
                for (offer in offers) {
                    // These five settings are read separately for each offer, keyed by its id.
                    val topupTargets = settings.getTopupTargets(ctx, offer.id)
                    val fallbackTargets = settings.getFallbackTargets(ctx, offer.id)
                    val altTpl = settings.getAlternativeUssd(ctx, offer.id)
                    val activeMode = settings.getActiveUssdOffer(ctx, offer.id)
                    val keyword = settings.getKeyword(ctx, offer.id)
                    arr.put(JSONObject().apply {
                        put("id", offer.id)
                        put("name", offer.name)
                        put("category", offer.category.name)
                        put("price_cents", offer.priceCents)
                        put("saf_price_cents", offer.safPriceCents)
                        put("ussd_template", offer.ussdTemplate)
                        put("delivery_method", offer.deliveryMethod.name)
                        put("priority", offer.priority)
                        put("is_active", offer.isActive)
                        put("is_chat_visible", offer.isChatVisible)
                        put("is_online_visible", offer.isOnlineVisible)
                        put("commission_cents", offer.commissionCents)
                        // The window is sent only when both ends are set. If either is null, both
                        // keys are left out.
                        if (offer.windowStartMinutes != null && offer.windowEndMinutes != null) {
                            put("window_start_minutes", offer.windowStartMinutes)
                            put("window_end_minutes", offer.windowEndMinutes)
                        }
                        // Lists are sent as comma-joined strings; for example, targets 3 and 7
                        // become "3,7". Empty lists leave the key out.
                        if (topupTargets.isNotEmpty()) put("topup_target_ids", topupTargets.joinToString(","))
                        if (fallbackTargets.isNotEmpty()) put("fallback_target_ids", fallbackTargets.joinToString(","))
                        // The active template mode is sent only alongside an alternative template,
                        // never on its own.
                        if (altTpl != null) {
                            put("alt_ussd_template", altTpl)
                            put("active_template_mode", activeMode)
                        }
                        // Blank keywords are treated like missing ones, so the key is left out.
                        if (keyword != null && keyword.isNotBlank()) put("menu_keyword", keyword)
                    })
                }
                // Global automation settings, not tied to any offer, are sent with every offer
                // snapshot.
                val settingsObj = JSONObject().apply {
                    put("auto_topup_enabled", settings.isAutoTopupEnabled(ctx))
                    put("topup_expiry_hours", settings.getTopupExpiryHours(ctx))
                    put("auto_fallback_enabled", settings.isAutoFallbackEnabled(ctx))
                    put("auto_reschedule_enabled", settings.isAutoRescheduleEnabled(ctx))
                    put("auto_reschedule_time", settings.getRescheduleTime(ctx))
                    put("auto_reschedule_max_days", settings.getRescheduleMaxDays(ctx))
                    val rIds = settings.getRescheduleOfferIds(ctx)
                    if (rIds.isNotEmpty()) put("auto_reschedule_offer_ids", rIds.joinToString(","))
                    put("unmatched_topup_enabled", settings.isUnmatchedTopupEnabled(ctx))
                    put("unmatched_max_payment_kes", settings.getUnmatchedMaxPaymentAmount(ctx))
                    put("unmatched_max_topup_gap_kes", settings.getUnmatchedMaxTopupGap(ctx))
                    put("unmatched_max_options", settings.getUnmatchedMaxOptions(ctx))
                }
                val msg = JSONObject().apply {
                    put("type", "offers_data")
                    put("success", true)
                    put("offers", arr)
                    // Sent alongside the array so the receiver gets an explicit signal when there
                    // are no active offers.
                    put("offers_empty", arr.length() == 0)
                    put("settings", settingsObj)
                }
                // The success log is written only after `sendToWorker` returns without throwing.
                sendToWorker(workerId, msg)
                AppLogger.info("CloudDispatchClient", "Sent ${offers.size} offers to cloud worker $workerId", "NETWORK")
            } catch (e: Exception) {
                AppLogger.error("CloudDispatchClient", "Error handling offer sync request: ${e.message}", e, "NETWORK")
            }
        }
    }

    /** Piggyback a recently-completed cloud job */
    private inner class PiggybackCompletedHandler(private val candidateJobId: String) {
        suspend operator fun invoke() {
            try {
                // Only the worker id label differs from the cross-worker handler. Any exception is
                // swallowed, so the caller never sees a failure.
                jobQueueManager.piggybackJob(
                    jobId = candidateJobId,
                    requestedBy = "CLOUD",
                    workerIdToUse = "piggyback-recently-completed"
                )
            } catch (_: Exception) { /* Non-critical */ }
        }
    }

    /**
     * Paged customer sync: keyset paging when a cursor is given, otherwise
     * offset paging, then sends the page to the worker.
     */
    private inner class CustomerSyncHandler(
        private val cursor: String?,
        private val since: Long,
        private val limit: Int,
        private val workerId: String,
        private val reqId: Int
    ) {
        suspend operator fun invoke() {
            try {
                val db = DatabaseProvider.get(context)
                // A non-null cursor selects the keyset query, which uses `since` together with the
                // cursor. Otherwise the offset-based paged query uses `since` and `limit` alone.
                val customers = if (cursor != null) {
                    db.customerDao().getUpdatedSinceKeyset(since, cursor, limit)
                } else {
                    db.customerDao().getUpdatedSincePaged(since, limit)
                }

                val arr = JSONArray()
                customers.forEach { c ->
                    arr.put(JSONObject().apply {
                        put("phone", c.phone)
                        // `JSONObject.NULL` keeps the key present with a JSON null, whereas `put`
                        // with a Kotlin null would drop the key.
                        put("name", c.name ?: JSONObject.NULL)
                        put("local_phone", c.localPhone ?: JSONObject.NULL)
                        put("total_spent_cents", c.totalSpentCents)
                        put("transaction_count", c.transactionCount)
                        put("last_seen", c.lastSeen)
                        put("source", c.source)
                    })
                }

                val msg = JSONObject().apply {
                    put("type", "customers_data")
                    put("success", true)
                    put("customers", arr)
                    put("count", customers.size)
                    put("since_echo", since)       // always echo so worker can advance cursor
                    put("req_id", reqId)
                    // Cursor of the last row for keyset pagination
                    if (customers.isNotEmpty()) {
                        val last = customers.last()
                        // The last row's `lastSeen` and phone form the keyset position. For
                        // example, a final row with `lastSeen` 500 and phone "A" echoes 500 and
                        // "A".
                        put("last_seen_echo", last.lastSeen)
                        put("last_phone_echo", last.phone)
                    }
                }
                sendToWorker(workerId, msg)
                AppLogger.info("CloudDispatchClient", "Sent ${customers.size} customers (paged) to cloud worker $workerId", "NETWORK")
            } catch (e: Exception) {
                AppLogger.error("CloudDispatchClient", "Error handling paged customer sync: ${e.message}", e, "NETWORK")
            }
        }
    }

    /** Piggyback a cross-worker handoff candidate */
    private inner class PiggybackCrossWorkerHandler(private val candidateJobId: String) {
        suspend operator fun invoke() {
            try {
                jobQueueManager.piggybackJob(
                    jobId = candidateJobId,
                    requestedBy = "CLOUD",
                    workerIdToUse = "piggyback-cross-worker"
                )
            } catch (_: Exception) { /* Non-critical */ }
        }
    }

    /** Looks up a candidate job for the given worker. */
    private inner class CandidateJobLookupHandler(private val candidate: WorkerSlotStatus) {
        suspend operator fun invoke(): Any? {
            // Passes only the candidate's `workerId` plus a fixed `true` flag, and returns
            // whatever the manager gives back without checking it.
            return jobQueueManager.lookupCandidateJob(candidate.workerId, true)
        }
    }

    /** Worker disconnected — reset its orphaned jobs */
    private inner class WorkerDisconnectHandler(private val workerId: String) {
        suspend operator fun invoke() {
            try {
                // The returned count is used only for logging. Zero produces no log line.
                val removed = workerRegistry.pingWorker(workerId, jobQueueManager)
                if (removed > 0) {
                    AppLogger.info("CloudDispatchClient", "Reset $removed jobs for disconnected cloud worker $workerId", "NETWORK")
                }
            } catch (e: Exception) {
                // Errors are logged and not rethrown, so the caller carries on after a failed
                // reset.
                AppLogger.error("CloudDispatchClient", "Error handling cloud worker disconnect: ${e.message}", null, "NETWORK")
            }
        }
    }
}
