/*
 * Runs a cloud dispatch client's background work as coroutines on the caller's scope: a polling
 * loop, a heartbeat loop and fire-and-forget job resets that return before the work finishes.
 * Worker heartbeats become status updates, and rejected or abandoned jobs go back to the
 * dispatcher under a reason tag. Status updates and database reads switch to the IO dispatcher and
 * suspend the caller. The shared map of active jobs per worker decides whether a status update
 * concerns the worker's current job.
 */
package app.cloud

import android.content.Context
import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.DatabaseProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Main client for cloud-based dispatch.
 */
class CloudDispatchClient(
    private val context: Context,
    private val scope: CoroutineScope
) {

    /**
     * Both loops are launched side by side, so neither waits for the other, and each runs only as
     * long as the scope is alive.
     */
    private fun startLoops() {
        scope.launch { runPollingLoop() }
        scope.launch { runHeartbeatLoop() }
    }

    private fun recordHeartbeat(workerId: String, stats: JSONObject?) {
        scope.launch {
            try {
                // A stats object with "is_paused" set to true gives PAUSED. A missing key, a false
                // value or null stats gives ONLINE.
                val status = if (stats?.optBoolean("is_paused", false) == true) "PAUSED" else "ONLINE"
                if (stats != null) {
                    workerRepository.updateHeartbeat(workerId, stats, status)
                } else {
                    // No stats in the heartbeat: only mark the worker as online
                    workerRepository.updateStatus(workerId, "ONLINE")
                }
            } catch (e: Exception) {
                // The failure is logged as a warning and not rethrown, so one bad heartbeat does
                // not stop later ones.
                AppLogger.warn(
                    "CloudDispatchClient",
                    "Heartbeat DB update failed for $workerId: ${e.message}",
                    null,
                    "NETWORK"
                )
            }
        }
    }

    // Drops every entry whose timestamp is older than the cutoff
    private fun pruneOlderThan(timestamps: ConcurrentHashMap<String, Long>, cutoff: Long) {
        // The comparison is strict, so with a cutoff of 1000 an entry at 999 is removed and one at
        // 1000 is kept.
        timestamps.entries.removeAll { it.value < cutoff }
    }

    private fun releaseRecentlyCompletedCandidate(candidateJobId: String) {
        scope.launch {
            try {
                // This returns before the reset runs, and a failed reset is dropped without
                // logging.
                jobDispatcher.resetJob(candidateJobId, "CLOUD", "phase2-recently-completed")
            } catch (e: Exception) {
            }
        }
    }

    private fun abortCandidate(candidateJobId: String) {
        scope.launch {
            try {
                // It works like the recently-completed release above, except for the reason tag.
                jobDispatcher.resetJob(candidateJobId, "CLOUD", "phase3-abort")
            } catch (e: Exception) {
            }
        }
    }

    private suspend fun updateJobStatus(
        jobId: String,
        status: String,
        payload: JSONObject?,
        workerId: String?,
        detail: String?
    ) = withContext(Dispatchers.IO) {
        jobDispatcher.updateJobStatus(
            jobId,
            status,
            payload,
            workerId,
            // Whether this job is the one currently assigned to the worker
            activeJobByWorker[workerId] == jobId,
            detail
        )
    }

    private fun resetRejectedJob(jobId: String, workerId: String?, reason: String?) {
        scope.launch {
            try {
                // Only the exact reason "worker_no_offers" goes to the no-offers handling. Any
                // other reason, including null, takes the redispatch branch.
                if (reason == "worker_no_offers") {
                    jobDispatcher.handleNoOffers(jobId, workerId, "CLOUD")
                } else {
                    AppLogger.info(
                        "CloudDispatchClient",
                        "A3_RESET_PENDING jobId=$jobId worker=$workerId reason='$reason' action=resetJob->PENDING (re-dispatch primary offer, no fallback created)",
                        "A3_AUTOPILOT"
                    )
                    jobDispatcher.resetJob(jobId, "CLOUD", "autopilot-redispatch")
                }
            } catch (e: Exception) {
                AppLogger.error(
                    "CloudDispatchClient",
                    "Failed to reset rejected job $jobId: ${e.message}",
                    null,
                    "NETWORK"
                )
            }
        }
    }

    // Orders and resolved top-ups of the worker from the last 24 hours; empty lists on failure
    private suspend fun loadRecentWorkerActivity(worker: WorkerInfo) = withContext(Dispatchers.IO) {
        try {
            val db = DatabaseProvider.get(context)
            // 86400000 ms is 24 × 60 × 60 × 1000, which is one day back from now.
            val since = System.currentTimeMillis() - 86400000
            // Each query has its own catch, so a failed order query still lets the top-ups load,
            // and the reverse.
            val orders = try {
                db.chatOrderDao().getUpdatedOrdersForWorker(worker.workerId, since)
            } catch (e: Exception) {
                emptyList()
            }
            val topUps = try {
                db.parsedMessageDao().getResolvedTopUpsByWorker(worker.workerId, since)
            } catch (e: Exception) {
                emptyList()
            }
            Pair(orders, topUps)
        } catch (e: Exception) {
            // This outer catch covers a failure to obtain the database itself.
            Pair(emptyList(), emptyList())
        }
    }

    private suspend fun fetchWorkerJobs(worker: WorkerInfo) = withContext(Dispatchers.IO) {
        jobDispatcher.fetchJobsForWorker(worker.workerId, true)
    }
}
