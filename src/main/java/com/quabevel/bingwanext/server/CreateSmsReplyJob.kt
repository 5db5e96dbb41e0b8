package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import app.orders.ChatResponse

private suspend fun HttpServerService.createSmsReplyJob(
    sender: String,
    chatResponse: ChatResponse,
    targetWorker: String?
) {
    // Failures are logged and swallowed, so callers never see an error. The sender's number serves
    // as both receipt and sender number.
    try {
        val jobId = jobQueueManager.createJob(
            receiptNumber = sender,
            message = chatResponse.smsReply,
            senderNumber = sender,
            source = "Shop Chat Reply",
            targetWorker = targetWorker
        )
        AppLogger.info("HttpServerService", "✓ SMS reply job created: $jobId for $sender (targetWorker: $targetWorker)", category = "NETWORK")
    } catch (e: Exception) {
        AppLogger.error("HttpServerService", "Failed to create SMS reply job: ${e.message}", e, category = "NETWORK")
    }
}
