package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun HttpServerService.markCommissionProcessed(receipt: String, commissionAmount: Long) {
        val db = DatabaseProvider.get(applicationContext)
        // The amount is divided by 100 with integer division, so 12345 logs as Ksh 123.
        AppLogger.info("HttpServerService", "✓ Commission report received for $receipt: Ksh ${commissionAmount / 100}", category = "NETWORK")
        val dao = db.parsedMessageDao()
        val transaction = dao.getByReceipt(receipt)
        // An unknown receipt does nothing beyond the log line above.
        if (transaction != null) {
            dao.updateCommissionProcessed(transaction.id, true)
            AppLogger.info("HttpServerService", "✓ Transaction ${transaction.id} marked as commissioned", category = "NETWORK")
        }
    }
