/*
 * Sends a fallback SMS for a parsed message through the manager's bridge methods. It uses the
 * template matched to the entity's offerId and fills it with the entity's own placeholders plus
 * both offer names. A null or blank msisdn, or a missing template, ends it quietly.
 */
package com.quabevel.bingwanext.ussd

import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType

private suspend fun fallbackNotification(
    manager: AutoReplyManager,
    entity: ParsedMessageEntity,
    originalOfferName: String,
    offerName: String,
) {
    try {
        val msisdn = entity.msisdn ?: ""
        if (msisdn.isBlank()) return
        val tpl = manager.findTemplateMessageBridge(TemplateType.FALLBACK_NOTIFICATION, entity.offerId)
            ?: return
        val base = manager.buildPlaceholdersBridge(entity)
        // On duplicate keys the right-hand map wins, so these two names override any same-named
        // entries in base.
        val placeholders = base + mapOf(
            "originalOfferName" to originalOfferName,
            "offerName" to offerName,
        )
        val message = manager.fillTemplateBridge(tpl, placeholders)
        val smsManager = manager.resolveSmsManagerBridge()
        manager.sendMessageBridge(smsManager, msisdn, message)
    } catch (e: Exception) {
        // Notification failures are not propagated
    }
}
