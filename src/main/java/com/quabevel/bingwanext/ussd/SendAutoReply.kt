package com.quabevel.bingwanext.ussd

import android.util.Log
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity

internal suspend fun AutoReplyManager.sendAutoReply(
    entity: ParsedMessageEntity,
    matchedOffers: List<Offer>
) {
    // Any exception is logged and swallowed, so a failed send never reaches the caller.
    try {
        val msisdn = entity.msisdn?.takeIf { !it.isBlank() } ?: run {
            Log.d(tag, "skipped send isBlank=true receipt=${entity.receipt}")
            return
        }

        // A null reply means the policy declined to answer this receipt, so nothing is sent.
        val replyMessage = buildUnmatchedTopUpReply(entity, matchedOffers) ?: run {
            Log.d(tag, "skipped send reason=policy receipt=${entity.receipt}")
            return
        }
        Log.d(tag, "sending autoreply msisdn=$msisdn length=${replyMessage.length}")
        val smsManager = resolveSmsManager()
        sendMessageBridge(smsManager, msisdn, replyMessage)
        Log.d(tag, "autoreply dispatch requested msisdn=$msisdn")
    } catch (error: Exception) {
        Log.e(tag, "autoreply send failed: ${error.message}")
    }
}
