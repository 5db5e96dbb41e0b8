/*
 * Sorts M-PESA SMS text into transaction categories by case-insensitive keyword checks. Each
 * constant pairs a label and a priority with a matcher, and findByMessage tries the constants from
 * highest to lowest priority. The first matcher that accepts the message decides the type.
 * Matchers overlap, so the priority values decide which type wins.
 */
package com.quabevel.bingwanext.sms

/**
 * Centralized enum for M-PESA transaction types.
 */
enum class TransactionType(
    private val handler: String,
    val label: String,
    private val description: String,
    val priority: Int,
    val matcher: (String) -> Boolean
) {
    /**
     * Checked first at priority 100. Messages that mention till or paybill are excluded so that
     * those types can claim them.
     */
    MPESA_RECEIVED(
        "process_mpesa_received",
        "Received Payments",
        "Direct M-PESA payments from customers",
        priority = 100,
        matcher = { msg ->
            val l = msg.lowercase()
            "you have received" in l && "ksh" in l && "from" in l &&
                    "till" !in l && "paybill" !in l
        }
    ),

    /**
     * Priority 95 places this after MPESA_PAYBILL (96), so a "sent to ... for account" message
     * with "account balance" is typed as paybill.
     */
    MPESA_TILL(
        "process_till_payment",
        "Till Payments",
        "Lipa Na M-PESA till payments",
        priority = 95,
        matcher = { msg ->
            val l = msg.lowercase()
            "account balance" in l
                    || "new account" in l
                    || ("paid to" in l && "ksh" in l)
                    || "till" in l
                    || ("lipa" in l && "mpesa" in l)
        }
    ),

    MPESA_PAYBILL(
        "process_paybill",
        "Paybill Payments",
        "Paybill/business payments",
        priority = 96,
        matcher = { msg ->
            val l = msg.lowercase()
            "paybill" in l
                    || ("sent to" in l && "for account" in l)
                    || "new utility balance" in l
                    || "utility balance" in l
                    || ("received from" in l && "account number" in l)
        }
    ),

    /**
     * Checked after MPESA_TILL, which already accepts every "paid to" message containing "ksh". So
     * "paid to" selects this type only when "ksh" is absent and "till" is absent.
     */
    MPESA_BUY_GOODS(
        "process_buy_goods",
        "Buy Goods",
        "Buy goods merchant payments",
        priority = 80,
        matcher = { msg ->
            val l = msg.lowercase()
            "buy goods" in l ||
                    ("paid to" in l && "till" !in l)
        }
    ),

    BONGA_POINTS(
        "process_bonga",
        "Bonga Points",
        "Safaricom Bonga points transfers",
        priority = 70,
        matcher = { msg ->
            "bonga" in msg.lowercase()
        }
    ),

    SUBSCRIPTION(
        "process_subscription",
        "Subscriptions",
        "Data bundle and subscription messages",
        priority = 60,
        matcher = { msg ->
            val l = msg.lowercase()
            "subscription" in l || "bundle" in l || "data offer" in l
        }
    ),

    REVERSAL(
        "process_reversal",
        "Reversals",
        "Transaction reversal/refund messages",
        priority = 50,
        matcher = { msg ->
            val l = msg.lowercase()
            "reversal" in l || "reversed" in l || "refund" in l
        }
    );

    companion object {
        /**
         * Find the matching transaction type for an SMS message.
         * Uses priority ordering — higher priority wins.
         * Returns null if no match.
         */
        fun findByMessage(message: String): TransactionType? {
            // Sorting is stable, so equal priorities keep declaration order. An empty message
            // fails every matcher and yields null.
            return entries
                .sortedByDescending { it.priority }
                .firstOrNull { it.matcher(message) }
        }
    }
}
