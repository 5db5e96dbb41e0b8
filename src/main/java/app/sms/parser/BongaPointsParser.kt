package app.sms.parser

import com.quabevel.bingwanext.sms.TransactionType
import java.util.regex.Pattern

/**
 * Parser for M-PESA Bonga Points transfer messages.
 * 
 * Message Type:
 * - BONGA_POINTS: Bonga Points transfer - "You have transferred X Bonga Points to NAME PHONE"
 * 
 * Amount handling: Bonga Points are converted to cents as POINTS * 100.
 * 
 * Never throws - returns null if unable to parse.
 */
class BongaPointsParser : MessageParser {
    
    private val source = TransactionType.BONGA_POINTS
    
    /**
     * DOTALL lets the .* parts span line breaks, and CASE_INSENSITIVE lets the receipt be
     * lowercase too. The phone token is 10 to 12 digits or mask characters.
     */
    private val bongaPattern = Pattern.compile(
        ".*?([A-Z][A-Z0-9]{9}).*transferred\\s+(\\d+)\\s+Bonga Points to\\s+(.+?)\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    
    override fun parse(message: String): ParsedMessage? {
        val matcher = bongaPattern.matcher(message)
        if (!matcher.find()) return null

        val receipt = matcher.group(1) ?: return null
        val points = matcher.group(2) ?: return null
        val customerName = matcher.group(3)?.trim()
        val msisdnRaw = matcher.group(4) ?: return null

        val isMasked = msisdnRaw.any { !it.isDigit() }
        val msisdn = MsisdnAmountUtils.normalizeMsisdn(msisdnRaw)
        // For example, 25 points gives 2500. A count too large for Int becomes 0 instead of
        // rejecting the message.
        val amountCents = (points.toIntOrNull() ?: 0) * 100

        return ParsedMessage(
            receipt = receipt,
            amountCents = amountCents,
            msisdn = msisdn,
            customerName = customerName,
            rawMessage = message,
            isMsisdnMasked = isMasked
        )
    }
}
