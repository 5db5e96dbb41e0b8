package com.quabevel.bingwanext.worker

import org.json.JSONObject
import app.discovery.PendingReportQueue

/**
 * Queues a RETRYING outcome for the job when the attempt did not succeed.
 */
private class RetryingCallback(
    private val worker: WorkerService,
    private val jobId: String,
    private val payload: JSONObject,
) : (Boolean, String) -> Unit {

    override fun invoke(success: Boolean, detail: String) {
        if (success) return
        PendingReportQueue(worker).enqueue(
            jobId,
            "RETRYING",
            payload,
            worker.baseUrl,
        )
    }
}
