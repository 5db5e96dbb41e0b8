package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

private suspend fun dispatch(
  service: HttpServerService,
  ussdCode: String,
  payload: JSONObject?,
  resultRef: Ref.ObjectRef<Any?>,
  jobName: String,
  simSlot: String?,
  recipientPhone: String?,
  offerName: String?,
  requiresAck: Boolean,
  offerId: Long?,
  extra: Nothing?,
  amountCents: Long?
) {
  // An empty code with a payload goes to the M-PESA queue. getLong throws JSONException when
  // amount_cents is missing.
  if (ussdCode.isEmpty() && payload != null) {
    AppLogger.info("HttpServerService",
      "  → USSD code empty, using M-PESA job type for smart matching",
      "NETWORK")
    resultRef.element = service.jobQueueManager.enqueueMpesaJob(
      jobName = jobName, amountCents = payload.getLong("amount_cents"), simSlot = simSlot,
      recipientPhone = recipientPhone, offerName = offerName, requiresConfirmation = requiresAck,
      offerId = offerId, customerName = extra)
  } else {
    // amountCents is turned into whole units by integer division, so 2599 gives 25 and null gives
    // 0.
    resultRef.element = service.jobQueueManager.enqueueJob(
      ussdCode = ussdCode, commandLog = "API Job: $jobName", retryCount = 10,
      jobId = jobName, simSlot = simSlot,
      amountCents = (amountCents?.toInt() ?: 0) / 100, offerId = offerId,
      customerName = extra, recipientPhone = recipientPhone, sourceRequestId = offerName,
      requiresAck = requiresAck)
  }
}
