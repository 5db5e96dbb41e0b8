package com.quabevel.bingwanext.worker

import app.autoreply.StatisticsRepository
import app.diagnostics.AppLogger
import app.discovery.PendingReportQueue
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UssdJobWorker {
    /**
     * Runs in serviceScope, so the caller does not wait. A failed write is only logged and is
     * never retried.
     */
    private val recordAirtimeUsage: (ParsedMessageEntity, Double) -> Unit = { entity, safPrice ->
        serviceScope.launch {
            try {
                // Airtime usage is recorded with the safPrice amount
                statisticsRepository.recordAirtimeUsage(safPrice)
                AppLogger.info(
                    LOG_TAG,
                    "✓ Recorded airtime usage: KES $safPrice (safPrice) for transaction ${entity.id}",
                    category = "JOB"
                )
            } catch (e: Exception) {
                AppLogger.error(
                    LOG_TAG,
                    "Failed to record airtime usage: ${e.message}",
                    e,
                    category = "JOB"
                )
            }
        }
    }

    /**
     * Update local transaction to match server's final status.
     */
    private val updateLocalTransaction: (String, String) -> Unit = { receipt, finalStatus ->
        runBlocking {
            // runBlocking holds the calling thread until the lookup and update finish. If no local
            // row has this receipt, nothing is updated and no retry is cancelled.
            val entity = dao.getByReceipt(receipt)
            if (entity != null) {
                dao.updateStatus(entity.id, finalStatus)
                AppLogger.info(LOG_TAG, "✓ Local transaction ${entity.id} updated to $finalStatus", category = "JOB")
                // Cancel any pending retry for this transaction since server has settled the final status
                RetryTransactionWorker.cancelRetry(applicationContext, entity.id)
                AppLogger.info(LOG_TAG, "✓ Cancelled any pending retry for transaction ${entity.id} (server handled)", category = "JOB")
            }
        }
    }

    /**
     * Blocks the caller until the first emission and returns only that snapshot, so later setting
     * changes are not seen.
     */
    private fun readFirstSetting(settings: AppSettings) = runBlocking {
        settings.settingsFlow().first()
    }

    /**
     * Same as readFirstSetting: blocks for the first emitted preferences and ignores later
     * changes.
     */
    private fun readFirstPreference(settings: AppSettings) = runBlocking {
        settings.preferencesFlow().first()
    }

    /**
     * Pass the locally stored status of an already handled transaction to the callback
     */
    private suspend fun notifyAlreadyHandled(
        onResult: (Boolean, String, String, Boolean) -> Unit,
        success: Boolean,
        entity: ParsedMessageEntity,
        reference: String,
        flag: Boolean
    ) {
        // The callback always runs on the main thread, with the locally stored status in its
        // message.
        withContext(Dispatchers.Main) {
            onResult(success, "Already ${entity.status} locally", reference, flag)
        }
    }

    private suspend fun awaitResponse() = coroutineScope {
        // Throws NullPointerException if responseDeferred has not been assigned before this call.
        responseDeferred!!.await()
    }

    /**
     * Report job completion to Server
     */
    private fun reportCompletionToServer(
        jobId: String,
        jobResult: JobResult,
        receipt: String,
        commission: Double,
        matchedOfferId: Long?
    ) {
        jobCallback.reportJobCompleted(
            jobId = jobId,
            success = jobResult.isSuccess,
            finalResponse = jobResult.finalResponse ?: jobResult.message,
            errorType = jobResult.errorType,
            commission = commission,
            receipt = receipt,
            matchedOfferId = matchedOfferId
        ) { success, response ->
            if (success) {
                AppLogger.info(LOG_TAG, "✓ FINAL job completion reported to Server", category = "JOB")
                // Parse final status from server response
                try {
                    // A null response is parsed as an empty object, so it has no final_status and
                    // the local transaction stays unchanged.
                    val jsonResponse = JSONObject(response ?: "{}")
                    // The null fallback makes a missing final_status key skip the status sync
                    // entirely.
                    val finalStatus = jsonResponse.optString("final_status", null)
                    if (finalStatus != null) {
                        // Statuses in this set leave the local transaction unchanged
                        val validFinalStatuses = setOf("FAILED", "SUCCESS", "PENDING", "RETRYING", "PROCESSING")
                        if (finalStatus !in validFinalStatuses) {
                            AppLogger.info(LOG_TAG, "📝 Server changed status to: $finalStatus — updating local transaction", category = "JOB")
                            updateLocalTransaction(receipt, finalStatus)
                        } else if (finalStatus == "PENDING") {
                            // Explicitly handle PENDING: log warning, do NOT update local transaction
                            AppLogger.warning(LOG_TAG, "⚠️ Server returned PENDING — ignoring to prevent worker re-processing", category = "JOB")
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.warning(LOG_TAG, "Failed to parse server response for status sync: ${e.message}", category = "JOB")
                }
            } else {
                AppLogger.warning(LOG_TAG, "⚠️ Failed to report job completion: $response - QUEUING FOR RETRY", category = "JOB")
                
                // Queue the report for later retry
                val payload = JSONObject().apply {
                    // The payload carries SUCCESS/FAILED, while the queue entry below uses
                    // COMPLETED/FAILED as its status.
                    put("status", if (jobResult.isSuccess) "SUCCESS" else "FAILED")
                    put("message", jobResult.finalResponse ?: jobResult.message)
                    // A null error type is stored as an empty string, so the key is always present
                    // in the queued payload.
                    put("error_type", jobResult.errorType ?: "")
                    put("commission", commission)
                    put("receipt", receipt)
                    // When there is no matched offer, the key is left out rather than written as
                    // null.
                    matchedOfferId?.let { put("matched_offer_id", it) }
                }
                
                val queue = PendingReportQueue(applicationContext)
                // The jobId parameter goes in as reportType, and this.jobId as the queue's jobId.
                queue.enqueue(
                    reportType = jobId,
                    status = if (jobResult.isSuccess) "COMPLETED" else "FAILED",
                    payload = payload,
                    jobId = this.jobId
                )
            }
        }
    }

    /**
     * Report timeout after confirm to Server
     */
    private fun reportConfirmingTimeout(
        jobId: String,
        jobResult: JobResult,
        receipt: String
    ) {
        jobCallback.reportJobConfirmingTimeout(
            jobId = jobId,
            receipt = receipt,
            finalResponse = jobResult.finalResponse ?: jobResult.message
        ) { success, response ->
            if (!success) {
                // Queue the CONFIRMING timeout report for retry
                val payload = JSONObject().apply {
                    put("status", "CONFIRMING")
                    put("error_type", "TIMEOUT_AFTER_CONFIRM")
                    // The queued payload uses jobResult.message even when a finalResponse exists.
                    put("message", jobResult.message)
                    put("receipt", receipt)
                }
                val queue = PendingReportQueue(applicationContext)
                queue.enqueue(
                    reportType = jobId,
                    status = "CONFIRMING",
                    payload = payload,
                    jobId = this.jobId
                )
            }
        }
    }

    /**
     * Report server-side offer template update
     */
    private fun reportTemplateToServer(
        matchedOfferId: Long?,
        shortcode: String,
        extractedAccountType: String
    ) {
        jobCallback.reportServerOfferTemplate(matchedOfferId, shortcode, extractedAccountType) { success, response ->
            if (success) {
                AppLogger.info(LOG_TAG, "Server updated offer $matchedOfferId template", category = "JOB")
            } else {
                AppLogger.warning(LOG_TAG, "Failed to sync template to server — will retry on final report", category = "JOB")
            }
        }
    }

    /**
     * Report RETRYING status
     */
    private fun reportRetryingStatus(
        jobId: String,
        jobResult: JobResult,
        receipt: String,
        simSlot: Int
    ) {
        val retryPayload = JSONObject().apply {
            put("status", "RETRYING")
            put("message", "Primary SIM failed, retrying on secondary SIM: ${jobResult.message}")
            // Defaults to PRIMARY_SIM_FAILED when the failed attempt gave no error type.
            put("error_type", jobResult.errorType ?: "PRIMARY_SIM_FAILED")
            put("retry_reason", "DUAL_SIM_FAILOVER")
            put("sim_slot", simSlot)
        }
        
        // RETRYING goes through the completion endpoint as a failure with zero commission and no
        // matched offer.
        jobCallback.reportJobCompleted(
            jobId = jobId,
            success = false,  // Mark as failed since primary SIM failed
            finalResponse = retryPayload.optString("message"),
            errorType = retryPayload.optString("error_type"),
            commission = 0.0,
            receipt = receipt,
            matchedOfferId = null
        ) { success, response ->
            if (!success) {
                val queue = PendingReportQueue(applicationContext)
                queue.enqueue(
                    reportType = jobId,
                    status = "RETRYING",
                    payload = retryPayload,
                    jobId = this.jobId
                )
            }
        }
    }

    /**
     * Update the RETRYING status on the server, queuing it for retry on failure
     */
    private fun reportRetryingStatusUpdate(jobId: String, retryPayload: JSONObject) {
        jobCallback.updateJobStatus(jobId, "RETRYING", retryPayload) { success, response ->
            if (!success) {
                // On failure the same payload is queued under status RETRYING, as in
                // reportRetryingStatus.
                AppLogger.warning(LOG_TAG, "⚠️ Failed to update RETRYING status: $response - QUEUING FOR RETRY", category = "JOB")
                val queue = PendingReportQueue(applicationContext)
                queue.enqueue(
                    reportType = jobId,
                    status = "RETRYING",
                    payload = retryPayload,
                    jobId = this.jobId
                )
            }
        }
    }
}
