/*
 * Builds the final-failure SMS in a fixed order. A blank msisdn stops it first, then a missing
 * template. Otherwise it resolves the customer's name from mpesaCode, fills the placeholders and
 * sends through the resolved SmsManager.
 */
package com.quabevel.bingwanext.ussd

import com.quabevel.bingwanext.data.local.entity.TemplateType
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends SMS to customer when final execution fails after all reschedule attempts.
 */
internal suspend fun rescheduleFinalFailure(
    manager: AutoReplyManager,
    msisdn: String,
    mpesaCode: String,
    offerName: String,
    rescheduleAttempts: Int
) {
    try {
        if (msisdn.isBlank()) {
            return
        }

        val tpl = manager.findTemplateMessageBridge(TemplateType.RESCHEDULE_FINAL_FAILURE, null)
        if (tpl == null) {
            return
        }

        // The name is resolved only after both early exits, so no lookup happens when nothing will
        // be sent.
        val (firstName, surname) = manager.resolveCustomerNameBridge(mpesaCode)
        // rescheduleAttempts goes in as its decimal string, so 3 becomes "3".
        val placeholders = mapOf(
            "firstName" to firstName,
            "surname" to surname,
            "msisdn" to msisdn,
            "mpesaCode" to mpesaCode,
            "offerName" to offerName,
            "rescheduleAttempts" to rescheduleAttempts.toString(),
        )
        val message = manager.fillTemplateBridge(tpl, placeholders)
        val smsManager = manager.resolveSmsManagerBridge()
        manager.sendMessageBridge(smsManager, msisdn, message)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; only other exceptions are
        // swallowed.
        throw e
    } catch (e: Exception) {
        // Notification failures are not propagated
    }
}
