package com.quabevel.bingwanext.server

import app.orders.ChatReplyGenerator

/**
 * A new ChatReplyGenerator is built on every call. All arguments pass through unchanged, and its
 * result is returned as is.
 */
private suspend fun HttpServerService.sendSmsRequest(sender: String, smsBody: String, targetWorker: String?, linkedOrderIds: List<Long>?, flowStatus: String?, estimatedQty: Int, createOrder: Boolean, shouldSend: Boolean, orderAction: String?): Any? {
        val replyGenerator = ChatReplyGenerator(applicationContext)
        return replyGenerator.processIncomingSms(sender, smsBody, targetWorker, linkedOrderIds, flowStatus, estimatedQty, createOrder, shouldSend, orderAction)
    }
