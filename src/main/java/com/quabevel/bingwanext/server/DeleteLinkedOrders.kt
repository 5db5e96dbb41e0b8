package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun HttpServerService.deleteLinkedOrders(ids: List<Long>) {
        val db = DatabaseProvider.get(applicationContext)
        val orders = db.chatOrderDao().getByIds(ids)
        // Transactions are cancelled before deleting, because after deleteByIds the orders, and so
        // their transactionIds, can no longer be read.
        orders.forEach { order ->
            if (order.transactionId != null) {
                db.parsedMessageDao().updateStatus(order.transactionId, "CANCELLED")
                AppLogger.info("HttpServerService", "  Also cancelled linked transaction ${order.transactionId} before delete", category = "NETWORK")
            }
        }
        db.chatOrderDao().deleteByIds(ids)
    }
