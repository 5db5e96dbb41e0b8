/*
 * Turns a till-payment SMS into a ParsedMessage by trying three patterns in a fixed order:
 * received, paid, then a looser transfer fallback. The first pattern that finds a match decides
 * the outcome, and later patterns are not tried even if that branch returns null. Each branch
 * strips commas from the amount, marks the number as masked when it holds any non-digit,
 * normalizes it through MsisdnAmountUtils and trims the name.
 */
package app.sms.parser

import com.quabevel.bingwanext.sms.TransactionType
import java.util.regex.Pattern

class MpesaTillParser : MessageParser {
    private val provider = TransactionType.MPESA_TILL

    // Received payment: receipt, "Confirmed.", amount, then "received from"
    // a 12-char (possibly masked) number and the sender's name.
    private val receivedPattern = Pattern.compile(
        "([A-Z][A-Z0-9]{9}).*?[Cc]onfirmed\\..*?KSH?([\\d,]+\\.?\\d*)\\s+received\\s+from\\s+([\\d*#xX@]{12})\\s+(.+?)\\.",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    // Payment made: receipt, "Confirmed.", amount, then "paid to" a name and
    // an optional "for account" followed by a 10-12 char number.
    private val paidPattern = Pattern.compile(
        "([A-Z][A-Z0-9]{9}).*?[Cc]onfirmed\\..*?KSH?([\\d,]+\\.?\\d*)\\s+paid to\\s+(.+?)\\s+(?:for account\\s+)?([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    // Fallback: receipt, amount, then "from" or "to" a 12-char number and a name.
    private val transferPattern = Pattern.compile(
        "([A-Z][A-Z0-9]{9}).*?KSH?([\\d,]+\\.?\\d*).*?(?:from|to)\\s+([\\d*#xX@]{12})\\s+(.+?)\\.",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    override fun parse(message: String): ParsedMessage? {
        // Try receivedPattern
        val receivedMatcher = receivedPattern.matcher(message)
        // Received is checked before the fallback because a "received from" body also contains
        // "from" plus 12 characters, so transferPattern would match it too.
        if (receivedMatcher.find()) {
            val receipt = receivedMatcher.group(1) ?: return null
            val amountStr = receivedMatcher.group(2)?.replace(",", "") ?: return null
            val msisdnMasked = receivedMatcher.group(3) ?: return null
            // A number such as 2547****1234 contains '*', so isMasked is true; twelve plain digits
            // give false.
            val isMasked = msisdnMasked.any { it.isDigit().not() }
            val msisdn = MsisdnAmountUtils.normalizeMsisdn(msisdnMasked)
            val customerName = receivedMatcher.group(4)?.trim()
            // If parseAmountCents gives null, the whole parse returns null here, without falling
            // through to paidPattern or transferPattern.
            val amountCents = MsisdnAmountUtils.parseAmountCents(amountStr) ?: return null
            return ParsedMessage(receipt, amountCents, msisdn, customerName, message, isMsisdnMasked = isMasked)
        }

        // Try paidPattern
        val paidMatcher = paidPattern.matcher(message)
        if (paidMatcher.find()) {
            val receipt = paidMatcher.group(1) ?: return null
            val amountStr = paidMatcher.group(2)?.replace(",", "") ?: return null
            // The lazy name group stops at the first whitespace that is followed by a 10 to 12
            // character run of digits or mask characters.
            val customerName = paidMatcher.group(3)?.trim()
            val msisdnOrAccount = paidMatcher.group(4) ?: return null
            val isMasked = msisdnOrAccount.any { it.isDigit().not() }
            // The value in group 4 may be an account number rather than a phone number, yet it
            // still goes through normalizeMsisdn.
            val msisdn = MsisdnAmountUtils.normalizeMsisdn(msisdnOrAccount)
            val amountCents = MsisdnAmountUtils.parseAmountCents(amountStr) ?: return null
            return ParsedMessage(receipt, amountCents, msisdn, customerName, message, isMsisdnMasked = isMasked)
        }

        // Try transferPattern
        val transferMatcher = transferPattern.matcher(message)
        if (transferMatcher.find()) {
            val receipt = transferMatcher.group(1) ?: return null
            val amountStr = transferMatcher.group(2)?.replace(",", "") ?: return null
            val msisdnMasked = transferMatcher.group(3) ?: return null
            val isMasked = msisdnMasked.any { it.isDigit().not() }
            val msisdn = MsisdnAmountUtils.normalizeMsisdn(msisdnMasked)
            val customerName = transferMatcher.group(4)?.trim()
            val amountCents = MsisdnAmountUtils.parseAmountCents(amountStr) ?: return null
            return ParsedMessage(receipt, amountCents, msisdn, customerName, message, isMsisdnMasked = isMasked)
        }
        // Reached only when none of the three patterns finds a match.
        return null
    }

    companion object
}
