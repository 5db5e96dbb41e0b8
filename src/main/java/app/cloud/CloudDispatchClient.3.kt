/*
 * Handles requests from a cloud worker against the local database: deleting chat orders, answering
 * receipt checks, marking commissions processed and streaming updated customers back through
 * sendToWorker. Each handler opens the database from context on every call and catches and logs
 * its own exceptions, so a failure never propagates to the caller. consumeWorkerChannel drains a
 * channel of raw messages and hands each one to dispatchMessageFor.
 */
package app.cloud

import app.autoreply.TransactionRepository
import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.DatabaseProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class CloudDispatchClient {

    /**
     * Each JSON element is read as a long first, so a non-numeric element throws before any
     * database call and no order is touched; the cancel then runs before the delete on the same id
     * list.
     */
    private suspend fun deleteChatOrders(ids: JSONArray, cloudWorkerId: String) {
        try {
            val idList = (0 until ids.length()).map { ids.getLong(it) }
            val db = DatabaseProvider.get(context)
            db.chatOrderDao().cancelOrders(idList)
            db.chatOrderDao().deleteByIds(idList)
            AppLogger.info("CloudDispatchClient", "Deleted ${idList.size} chat orders from cloud worker $cloudWorkerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Chat orders delete error: ${e.message}", e, "NETWORK")
        }
    }

    /**
     * Loops until the channel is closed. An exception from one message is logged and the loop
     * moves on to the next, so one bad message does not end the consumer.
     */
    private suspend fun consumeWorkerChannel(channel: Channel<String>, workerId: String) {
        for (msg in channel) {
            try { dispatchMessageFor(msg) } catch (e: Exception) {
                AppLogger.error("CloudDispatchClient", "Worker channel error for $workerId: ${e.message}", null, "NETWORK")
            }
        }
    }

    /**
     * The receipt is unsafe when a job with it is COMPLETED or SUCCESS, or a parsed message with
     * it is SUCCESS; otherwise it is safe, including when neither record exists. Example: job
     * PENDING and tx SUCCESS gives safe_to_execute false, job_status PENDING and tx_status
     * SUCCESS.
     */
    private suspend fun checkReceipt(receipt: String, cloudWorkerId: String) {
        try {
            val db = DatabaseProvider.get(context)
            val existingJob = db.jobQueueDao().getJobByReceipt(receipt)
            val existingTx = db.parsedMessageDao().getByReceipt(receipt)

            val safeToExecute = when {
                existingJob != null && (existingJob.status == "COMPLETED" || existingJob.status == "SUCCESS") -> false
                existingTx != null && existingTx.status == "SUCCESS" -> false
                else -> true
            }

            if (!safeToExecute) {
                AppLogger.warning("CloudDispatchClient", "CHECK-RECEIPT: $receipt already completed (job=${existingJob?.status}, tx=${existingTx?.status})", null, "NETWORK")
            }

            sendToWorker(cloudWorkerId, JSONObject().apply {
                put("type", "check_receipt_result")
                put("safe_to_execute", safeToExecute)
                // Missing records are reported as "NONE" rather than left out.
                put("job_status", existingJob?.status ?: "NONE")
                put("tx_status", existingTx?.status ?: "NONE")
            })
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Check receipt error: ${e.message}", e, "NETWORK")
            // A failed lookup still answers the worker, reporting the receipt as not safe
            sendToWorker(cloudWorkerId, JSONObject().apply {
                put("type", "check_receipt_result")
                put("safe_to_execute", false)
            })
        }
    }

    /**
     * isRunningFor is checked only after the wait, so a stop during the delay skips the restart.
     */
    private suspend fun delayedFlush(delayMs: Long) {
        delay(delayMs)
        if (isRunningFor()) restartSocketFor()
    }

    /**
     * Returns quietly when the receipt is empty or no parsed message matches it; otherwise it
     * marks that message's commission as processed by its id.
     */
    private suspend fun processCommissionReport(receipt: String) {
        try {
            if (receipt.isNullOrEmpty()) return
            val db = DatabaseProvider.get(context)
            val parsedMsg = db.parsedMessageDao().getByReceipt(receipt) ?: return
            TransactionRepository(context).setCommissionProcessed(parsedMsg.id, true)
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error processing commission report: ${e.message}", e, "NETWORK")
        }
    }

    private suspend fun processPendingWork() {
        refreshCacheFor()
    }

    /**
     * Sends customers updated since the given time in chunks of 5000. For example, 12,001
     * customers give three messages of 5000, 5000 and 1, numbered 1 to 3, each carrying
     * total_batches 3.
     */
    private suspend fun syncCustomers(since: Long, cloudWorkerId: String) {
        try {
            val db = DatabaseProvider.get(context)
            val customers = db.customerDao().getUpdatedSince(since)
            val batchSize = 5000
            val batches = customers.chunked(batchSize)
            var batchNum = 0
            // At least one batch is reported, even when there are no customers
            val totalBatches = batches.size.coerceAtLeast(1)

            for (batch in batches) {
                batchNum++
                val customersArray = JSONArray()
                for (cust in batch) {
                    customersArray.put(JSONObject().apply {
                        put("phone", cust.phone)
                        // Null values are sent as JSON null so the key stays present; a plain null
                        // would drop the key.
                        put("name", cust.name ?: JSONObject.NULL)
                        put("local_phone", cust.localPhone ?: JSONObject.NULL)
                        put("total_spent_cents", cust.totalSpentCents)
                        put("transaction_count", cust.transactionCount)
                        put("last_seen", cust.lastSeen)
                        put("source", cust.source)
                    })
                }
                val resp = JSONObject().apply {
                    put("type", "customers_data")
                    put("success", true)
                    put("customers", customersArray)
                    // Carries the overall number of customers, not the size of this batch.
                    put("count", customers.size)
                    put("batch", batchNum)
                    put("total_batches", totalBatches)
                }
                sendToWorker(cloudWorkerId, resp)
            }

            // With no customers the loop sends nothing, so this single empty message, batch 1 of
            // 1, is what the worker receives.
            if (customers.isEmpty()) {
                val emptyResp = JSONObject().apply {
                    put("type", "customers_data")
                    put("success", true)
                    put("customers", JSONArray())
                    put("count", 0)
                    put("batch", 1)
                    put("total_batches", 1)
                }
                sendToWorker(cloudWorkerId, emptyResp)
            }
            AppLogger.info("CloudDispatchClient", "Sent ${customers.size} customers ($totalBatches batches) to cloud worker $cloudWorkerId", "NETWORK")
        } catch (e: Exception) {
            AppLogger.error("CloudDispatchClient", "Error handling customer sync request: ${e.message}", e, "NETWORK")
        }
    }
}
