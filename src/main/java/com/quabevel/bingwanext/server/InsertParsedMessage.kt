package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity

private suspend fun HttpServerService.insertParsedMessage(parsedMessage: ParsedMessageEntity): Long {
        val db = DatabaseProvider.get(applicationContext)
        // Returns the DAO insert result unchanged, using a database handle fetched per call.
        return db.parsedMessageDao().insert(parsedMessage)
    }
