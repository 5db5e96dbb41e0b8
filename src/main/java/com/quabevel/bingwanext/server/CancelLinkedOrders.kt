package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun HttpServerService.cancelLinkedOrders(ids: List<Long>) {
        val db = DatabaseProvider.get(applicationContext)
        val orders = db.chatOrderDao().getByIds(ids)
        // Linked transactions are marked CANCELLED before the orders. Orders without a
        // transactionId are changed only by the final cancelOrders call.
        orders.forEach { order ->
            if (order.transactionId != null) {
                db.parsedMessageDao().updateStatus(order.transactionId, "CANCELLED")
                AppLogger.info("HttpServerService", "  Also cancelled linked transaction ${order.transactionId}", category = "NETWORK")
            }
        }
        db.chatOrderDao().cancelOrders(ids)
    }
