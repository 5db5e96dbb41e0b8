package com.quabevel.bingwanext.server

import android.content.Context
import com.quabevel.bingwanext.data.local.AppDatabase

/**
 * Sends a shop SMS from the master through a worker's SIM: the message becomes an SMS job for
 * the worker that carried the conversation (any worker when [targetWorker] is null).
 */
class WorkerMessageRelay(private val database: AppDatabase, private val context: Context) {

    suspend fun sendMessage(
        phone: String,
        message: String,
        customerName: String?,
        receipt: String,
        source: String,
        targetWorker: String?
    ): String = JobQueueManager(database, context).createJob(
        receiptNumber = receipt,
        message = message,
        senderNumber = phone,
        source = source,
        targetWorker = targetWorker
    )
}
