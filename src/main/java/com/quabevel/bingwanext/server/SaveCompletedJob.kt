package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import org.json.JSONObject

/**
 * The stored amount is amount_cents divided by 100, truncated, so 2550 becomes 25. A null payload
 * stores 0 and leaves offerId and customerName null.
 */
private suspend fun save(
  service: HttpServerService,
  payload: JSONObject?,
  jobName: String,
  ussdCode: String,
  referenceId: String?,
  offerName: String?,
  recipientPhone: String?
): Any? {
  val db = DatabaseProvider.get(service.applicationContext)
  val now = System.currentTimeMillis()
  return db.jobQueueDao().insertJob(JobQueueEntity(
    jobId = jobName, ussdCode = ussdCode, jobType = "COMPLETED",
    updatedAt = System.currentTimeMillis(), maxRetries = 10,
    createdAt = now, amountCents = payload?.let { (it.optLong("amount_cents") / 100).toInt() } ?: 0,
    reference = referenceId, offerName = offerName, offerId = payload?.optLong("offer_id"),
    customerName = payload?.optString("customer_name"), customerPhone = recipientPhone))
}
