package app.jobs

import android.content.Context
import app.diagnostics.AppLogger
import app.orders.ChatReplyGenerator
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.server.JobQueueManager
import org.json.JSONObject

/**
 * TCP Dispatch Server - Multi-worker job dispatcher.
 */
class TcpDispatchServer(
    private val context: Context,
    /** Master job queue. */
    private val jobQueue: JobQueueManager,
    /** Liveness registry updated by worker heartbeats. */
    private val workerRegistry: WorkerRegistry
) {
    companion object {
        private const val TAG = "TcpDispatchServer"
    }

    /**
     * Records the candidate job as completed through the queue, with source "TCP" and a phase-two
     * reason; any exception is logged as a warning and swallowed, so callers never see a failure.
     */
    suspend fun phaseTwoAbort(candidateJobId: String) {
        try { jobQueue.recordCompletion(candidateJobId, "TCP", "phase2-recently-completed") } catch (e: Exception) {
            AppLogger.warning(TAG, "recordCompletion failed for $candidateJobId: ${e.message}", category = "NETWORK")
        }
    }

    /**
     * Follows the same pattern as phaseTwoAbort, tagged with the phase-three abort reason.
     */
    suspend fun phaseThreeAbort(candidateJobId: String) {
        try { jobQueue.recordCompletion(candidateJobId, "TCP", "phase3-abort") } catch (e: Exception) {
            AppLogger.warning(TAG, "recordCompletion failed for $candidateJobId: ${e.message}", category = "NETWORK")
        }
    }

    /**
     * Follows the same swallow-and-log pattern, tagged as a piggybacked recently-completed job.
     */
    suspend fun piggybackRecentlyCompleted(candidateJobId: String) {
        try { jobQueue.recordCompletion(candidateJobId, "TCP", "piggyback-recently-completed") } catch (e: Exception) {
            AppLogger.warning(TAG, "recordCompletion failed for $candidateJobId: ${e.message}", category = "NETWORK")
        }
    }

    suspend fun resolveJobStatus(jobId: String, status: String, reason: String) {
        try {
            // Only "SUCCESS" and "COMPLETED" count as completed; any other value, such as
            // "FAILED", passes false, while the raw status string is still forwarded.
            val completed = status == "SUCCESS" || status == "COMPLETED"
            // A fresh ChatReplyGenerator is built from the stored context on each call.
            ChatReplyGenerator(context).resolveStatus(jobId, completed, reason, status)
        } catch (e: Exception) {
            AppLogger.warning(TAG, "resolveStatus failed for $jobId: ${e.message}", category = "NETWORK")
        }
    }

    /** worker_id → job_id currently assigned and uncompleted. */
    private val inFlightByWorker = mutableMapOf<String, String>()

    suspend fun heartbeatUpdate(stats: JSONObject?, worker: WorkerConnection) {
        try {
            // A null stats object, or a missing or false "is_paused" flag, yields "ONLINE"; only
            // an explicit true yields "PAUSED".
            val status = if (stats?.optBoolean("is_paused", false) == true) "PAUSED" else "ONLINE"
            // With stats, the registry gets the full payload plus the derived status; without
            // stats, only an "ONLINE" status is upserted.
            if (stats != null) {workerRegistry.updateHeartbeat(worker.workerId, stats, status)
            } else {
                workerRegistry.upsertWorkerStatus(worker.workerId, "ONLINE")
            }
        } catch (e: Exception) {
            AppLogger.warning(TAG, "Heartbeat DB update failed for ${worker.workerId}: ${e.message}", category = "NETWORK")
        }
    }

    suspend fun loadUpdatedOrders(worker: WorkerConnection): Pair<List<*>, List<*>> {
        return try {
            val db = DatabaseProvider.get(context)
            // The lookup window starts 24 hours back (86,400,000 ms); multiplying by 1000L makes
            // the product a Long.
            val since = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
            // Each query has its own try, so one failing lookup becomes an empty list while the
            // other result is still returned.
            val ordersRaw  = try { db.chatOrderDao().getUpdatedOrdersForWorker(worker.workerId, since) } catch (e: Exception) {
                AppLogger.warning(TAG, "Updated orders query failed for ${worker.workerId}: ${e.message}", category = "NETWORK")
                emptyList()
            }
            val resolved   = try { db.parsedMessageDao().getResolvedTopUpsByWorker(worker.workerId, since) } catch (e: Exception) {
                AppLogger.warning(TAG, "Resolved top-ups query failed for ${worker.workerId}: ${e.message}", category = "NETWORK")
                emptyList()
            }
            Pair(ordersRaw, resolved)
        } catch (e: Exception) {
            AppLogger.warning(TAG, "Loading updated orders failed for ${worker.workerId}: ${e.message}", category = "NETWORK")
            // The outer catch covers failures outside the two queries, such as obtaining the
            // database, and returns two empty lists.
            Pair(emptyList<Any>(), emptyList<Any>())
        }
    }

    /**
     * Unlike the public wrappers, this has no try, so queue exceptions propagate to the caller.
     */
    private suspend fun markJobCompleted(worker: WorkerConnection): Any? {
       return jobQueue.markCompleted(worker.workerId, true)
    }

    private suspend fun sendReceipt(receipt: String): Any? {
        return jobQueue.sendReceipt(context, receipt)
    }

    suspend fun updateJobStatus(
        jobId: String,
        status: String,
        stats: JSONObject?,
        worker: WorkerConnection,
        reason: String
    ): Any? {
        // True only when the map holds exactly this job for the reporting worker; a worker with no
        // entry, or with a different job, gives false.
        val isCurrent = inFlightByWorker[worker.workerId] == jobId
        return jobQueue.updateStatus(jobId, status, stats, worker.workerId, isCurrent, reason)
    }


    /**
     * Returns the status of the parsed message stored under this receipt, or null when no row
     * matches; database errors are not caught here.
     */
    suspend fun loadParsedStatus(receipt: String): String? {
        val db = DatabaseProvider.get(context)
        return db.parsedMessageDao().getByReceipt(receipt)?.status
    }

}
