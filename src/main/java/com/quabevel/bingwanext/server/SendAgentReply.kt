package com.quabevel.bingwanext.server

import app.orders.ChatReplyGenerator

private suspend fun HttpServerService.sendAgentReply(recipient: String, message: String, targetWorker: String?): String {
        val sendSmsGenerator = ChatReplyGenerator(applicationContext)
        // sendSms is called before the job is created. The recipient fills both receipt and sender
        // fields, and the job id is returned.
        sendSmsGenerator.sendSms(recipient, message, targetWorker)
        return jobQueueManager.createJob(
            receiptNumber = recipient,
            message = message,
            senderNumber = recipient,
            source = "Shop Agent Reply",
            targetWorker = targetWorker
        )
    }
