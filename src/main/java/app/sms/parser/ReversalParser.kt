package app.sms.parser

/**
 * Parses reversal notice SMS bodies into a [ReversalNotice].
 *
 * A body counts as a reversal when it says that a reversal transaction has been
 * initiated; the receipt number is then required, while the amount, the name the
 * money goes back to and the organization name are optional.
 */
object ReversalParser {

    private val reversalPattern = Regex(
        "reversal\\s+transaction\\s+has\\s+been\\s+initiated",
        RegexOption.IGNORE_CASE
    )

    // The receipt: one letter followed by nine letters or digits, 10 chars total.
    private val receiptPattern = Regex(
        "receipt\\s+number\\s+([A-Z][A-Z0-9]{9})\\b",
        RegexOption.IGNORE_CASE
    )

    // "Amount KSH.50.00" — captures the value with up to two decimals.
    private val amountPattern = Regex(
        "Amount\\s+KSH\\.?\\s*([\\d,]+(?:\\.\\d{1,2})?)",
        RegexOption.IGNORE_CASE
    )

    // Captures the name after "back to", up to the next period / "Please await"
    // sentence or the end of the body.
    private val customerPattern = Regex(
        "back\\s+to\\s+(.+?)\\s*(?:\\.\\s*Please\\s+await\\b|\\.\\s*$|$)",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    // "Organization <name> for receipt number" — captures the organization name.
    private val orgPattern = Regex(
        "organization\\s+(.+?)\\s+for\\s+receipt\\s+number",
        RegexOption.IGNORE_CASE
    )

    /**
     * Commas are dropped and the decimals become cents, e.g. "1,250.00" gives 1250 * 100 + 0 =
     * 125000. Returns null when the whole part is not a number.
     */
    private fun parseAmountCents(s: String): Long? {
        val cleaned = s.replace(",", "").trim()
        val parts = cleaned.split(".")
        val whole = parts[0].toLongOrNull() ?: return null
        val dec = if (parts.size >= 2) parts[1].padEnd(2, '0').take(2).toLongOrNull() ?: return null else 0L
        return whole * 100 + dec
    }

    fun isReversal(body: String): Boolean = reversalPattern.containsMatchIn(body)

    fun parse(body: String): ReversalNotice? {
        // Bodies without the reversal sentence return null before any other pattern is tried.
        if (!isReversal(body)) return null
        // The receipt is the only required field; without it the notice is dropped. It is
        // upper-cased because IGNORE_CASE lets lowercase receipts match.
        val receipt = receiptPattern.find(body)?.groupValues?.get(1)?.uppercase() ?: return null
        // The amount stays null when it is absent or cannot be parsed; a missing amount never
        // rejects the notice.
        val amountCents = amountPattern.find(body)?.groupValues?.get(1)?.let { parseAmountCents(it) }
        // Blank captures become null, so callers see either a real name or nothing.
        val customer = customerPattern.find(body)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotBlank() }
        val org = orgPattern.find(body)?.groupValues?.get(1)?.trim()
            ?.takeIf { it.isNotBlank() }
        return ReversalNotice(
            receipt = receipt,
            amountCents = amountCents,
            customerName = customer,
            orgName = org,
            raw = body
        )
    }
}
