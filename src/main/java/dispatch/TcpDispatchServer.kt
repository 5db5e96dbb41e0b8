/*
 * Handles one worker's result report for a dispatched job. It first drops a report whose status
 * equals the last status recorded for that job id. Otherwise it records the new status, updates
 * the worker's load state, pushes UI events and writes the job queue row. It then moves the rest
 * onto an IO coroutine, which updates the stored message and transaction, mirrors status to
 * workers, sends a corrected ack, and updates worker counters and customer records. Some
 * background steps catch their own errors; the rest fall to one outer catch that logs and ends the
 * coroutine.
 */
package dispatch

import app.autoreply.TransactionRepository
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.ui.CustomerRecorder
import app.diagnostics.AppLogger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The private constructor means no code outside this class can create an instance.
 */
internal class TcpDispatchServer private constructor() {

    /**
     * Returns after the synchronous bookkeeping; every database read after the launch runs later
     * on Dispatchers.IO, so the caller never sees its outcome.
     */
    fun processResultAsync(
        worker: WorkerConnection,
        jobId: String?,
        status: String?,
        ussdCode: String?,
        receipt: String?,
        errorMessage: String?,
        commissionCents: Double,
        keyword: String?,
        offerId: Long?,
        newOfferId: Long?
    ) {
        val lastStatus: String? = getCompletedJobs().get(jobId)
        // A repeated report, such as a second COMPLETED for the same job, returns here before
        // completeJob or any stats run; a change such as FAILED followed by COMPLETED is processed
        // again.
        if (lastStatus == status) {
            AppLogger.info("TcpDispatchServer", "Skipping " + jobId + " with same status=" + status, "NETWORK")
            return
        }
        // The status is stored before the worker state changes, so a duplicate that arrives next
        // is caught by the check above.
        jobId.let { getCompletedJobs().put(it, status) }
        worker.completeJob()
        // The status is derived after completeJob: a worker left holding one job shows BUSY, and
        // one left with none shows IDLE.
        worker.setStatus(if (worker.getCurrentJobs().size() > 0) "BUSY" else "IDLE")
        ConnectionHolder().updateWorkerStats(worker)
        // Only the exact status COMPLETED produces the "completed" text; any other status, SUCCESS
        // included, is shown as failed.
        TcpServerViewModel.pushEvent(if (status == "COMPLETED") "Job: " + worker.getUserName() + " completed " + jobId else "Job: " + worker.getUserName() + " failed " + jobId)

        TcpServerViewModel.pushJobStatus(
            worker.getDeviceName(), jobId, status, ussdCode,
            if (errorMessage != null) "Error: " + errorMessage else null)

        // The job queue row is written only when a receipt came with the report; any status other
        // than COMPLETED is stored as FAILED. If the update throws, the release call is skipped
        // and the error is only logged.
        if (receipt != null) {
            try {
                jobQueueDao().updateJobStatus(jobId = jobId, status = if (status == "COMPLETED") "COMPLETED"
                    else "FAILED", timestamp = System.currentTimeMillis())
                jobQueueDao().releaseJobFromWorker(jobId)
            } catch (_: Exception) {
                AppLogger.info("TcpDispatchServer", "Sync processing error", "NETWORK")
            }
        }

        // The holder is created before the launch and captured by the coroutine; the connection
        // check further down reads it.
        val objectRef = Ref.ObjectRef<ConnectionHolder>()
        objectRef.element = ConnectionHolder()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Keyword recovery is logged only; nothing is written for it.
                if (keyword != null && keyword.isNotBlank()) {
                    if (offerId != null && offerId > 0L) {
                        AppLogger.info("TcpDispatchServer", "Keyword recovery reported by worker for offer "
                            + offerId + " — kept local only (not updating server offer)", "NETWORK")
                    }
                }

                if (newOfferId != null && receipt != null && !receipt.isEmpty()) {
                    try {
                        val database = DatabaseProvider.get(getContext())
                        val parsedMsg = database.parsedMessageDao().getByReceipt(receipt)
                        // Fills the offer id only while it is still null, so an existing offer
                        // link is never overwritten.
                        if (parsedMsg != null && parsedMsg.offerId == null) {
                            database.parsedMessageDao().updateOfferId(parsedMsg.id, newOfferId)
                        }
                    } catch (e: Exception) {
                        AppLogger.warning("TcpDispatchServer", "Failed to update offerId: " + e.message, null, "NETWORK")
                    }
                }

                if (objectRef.element.isConnected() && receipt != null) {
                    val repository = TransactionRepository(getContext())
                    val database = DatabaseProvider.get(getContext())
                    val parsedMsg = database.parsedMessageDao().getByReceipt(receipt)
                    if (parsedMsg != null) {
                        // The commission falls back in steps. For example, 12.9 from the worker
                        // becomes 12. If the value is 0, the linked offer's commission is used; if
                        // that is also 0 or there is no offer, the message's own stored value is
                        // used.
                        var txCommission = commissionCents.toLong()
                        if (txCommission == 0L && parsedMsg.offerId != null) {
                            val offer = database.offerDao().getById(parsedMsg.offerId!!)
                            txCommission = if (offer != null) offer.commissionCents else 0L
                        }
                        if (txCommission == 0L) {
                            txCommission = parsedMsg.commissionCents
                        }
                        // COMPLETED is stored as SUCCESS; any other status passes through
                        // unchanged.
                        val mappedStatus = if (status == "COMPLETED") "SUCCESS" else status
                        repository.updateUssdStatus(parsedMsg.id, mappedStatus!!,
                            System.currentTimeMillis(), ussdCode, errorMessage,
                            parsedMsg.retryCount, null, null, parsedMsg.priority,
                            txCommission, worker.getDeviceName())
                    }
                }

                if (receipt != null && !receipt.isEmpty()) {
                    try {
                        val database = DatabaseProvider.get(getContext())
                        val myMsg = database.parsedMessageDao().getByReceipt(receipt)
                        // myMsg was read before this update, so its originalWorkerId stays null
                        // and the fallback below picks the reporting worker.
                        if (myMsg != null && myMsg.originalWorkerId == null) {
                            database.parsedMessageDao().updateOriginalWorkerId(myMsg.id, worker.getWorkerId())
                            AppLogger.info("TcpDispatchServer", "Stamped originalWorkerId=" + worker.getWorkerId()
                                + " on tx " + myMsg.id + " (receipt=" + receipt + ") at report-time", "NETWORK")
                        }
                        if (myMsg != null) {
                            val myStatus = myMsg.status.let { it ?: "" }
                            val originalWorkerId = myMsg.originalWorkerId ?: worker.getWorkerId()
                            if (!myStatus.isEmpty()) {
                                // The original worker is sent the stored status when another
                                // worker reported.
                                if (originalWorkerId != worker.getWorkerId()) {
                                    pushTxMirror(originalWorkerId, receipt, myStatus, myMsg.offerName)
                                }
                                // The reporter is also sent the stored status when it disagrees
                                // with the report. For example, stored SUCCESS against a reported
                                // FAILED sends SUCCESS back.
                                if (myStatus != if (status == "COMPLETED") "SUCCESS" else status) {
                                    pushTxMirror(worker.getWorkerId(), receipt, myStatus, myMsg.offerName)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        AppLogger.warning("TcpDispatchServer", "Cross-worker mirror push failed for receipt="
                            + receipt + ": " + e.message, null, "NETWORK")
                    }
                }

                if (receipt != null) {
                    val check = DatabaseProvider.get(getContext()).parsedMessageDao().getByReceipt(receipt)
                    val actualStatus = if (check != null) check.status else null
                    // Compare the database status with the status this worker reported, after the
                    // COMPLETED to SUCCESS mapping. If they differ, send an ack carrying the stored
                    // status marked as corrected.
                    if (actualStatus != null && !actualStatus.equals(if (status == "COMPLETED") "SUCCESS" else status)) {
                        val finMsg = JSONObject().apply {
                            put("type", "ack")
                            put("job_id", jobId)
                            put("final_status", actualStatus)
                            put("receipt", receipt)
                            put("success", true)
                            put("corrected", true)
                        }
                        trySendToWorker(worker, finMsg)
                        AppLogger.info("TcpDispatchServer", "Sent corrected final_status=" + actualStatus
                            + " for job " + jobId, "NETWORK")
                    }
                }

                try {
                    val database = DatabaseProvider.get(getContext())
                    // A null jobId throws here, and the surrounding catch logs it, so stats,
                    // commission and customer recording are all skipped.
                    val dbJob = database.jobQueueDao().getJobById(jobId!!)
                    val workerIdForStats = dbJob?.assignedTo ?: worker.getWorkerId()

                    val workerEntity = database.workerDao().getWorkerById(workerIdForStats)
                    // Counters change only when there is no assignment conflict: with no queue row
                    // or no assignee, the reporting worker is credited. A job assigned to another
                    // worker falls to the warning branch instead.
                    if (workerEntity != null && (dbJob == null || dbJob.assignedTo == null || dbJob.assignedTo == worker.getWorkerId())) {
                        // A status other than SUCCESS, COMPLETED or FAILED raises only
                        // totalProcessed.
                        val newSuccess = if (status == "SUCCESS" || status == "COMPLETED") 1 else 0
                        val newFailure = if (status == "FAILED") 1 else 0
                        database.workerDao().updateWorkerStats(workerIdForStats,
                            workerEntity.totalProcessed + 1,
                            workerEntity.successCount + newSuccess,
                            workerEntity.failureCount + newFailure)
                    } else if (dbJob?.assignedTo != null && dbJob.assignedTo != worker.getWorkerId()) {
                        AppLogger.warning("TcpDispatchServer", "Skipping stats update: job "
                            + jobId + " assigned to " + dbJob.assignedTo
                            + " but result reported by " + worker.getWorkerId(), null, "NETWORK")
                    }

                    if (receipt != null) {
                        val parsedMsg = database.parsedMessageDao().getByReceipt(receipt)
                        if (parsedMsg != null) {
                            // The commission is marked processed only when the worker reported a
                            // positive amount.
                            if (commissionCents > 0.0) TransactionRepository(getContext()).setCommissionProcessed(parsedMsg.id, true)
                        }
                        if ((status == "SUCCESS" || status == "COMPLETED") && parsedMsg != null) {
                            // The customer is recorded only for a successful status, even when no
                            // commission was reported.
                            CustomerRecorder.record(getContext(), parsedMsg.customerName, parsedMsg.msisdn)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.warning("TcpDispatchServer", "Stats/commission/customer recording failed for job "
                        + jobId + ": " + e.message, null, "NETWORK")
                }

                val sweepExpiry = System.currentTimeMillis() - 1000
                // Removes entries whose value is a Pair with a Long second element older than one
                // second; entries holding any other value are kept.
                getCompletedJobs().entries.removeIf { input ->
                    val rest = input.value as? Pair<*, *> ?: return@removeIf false
                    val ts = rest.component2() as? Long ?: return@removeIf false
                    ts < sweepExpiry
                }
            } catch (e: Exception) {
                AppLogger.error("TcpDispatchServer", "Background result processing failed for job " + jobId + ": " + e.message, e, "NETWORK")
            }
        }
    }

}
