package app.sms.parser

import com.quabevel.bingwanext.sms.TransactionType
import java.util.regex.Pattern

/**
 * Parser for M-PESA Paybill / Business Payment messages.
 * 
 * Message Types:
 * - Paybill payment received: account number is used as the MSISDN, sender name as customerName
 * - Payment sent to a business: account reference is used as the MSISDN, business name as customerName
 * 
 * Amount handling: Ksh amount is converted to cents (x100).
 * 
 * Never throws - returns null if unable to parse.
 */
class PaybillParser : MessageParser {
    
    private val source = TransactionType.MPESA_PAYBILL
    
    // Pattern for Paybill payment
    // Example: "RECEIPT Confirmed. KshX.XX received from NAME PHONE. Account Number ACCOUNT. Bal is Ksh... on DATE at TIME."
    private val paybillPattern = Pattern.compile(
        "([A-Z][A-Z0-9]{9}).*?[Cc]onfirmed\\..*?Ksh([0-9,]+(?:\\.[0-9]{2})?)\\s+received\\s+from\\s+(.+?)\\s+([\\d*#xX@]{10,12})\\.\\s*Account\\s+Number\\s+(\\S+)",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    
    // Alternative Paybill format
    private val sentPattern = Pattern.compile(
        ".*?([A-Z][A-Z0-9]{9}).*Ksh([0-9,]+(?:\\.[0-9]{2})?)\\s+sent to\\s+(.+?)\\s+for account\\s+(\\S+).*",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    
    override fun parse(message: String): ParsedMessage? {
        // Try primary pattern (received from business)
        var matcher = paybillPattern.matcher(message)
        // Group 4, the sender phone, must be present for a match, but the MSISDN comes from group
        // 5, the account number.
        if (matcher.find()) {
            val receipt = matcher.group(1) ?: return null
            val amount = matcher.group(2)?.replace(",", "") ?: return null
            val customerName = matcher.group(3)?.trim()
            // \S+ stops only at whitespace, so a period right after the account number is in
            // the capture. It is trimmed off here.
            val accountRef = matcher.group(5)?.trim()?.trimEnd('.') ?: return null

            val amountCents = MsisdnAmountUtils.parseAmountCents(amount)
                ?: return null
            // Auto-detect if account number is masked
            val isMasked = accountRef.any { !it.isDigit() }
            // Account number is used as the MSISDN
            val msisdn = MsisdnAmountUtils.normalizeMsisdn(accountRef)

            return ParsedMessage(
                receipt = receipt,
                amountCents = amountCents,
                msisdn = msisdn,
                customerName = customerName,
                rawMessage = message,
                isMsisdnMasked = isMasked
            )
        }
        
        // Try sent pattern (payment to business)
        matcher = sentPattern.matcher(message)
        if (matcher.find()) {
            val receipt = matcher.group(1) ?: return null
            val amount = matcher.group(2)?.replace(",", "") ?: return null
            val businessName = matcher.group(3)?.trim()
            // The account reference is used as given, without normalization, so "0712345678" stays
            // in its 0 form here.
            val accountRef = matcher.group(4)?.trim()?.trimEnd('.') ?: ""

            // Zero, negative or unparseable amounts reject the message; the primary pattern is not
            // retried.
            val amountCents = MsisdnAmountUtils.parseAmountCents(amount)
                ?: return null

            return ParsedMessage(
                receipt = receipt,
                amountCents = amountCents,
                msisdn = accountRef, // Use account as MSISDN
                customerName = businessName,
                rawMessage = message,
                isMsisdnMasked = false // Paybill business names are not masked
            )
        }
        
        return null
    }
}
