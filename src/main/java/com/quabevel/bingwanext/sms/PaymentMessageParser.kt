/*
 * Sorts a payment SMS into one of three kinds and pulls out its receipt code, amount in cents and
 * sender name. parse first collapses whitespace and looks for a "received Ksh … from … on <date>"
 * phrase; without that phrase the message is returned as a bare customer-payment candidate. If the
 * phrase is found, the counterparty text is checked against the forwarder shortcodes and names in
 * a Config, and then against business-number rules. The Config comes from createConfig, which
 * appends user-entered lists to the built-in defaults.
 */
package com.quabevel.bingwanext.sms

import java.util.Locale

object PaymentMessageParser {
    /**
     * Lists that parse matches the counterparty against; createConfig always puts the defaults
     * first.
     */
    data class Config(
        val forwarderNames: List<String> = defaultForwarderNames,
        val forwarderShortcodes: List<String> = defaultForwarderShortcodes
    )

    /**
     * receipt, amountCents and senderName are filled only for FORWARDER_PAYOUT and
     * BUSINESS_PAYMENT; CUSTOMER_PAYMENT_CANDIDATE results carry the kind alone.
     */
    data class Result(
        val kind: PaymentKind,
        val receipt: String? = null,
        val amountCents: Long? = null,
        val senderName: String? = null
    )

    enum class PaymentKind {
        CUSTOMER_PAYMENT_CANDIDATE,
        FORWARDER_PAYOUT,
        BUSINESS_PAYMENT
    }

    val defaultForwarderNames: List<String> = listOf(
        "ACME PAYOUT SERVICES",
        "ACME"
    )

    val defaultForwarderShortcodes: List<String> = listOf(
        "1234567"
    )

    private val SKIP_TYPES = setOf("PAYOUT_RECEIVED", "BUSINESS_PAYMENT")
    /**
     * Group 1 is the amount, with optional thousands commas and up to two decimals; group 2 is the
     * counterparty, taken lazily up to " on " and a date, so "received Ksh 1,250.50 from SHOP
     * 12345 on 3/4/24" gives "1,250.50" and "SHOP 12345".
     */
    private val RECEIVED_PATTERN = Regex(
        """received\s+Ksh\s?([\d,]+(?:\.\d{1,2})?)\s+from\s+(.+?)\s+on\s+\d{1,2}/\d{1,2}/\d{2,4}""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches an 8–12 character code at the very start before "Confirmed"; the match ignores case,
     * which is why parse uppercases it.
     */
    private val CONFIRMATION_PATTERN = Regex("""^\s*([A-Z0-9]{8,12})\s+Confirmed""", RegexOption.IGNORE_CASE)
    private val SHORTCODE_PATTERN = Regex("""^\d{5,7}$""")
    private val DIGITS_PATTERN = Regex("""^\d+$""")
    /**
     * A 10-digit local number starting 01 or 07, or a 12-digit number starting 2541 or 2547.
     */
    private val PHONE_PATTERN = Regex("""^(?:0[17]\d{8}|254[17]\d{8})$""")

    /**
     * Entries can be separated by commas or newlines; null or blank text adds nothing, and
     * distinct drops only exact, case-sensitive repeats.
     */
    fun createConfig(forwarderNamesText: String?, forwarderShortcodesText: String?): Config {
        return Config(
            forwarderNames = (defaultForwarderNames + parseList(forwarderNamesText)).distinct(),
            forwarderShortcodes = (defaultForwarderShortcodes + parseList(forwarderShortcodesText)).distinct()
        )
    }

    fun parse(body: String, config: Config): Result {
        // Line breaks become single spaces, so the patterns can match across lines and the
        // counterparty can later be split on " ".
        val normalizedBody = body.replace(Regex("""\s+"""), " ")
        val receivedMatch = RECEIVED_PATTERN.find(normalizedBody) ?: return Result(
            kind = PaymentKind.CUSTOMER_PAYMENT_CANDIDATE
        )

        val counterparty = receivedMatch.groupValues[2].trim()
        val receipt = CONFIRMATION_PATTERN.find(normalizedBody)?.groupValues?.get(1)?.uppercase()
        // Commas are removed before the decimal point is shifted, so "1,250.50" becomes 125050; an
        // amount that fails to parse leaves amountCents null.
        val amountCents = receivedMatch.groupValues[1]
            .replace(",", "")
            .toBigDecimalOrNull()
            ?.movePointRight(2)
            ?.toLong()

        val words = counterparty.split(" ").filter { it.isNotBlank() }
        val lastWord = words.lastOrNull().orEmpty()
        val counterpartyUpper = counterparty.uppercase(Locale.ROOT)

        // Shortcodes must appear as a separate word, names anywhere as whole words
        val isForwarder = (words.isNotEmpty() && config.forwarderShortcodes.any { it in words }) ||
            config.forwarderNames.any { containsWholeWord(counterpartyUpper, it.uppercase(Locale.ROOT)) }
        // Forwarders are tested before the business rule, so a forwarder shortcode never falls
        // through to BUSINESS_PAYMENT.
        if (isForwarder) {
            return Result(
                kind = PaymentKind.FORWARDER_PAYOUT,
                receipt = receipt,
                amountCents = amountCents,
                senderName = buildSenderName(words)
            )
        }

        // The last word counts as a business number if it has 5–7 digits, or if it is all digits
        // but not a phone number. "SHOP 12345" qualifies, while "SENDER 0712345678" does not.
        val isBusinessPayment = SHORTCODE_PATTERN.matches(lastWord) ||
            (DIGITS_PATTERN.matches(lastWord) && !PHONE_PATTERN.matches(lastWord))
        // A lone all-digit word such as "12345678" needs at least one other word, whereas a lone
        // 5–7 digit shortcode is enough on its own.
        if (isBusinessPayment && (words.size > 1 || SHORTCODE_PATTERN.matches(lastWord))) {
            return Result(
                kind = PaymentKind.BUSINESS_PAYMENT,
                receipt = receipt,
                amountCents = amountCents,
                senderName = buildSenderName(words)
            )
        }

        // Senders whose last word is a phone number or plain text end up here, with no details
        // extracted.
        return Result(
            kind = PaymentKind.CUSTOMER_PAYMENT_CANDIDATE
        )
    }

    /**
     * Both arguments must already be uppercase, because the boundary class treats anything other
     * than A–Z and 0–9 as a separator. "PAY" therefore matches "PAY LTD" but not "PAYLTD", and a
     * blank value is rejected so it cannot match everywhere.
     */
    private fun containsWholeWord(text: String, value: String): Boolean {
        if (value.isBlank()) return false
        val pattern = Regex("""(^|[^A-Z0-9])${Regex.escape(value)}([^A-Z0-9]|$)""")
        return pattern.containsMatchIn(text)
    }

    /**
     * Drops a trailing numeric word only when other words remain, so ["SHOP", "12345"] gives
     * "SHOP" and ["12345"] stays "12345".
     */
    private fun buildSenderName(words: List<String>): String {
        val cleanedWords = if (words.size > 1 && DIGITS_PATTERN.matches(words.last())) {
            words.dropLast(1)
        } else {
            words
        }
        return cleanedWords.joinToString(" ")
    }

    private fun parseList(text: String?): List<String> {
        return text?.split(',', '\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
    }
}
