package com.quabevel.bingwanext.ussd

import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity

internal suspend fun AutoReplyManager.sendAutoReply(
    entity: ParsedMessageEntity,
    matchedOffers: List<Offer>
) {
    // Any exception is logged and swallowed, so a failed send never reaches the caller.
    try {
        val msisdn = entity.msisdn?.takeIf { !it.isBlank() } ?: run {
            Logger.d(tag, "skipped send isBlank=true receipt=${entity.receipt}")
            return
        }

        // A null reply means the policy declined to answer this receipt, so nothing is sent.
        val replyMessage = buildUnmatchedTopUpReply(entity, matchedOffers) ?: run {
            Logger.d(tag, "skipped send reason=policy receipt=${entity.receipt}")
            return
        }
        Logger.d(tag, "sending autoreply msisdn=$msisdn length=${replyMessage.length}")
        val smsManager = resolveSmsManager()
        sendMessageBridge(smsManager, msisdn, replyMessage)
        Logger.d(tag, "autoreply dispatch requested msisdn=$msisdn")
    } catch (error: Exception) {
        Logger.e(tag, "autoreply send failed: ${error.message}")
    }
}
