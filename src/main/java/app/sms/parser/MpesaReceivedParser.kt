package app.sms.parser

import com.quabevel.bingwanext.sms.TransactionType
import java.util.regex.Pattern

/**
 * Parser for M-PESA money received messages.
 * 
 * Message Type:
 * - MPESA_RECEIVED: "You have received Ksh X.XX from NAME PHONE on DATETIME"
 * 
 * Amount handling: Ksh amount is converted to cents (x100).
 * 
 * Never throws - returns null if unable to parse.
 */
class MpesaReceivedParser : MessageParser {
    
    private val source = TransactionType.MPESA_RECEIVED
    
    // Pattern for money received from phone number
    // Example: "RECEIPT Confirmed. You have received KshX.XX from NAME PHONE on DATE at TIME New M-Pesa balance is Ksh..."
    private val receivedPattern = Pattern.compile(
        ".*?([A-Z][A-Z0-9]{9})\\s+Confirmed\\.\\s*You have received Ksh([0-9,]+(?:\\.[0-9]{2})?)\\s+from\\s+(.+?)\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    
    // Alternative pattern (different format variations)
    private val receivedAltPattern = Pattern.compile(
        "([A-Z][A-Z0-9]{9}).*received.*Ksh([\\d,]+\\.?\\d*).*from\\s+(.+?)\\s+([\\d*#xX@]{10,12})",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    
    override fun parse(message: String): ParsedMessage? {
        // Try primary pattern
        var matcher = receivedPattern.matcher(message)
        // find() needs only a substring match, so surrounding text is allowed. The alternative
        // pattern is tried only when the primary finds nothing.
        if (!matcher.find()) {
            // Try alternative pattern
            matcher = receivedAltPattern.matcher(message)
            if (!matcher.find()) return null
        }
        
        val receipt = matcher.group(1) ?: return null
        val amountStr = matcher.group(2) ?: return null
        val amount = amountStr.replace(",", "")
        val customerName = matcher.group(3)?.trim()
        val msisdnRaw = matcher.group(4) ?: return null
        
        // Check if phone number is masked
        val isMasked = msisdnRaw.any { !it.isDigit() }
        
        // Normalize MSISDN
        val msisdn = MsisdnAmountUtils.normalizeMsisdn(msisdnRaw)
        
        // Convert amount to cents
        val amountCents = MsisdnAmountUtils.parseAmountCents(amount)
        // Zero, negative or unparseable amounts reject the whole message.
        if (amountCents == null) {
            return null
        }

        // This parser does not read the date, so mpesaTimestamp is always null here.
        return ParsedMessage(
            receipt = receipt,
            amountCents = amountCents,
            msisdn = msisdn,
            customerName = customerName,
            rawMessage = message,
            mpesaTimestamp = null,
            isMsisdnMasked = isMasked
        )
    }
}
