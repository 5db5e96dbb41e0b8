/*
 * Backs a server dashboard screen with four StateFlows: the worker list, the sum of today's
 * commissions, the online count and whether the HTTP server is running. On construction it
 * registers a receiver for the server's status broadcast, asks HttpServerService to report its
 * status, and then starts a coroutine that reloads workers from the database every two seconds.
 * Online state is recomputed from lastSeen rather than taken from the stored status. Balance
 * checks are enqueued through JobQueueManager, and any failure is logged and shown in a toast.
 */
package com.quabevel.bingwanext.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.server.JobQueueManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the server dashboard.
 * Polls the database every 2s to show which devices are actually online
 * (based on lastSeen timestamp).
 */
class ServerDashboardViewModel(application: Application) : AndroidViewModel(application) {
    private val database = DatabaseProvider.get(application)
    private val workerDao = database.workerDao()
    private val dispatcher = JobQueueManager(database, application)

    /**
     * This is the id stored for this device as a worker. refreshWorkers leaves it out of the list,
     * so only other devices appear; if it is null, no worker is filtered out.
     */
    private val deviceId: String? = application.getSharedPreferences("worker_prefs", android.content.Context.MODE_PRIVATE)
        .getString("worker_id", null)

    private val mutableWorkers = MutableStateFlow<List<WorkerDeviceEntity>>(emptyList())
    val workers: StateFlow<List<WorkerDeviceEntity>> = mutableWorkers

    private val mutableTotalCommissions = MutableStateFlow(0L)
    val totalCommissions: StateFlow<Long> = mutableTotalCommissions

    private val mutableOnlineCount = MutableStateFlow(0)
    val onlineCount: StateFlow<Int> = mutableOnlineCount

    private val mutableRunning = MutableStateFlow(false)
    val running: StateFlow<Boolean> = mutableRunning

    // Listen for HTTP server running state changes
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.quabevel.bingwanext.server.STATUS_UPDATE") {
                val isRunning = intent.getBooleanExtra("is_running", false)
                // A broadcast without the extra reads as false, so the dashboard shows the server
                // as stopped.
                mutableRunning.value = isRunning
            }
        }
    }

    init {
        val filter = IntentFilter("com.quabevel.bingwanext.server.STATUS_UPDATE")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 an export flag is required; RECEIVER_NOT_EXPORTED keeps other apps from
            // delivering this broadcast.
            application.registerReceiver(statusReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            application.registerReceiver(statusReceiver, filter)
        }
        // Query server status
        val intent = Intent(application, HttpServerService::class.java).apply {
            action = "com.quabevel.bingwanext.server.QUERY_STATUS"
        }
        // The receiver is registered before this query so that the service's status reply is not
        // missed.
        application.startService(intent)

        startStatusPolling()
    }

    /**
     * Reads all workers from DB and recomputes online status based on lastSeen.
     * A worker is ONLINE only if lastSeen is within the last 45 seconds.
     */
    private suspend fun refreshWorkers() {
        val all = workerDao.getAllWorkers()
            .filter { worker -> deviceId == null || worker.id != deviceId }
        val now = System.currentTimeMillis()
        // For example, a row marked ONLINE with lastSeen 50 s ago gives 50000 > 45000 and is shown
        // as OFFLINE, while one seen 30 s ago stays ONLINE. Rows with any other status pass
        // through unchanged.
        val ttlMs = 45_000L // grace period before marking offline

        // Recompute status based on lastSeen — don't trust stale DB status
        val refreshed = all.map { worker ->
            val isOnline = worker.status == "ONLINE" && (now - worker.lastSeen) <= ttlMs
            if (!isOnline && worker.status == "ONLINE") {
                // copy changes only the in-memory list; the database row keeps its ONLINE status.
                worker.copy(status = "OFFLINE")
            } else {
                worker
            }
        }

        mutableWorkers.value = refreshed
        mutableTotalCommissions.value = refreshed.sumOf { it.todayCommissions }
        // The count runs after the recomputation, so stale ONLINE rows are not counted.
        mutableOnlineCount.value = refreshed.count { it.status == "ONLINE" }
    }

    /**
     * Polls DB every 2 seconds to keep online counts and worker stats fresh.
     */
    private fun startStatusPolling() {
        // The loop ends only when viewModelScope is cancelled as the ViewModel is cleared; delay
        // is where that cancellation takes effect.
        viewModelScope.launch {
            // Initial load
            refreshWorkers()
            // Continuous poll
            while (true) {
                delay(2_000L)
                refreshWorkers()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        try {
            // Any exception from unregistering, such as the receiver not being registered, is
            // swallowed so that clearing the ViewModel cannot crash.
            getApplication<Application>().unregisterReceiver(statusReceiver)
        } catch (_: Exception) {}
    }

    private fun showBalanceCheckFailure(e: Exception) {
        android.util.Log.e("ServerDashboardVM", "Balance check enqueue failed", e)
        // viewModelScope runs on the main thread, so the toast can be shown directly from the
        // coroutine.
        android.widget.Toast.makeText(
            getApplication(),
            "Balance check could not be queued: ${e.message ?: e.javaClass.simpleName}",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }

    fun requestBalanceCheck(workerId: String) {
        viewModelScope.launch {
            try {
                // The receipt comes from the current millisecond, so two requests in the same
                // millisecond share a receipt.
                val refId = "BAL-${System.currentTimeMillis()}"
                dispatcher.enqueueJob(
                    ussdCode = "",
                    jobType = "INTERNAL_CMD_REFRESH_BALANCE",
                    rawMessage = "Manual Balance Check",
                    priority = 10,
                    receipt = refId,
                    targetWorkerId = workerId
                )
            } catch (e: IllegalStateException) {
                showBalanceCheckFailure(e)
            } catch (e: Exception) {
                // CancellationException is rethrown so that cancelling the scope stops the
                // coroutine instead of being reported as an enqueue failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                // Enqueue failures are logged and shown to the user
                showBalanceCheckFailure(e)
            }
        }
    }
}
