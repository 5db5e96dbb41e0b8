package com.quabevel.bingwanext.ussd

import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.TemplateType

private suspend fun topupSuggestion(
    manager: AutoReplyManager,
    entity: ParsedMessageEntity,
    options: List<Pair<Long, String>>,
) {
    try {
        val msisdn = entity.msisdn ?: ""
        if (msisdn.isBlank()) return
        
        // Find template with this specific offerId (not "any template of the type")
        val tpl = manager.findTemplateMessageBridge(TemplateType.TOPUP_SUGGESTION, entity.offerId)
            ?: return
        
        // The entity placeholders come first, so the top-up keys added below override any with the
        // same name.
        val base = manager.buildPlaceholdersBridge(entity)
        
        // Pre-format top-up options: "Ksh X for OfferName, Ksh Y for OfferName2"
        val topupOptions = options.joinToString(", ", transform = TopupOptionFormatter)
        // Empty options leave both upgradeOfferName and topupOptions empty.
        // [(5000,"1GB"),(10000,"2GB")] gives "Ksh 50 for 1GB, Ksh 100 for 2GB" and "1GB".
        val upgradeOfferName = options.firstOrNull()?.second ?: ""
        
        // topupAmount and topupOptions get the formatted list, upgradeOfferName the first option's name
        val placeholders = base + mapOf(
            "topupAmount" to topupOptions,
            "upgradeOfferName" to upgradeOfferName,
            "topupOptions" to topupOptions,
        )
        val message = manager.fillTemplateBridge(tpl, placeholders)
        val smsManager = manager.resolveSmsManagerBridge()
        manager.sendMessageBridge(smsManager, msisdn, message)
    } catch (e: Exception) {
        // Notification failures are not propagated
    }
}
