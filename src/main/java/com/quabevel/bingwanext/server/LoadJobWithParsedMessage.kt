/*
 * Looks up a queued job and its parsed message by one receipt number and returns both as a pair.
 */
package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity

private suspend fun HttpServerService.loadJobWithParsedMessage(db: AppDatabase, receiptNumber: String): Pair<JobQueueEntity?, ParsedMessageEntity?> {
        val job = db.jobQueueDao().getJobByReceipt(receiptNumber)
        // Runs even when no job was found, so either half of the pair may be null.
        val parsedMessage = db.parsedMessageDao().getByReceipt(receiptNumber)
        return Pair(job, parsedMessage)
    }
