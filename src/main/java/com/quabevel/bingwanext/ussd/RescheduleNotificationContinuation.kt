/*
 * Sends the reschedule SMS. A blank msisdn or a missing RESCHEDULE_NOTIFICATION template ends it
 * early. Otherwise the customer's name from mpesaCode, the offer name and rescheduleTime fill the
 * template, which goes out through the manager's SmsManager.
 */
package com.quabevel.bingwanext.ussd

import com.quabevel.bingwanext.data.local.entity.TemplateType

/**
 * Sends SMS to customer when USSD execution fails and will retry at scheduled time.
 */
private suspend fun rescheduleNotification(
    manager: AutoReplyManager,
    msisdn: String,
    mpesaCode: String,
    offerName: String,
    rescheduleTime: String
) {
    try {
        if (msisdn.isBlank()) {
            return
        }

        val tpl = manager.findTemplateMessageBridge(TemplateType.RESCHEDULE_NOTIFICATION, null)
        if (tpl == null) {
            return
        }

        val (firstName, surname) = manager.resolveCustomerNameBridge(mpesaCode)
        // rescheduleTime is inserted exactly as passed in, with no formatting here.
        val placeholders = mapOf(
            "firstName" to firstName,
            "surname" to surname,
            "msisdn" to msisdn,
            "mpesaCode" to mpesaCode,
            "offerName" to offerName,
            "rescheduleTime" to rescheduleTime,
        )
        val message = manager.fillTemplateBridge(tpl, placeholders)
        val smsManager = manager.resolveSmsManagerBridge()
        manager.sendMessageBridge(smsManager, msisdn, message)
    } catch (e: Exception) {
        // Notification failures are not propagated
    }
}
