package app.chat

import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer

/** True when the transaction came from a shop order, judged by its raw text prefix or its offer name. */
fun TransactionWithOffer.isShopOrder(): Boolean {
    // Leading whitespace is ignored, and each prefix is matched case-insensitively.
    val raw = this.raw.trimStart()
    if (raw.startsWith("Chat Order:", ignoreCase = true)) return true
    if (raw.startsWith("Online Order:", ignoreCase = true)) return true
    if (raw.startsWith("Shop Order:", ignoreCase = true)) return true
    // A null offer name counts as empty and never matches. The phrases match anywhere in the name.
    val offerName = this.offerName?.trim().orEmpty()
    return offerName.contains("SMS Shop Order", ignoreCase = true) ||
        offerName.contains("Shop Order Update", ignoreCase = true)
}
