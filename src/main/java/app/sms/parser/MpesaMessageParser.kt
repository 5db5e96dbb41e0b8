package app.sms.parser

import app.diagnostics.AnomalyReporter
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

/**
 * Unified M-Pesa SMS message parser supporting these formats:
 * 
 * - Received: "You have received Ksh X.XX from NAME PHONE"
 * - Paid: "Ksh X.XX paid to BUSINESS for account REF"
 * - Bonga: "You have transferred X Bonga Points to NAME PHONE"
 * 
 * Common format: RECEIPT_NUMBER [transaction details]
 * Amount conversion: Ksh amount * 100 -> cents. Bonga Points converted as POINTS * 100.
 * 
 * Phone format: Normalized to 254XXXXXXXXX
 */
object MpesaMessageParser {
    
    // Pattern for money received from phone number
    // Format: "RECEIPT Confirmed.You have received KshX.XX from NAME PHONE on DATETIME..."
    private val receivedPattern = Pattern.compile(
        ".*?(T[A-Z0-9]{9})\\s+Confirmed\\.You have received Ksh([0-9,]*(?:\\.[0-9]{2})?)\\s+from\\s+([A-Za-z ]+)\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE
    )
    
    // Pattern for payment to paybill/till
    // Format: "RECEIPT Confirmed.Ksh X.XX paid to BUSINESS for account REF on DATETIME..."
    private val paidPattern = Pattern.compile(
        ".*?(T[A-Z0-9]{9})\\s+Confirmed\\.Ksh([0-9,]*(?:\\.[0-9]{2})?)\\s+paid to\\s+([A-Za-z ]+)\\s+for account\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE
    )
    
    // Second received pattern (same expression as receivedPattern)
    // Format: "RECEIPT Confirmed.You have received KshX.XX from NAME PHONE on DATETIME..."
    private val receivedAltPattern = Pattern.compile(
        ".*?(T[A-Z0-9]{9})\\s+Confirmed\\.You have received Ksh([0-9,]*(?:\\.[0-9]{2})?)\\s+from\\s+([A-Za-z ]+)\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE
    )
    
    // Pattern for money sent
    // Format: "RECEIPT Confirmed.You have transferred Ksh X.XX to NAME MSISDN on DATETIME..."
    private val sentPattern = Pattern.compile(
        ".*?(T[A-Z0-9]{9})\\s+Confirmed\\.You have transferred Ksh([0-9,]*(?:\\.[0-9]{2})?)\\s+to\\s+([A-Za-z ]+)\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE
    )
    
    // Pattern for Bonga Points transfer
    // Format: "RECEIPT Confirmed.You have transferred X Bonga Points to NAME MSISDN on DATETIME..."
    private val bongaPattern = Pattern.compile(
        ".*?(T[A-Z0-9]{9})\\s+Confirmed\\.You have transferred\\s+(\\d+)\\s+Bonga Points to\\s+([A-Za-z ]+)\\s+([\\d*#xX@]{10,12}).*",
        Pattern.CASE_INSENSITIVE
    )
    
    // Pattern to extract Ksh amount from any M-PESA message
    private val amountPattern = Pattern.compile("Ksh([\\d,]+\\.\\d{2})", Pattern.CASE_INSENSITIVE)
    
    // Pattern to extract receipt (leading token - typically 10 chars for M-Pesa)
    private val leadingTokenPattern = Pattern.compile("^(\\S+)", Pattern.CASE_INSENSITIVE)
    
    // Pattern for 10-character phone numbers, possibly masked (e.g., *, X, #)
    private val maskedMsisdn10Pattern = Pattern.compile("([\\d*#xX@]{10})", Pattern.CASE_INSENSITIVE)
    
    // Pattern for 12-character phone numbers, possibly masked (e.g., 2547****575)
    private val maskedMsisdn12Pattern = Pattern.compile("([\\d*#xX@]{12})", Pattern.CASE_INSENSITIVE)
    
    // Patterns to extract the customer name next to the phone number
    private val fromNameMsisdnPattern = Pattern.compile("from (.+?) ([\\d*#xX@]{10})", Pattern.CASE_INSENSITIVE)
    /**
     * For example, "from 254712345678 JOHN DOE. New" captures "JOHN DOE". The name ends at the
     * first ". New" after the 12-character token.
     */
    private val fromNameNewPattern = Pattern.compile("from [\\d*#xX@]{12} (.+?)\\. New", Pattern.CASE_INSENSITIVE)
    /**
     * Captures text such as "17/12/25 at 6:21 PM". The year may have 2 to 4 digits, and
     * parseTimestamp picks the year format from its length.
     */
    private val timestampPattern = Pattern.compile("on (\\d{1,2}/\\d{1,2}/\\d{2,4} at \\d{1,2}:\\d{2} [AP]M)", Pattern.CASE_INSENSITIVE)
    
    /**
     * Build ParsedMessage for Bonga Points transactions (amount = points * 100)
     */
    private fun buildBongaMessage(matcher: java.util.regex.Matcher, rawMessage: String): ParsedMessage {
        val receipt = matcher.group(1) ?: "UNKNOWN"
        val pointsStr = matcher.group(2) ?: "0"
        // The pattern guarantees digits, so this fails only when the count is past Int range. The
        // NumberFormatException is not caught here and propagates out of parseMessage.
        val points = pointsStr.toInt()
        // For example, 25 points gives 2500 cents.
        val amountCents = points * 100
        val customerName = matcher.group(3)?.trim()
        val msisdnRaw = matcher.group(4) ?: ""
        
        val isMasked = msisdnRaw.any { !it.isDigit() }
        val msisdn = normalizeMsisdn(msisdnRaw)
        
        val mpesaTimestamp = parseTimestamp(rawMessage)
        
        return ParsedMessage(
            receipt = receipt,
            amountCents = amountCents,
            msisdn = msisdn,
            customerName = customerName,
            rawMessage = rawMessage,
            mpesaTimestamp = mpesaTimestamp,
            isMsisdnMasked = isMasked
        )
    }
    
    /**
     * Build ParsedMessage for M-Pesa money transfer transactions
     */
    private fun buildKshMessage(matcher: java.util.regex.Matcher, rawMessage: String): ParsedMessage {
        val receipt = matcher.group(1) ?: "UNKNOWN"
        val ksh = (matcher.group(2)?.replace(",", "") ?: "0.00").toDouble()
        // For example, "1,250.50" becomes 1250.5, then 125050. The product is rounded to the nearest cent.
        val amountCents = Math.round(ksh * 100).toInt()
        val customerName = matcher.group(3)?.trim()
        val msisdnRaw = matcher.group(4) ?: ""
        
        val isMasked = msisdnRaw.any { !it.isDigit() }
        val msisdn = normalizeMsisdn(msisdnRaw)
        
        val mpesaTimestamp = parseTimestamp(rawMessage)
        
        return ParsedMessage(
            receipt = receipt,
            amountCents = amountCents,
            msisdn = msisdn,
            customerName = customerName,
            rawMessage = rawMessage,
            mpesaTimestamp = mpesaTimestamp,
            isMsisdnMasked = isMasked
        )
    }
    
    /**
     * Normalize phone number to the 254XXXXXXXXX format
     * Handles various formats:
     * - 0712345678 → 254712345678
     * - 712345678 → 254712345678
     * - 254712345678 → 254712345678
     * - 2547****575 → 2547****575 (preserve masked)
     */
    private fun normalizeMsisdn(msisdn: String?): String {
        if (msisdn == null) return "UNKNOWN"
        val isMasked = msisdn.all { it.isDigit() } == false
        
        // The first matching branch wins. Anything unmatched, including an empty string, passes
        // through unchanged; unlike MsisdnAmountUtils, empty input stays empty rather than
        // becoming "UNKNOWN".
        return when {
            // Format: 0712345678 (10 digits) → 254712345678
            msisdn.startsWith("0") && msisdn.length == 10 -> {
                "254${msisdn.substring(1)}"
            }
            // Format: 712345678 (9 digits) → 254712345678
            msisdn.length == 9 -> {
                "254$msisdn"
            }
            // Format: 254712345678 (12 digits) → keep as is
            msisdn.startsWith("254") && msisdn.length == 12 -> {
                msisdn
            }
            // Format: 10 plain digits not starting with 0 → prefix 254
            !isMasked && msisdn.length == 10 && msisdn.matches(Regex("\\d{10}")) -> {
                "254${msisdn}"
            }
            // Format: 0710**1234 → 254 prefix
            isMasked && msisdn.startsWith("0") && msisdn.length == 10 -> {
                "254${msisdn.substring(1)}"
            }
            else -> msisdn
        }
    }

    /**
     * Fallback parser: leading-token receipt + generic amount pattern + phone token
     * Useful for SMS variants where specific patterns don't match.
     */
    private fun parseGeneric(body: String): ParsedMessage? {
        return try {
            val receiptMatcher = leadingTokenPattern.matcher(body)
            // Without MULTILINE, ^ anchors to the very start of the body, so a message with
            // leading whitespace yields no token and returns null.
            if (!receiptMatcher.find()) return null
            val token = receiptMatcher.group(1) ?: ""
            
            // Heuristic: receipts are an uppercase letter followed by 9 uppercase letters or digits
            if (!token.matches(Regex("^[A-Z][A-Z0-9]{9}$"))) return null
            val receipt = token
            
            val amountMatcher = amountPattern.matcher(body)
            // Only the first "Ksh" figure in the text is used, and it must have exactly two
            // decimals; "Ksh500" does not match.
            if (!amountMatcher.find()) return null
            val amountStr = amountMatcher.group(1)?.replace(",", "") ?: "0.00"
            val ksh = amountStr.toDouble()
            val amountCents = Math.round(ksh * 100).toInt()
            // Zero amounts are rejected here, since the pattern itself cannot produce a negative
            // value.
            if (amountCents <= 0) return null
            
            // Try a 12-character phone token first, then a 10-character one
            val maskedMatcher10 = maskedMsisdn10Pattern.matcher(body)
            val maskedMatcher12 = maskedMsisdn12Pattern.matcher(body)
            
            // If no phone token is found, the message is still accepted with msisdn "UNKNOWN" and
            // masked false.
            var phoneRaw = "UNKNOWN"
            var masked = false
            
            // The 10-character pattern also matches the first 10 characters of any longer run of
            // digits or mask characters, so it is tried only when no 12-character token exists.
            if (maskedMatcher12.find()) {
                phoneRaw = maskedMatcher12.group(1) ?: ""
                masked = !phoneRaw.all { it.isDigit() }
                // For 12-character numbers: take the last 9 characters and convert to 0xxxxxxxx format
                val last9Digits = phoneRaw.takeLast(9)
                // For example, "2547****5755" keeps "7****5755", becomes "07****5755", and
                // normalizes back to "2547****5755".
                phoneRaw = normalizeMsisdn("0$last9Digits")
            } else if (maskedMatcher10.find()) {
                phoneRaw = maskedMatcher10.group(1) ?: ""
                masked = !phoneRaw.all { it.isDigit() }
                phoneRaw = normalizeMsisdn(phoneRaw)
            }
            
            val fromMatcher = fromNameMsisdnPattern.matcher(body)
            // The name needs a single space before a 10-character phone token. The lazy match
            // takes the shortest name that reaches such a token.
            val customerName = if (fromMatcher.find()) fromMatcher.group(1)?.trim() else null
            
            val mpesaTimestamp = parseTimestamp(body)
            
            ParsedMessage(
                receipt = receipt,
                amountCents = amountCents,
                msisdn = phoneRaw,
                customerName = customerName,
                rawMessage = body,
                mpesaTimestamp = mpesaTimestamp,
                isMsisdnMasked = masked
            )
        } catch (e: Exception) {
            e.message
            // Only the first 200 characters of the body go into the report context.
            AnomalyReporter.reportError(
                category = AnomalyCategory.PARSE,
                message = "Exception in parseGeneric: ${e.message}",
                throwable = e,
                metadata = mapOf("message" to body.take(200))
            )
            null
        }
    }
    
    /**
     * Parse any M-Pesa SMS message
     * 
     * Handles:
     * - Money received: "You have received Ksh X.XX from..."
     * - Payments: "Ksh X.XX paid to BUSINESS for account..."
     * 
     * Outgoing messages (bought, sent, transferred, paid, withdrawn) return null.
     * 
     * @param messageBody Raw SMS text
     * @return ParsedMessage with extracted data, or null if not a recognized M-Pesa message
     */
    fun parseMessage(messageBody: String): ParsedMessage? {
        // The phrase checks below run on this lowercased copy, so they ignore case. The patterns
        // still match against the original text.
        val lowerMessage = messageBody.lowercase()
        
        // Explicit negative checks: do not parse outgoing/non-incoming messages
        val disallowedPhrases = listOf(
            "you bought",
            "you have bought",
            "you sent",
            "you have sent",
            "you transferred",
            "you have transferred",
            "you paid",
            "you have paid",
            "you withdrew",
            "you have withdrawn",
            "withdraw from"
        )
        // A disallowed phrase anywhere in the text rejects the whole message before any pattern or
        // the generic fallback is tried.
        if (disallowedPhrases.any { lowerMessage.contains(it) }) return null
        
        // Money RECEIVED transaction
        val receivedMatcher = receivedPattern.matcher(messageBody)
        // matches() must cover the whole input, and these patterns lack DOTALL. A body with a line
        // break therefore fails them and reaches parseGeneric.
        if (receivedMatcher.matches()) {
            return buildKshMessage(receivedMatcher, messageBody)
        }
        
        // Payment transaction (paid to business)
        val paidMatcher = paidPattern.matcher(messageBody)
        if (paidMatcher.matches()) {
            return buildKshMessage(paidMatcher, messageBody)
        }
        
        // Second received pattern
        val receivedAltMatcher = receivedAltPattern.matcher(messageBody)
        if (receivedAltMatcher.matches()) {
            return buildKshMessage(receivedAltMatcher, messageBody)
        }
        
        // Bonga Points transfer
        val bongaMatcher = bongaPattern.matcher(messageBody)
        if (bongaMatcher.matches()) {
            return buildBongaMessage(bongaMatcher, messageBody)
        }
        
        // Final fallback: generic parsing
        val generic = parseGeneric(messageBody)
        if (generic != null) return generic
        
        // If looks received-like but failed to parse, report parse anomaly
        if (lowerMessage.contains("received") || lowerMessage.contains("confirmed") || lowerMessage.contains("paid")) {
            // Only the first 500 characters go into the report context.
            AnomalyReporter.reportWarning(
                category = AnomalyCategory.PARSE,
                message = "Failed to parse potential M-PESA message",
                metadata = mapOf("message" to messageBody.take(500))
            )
        }
        
        return null
    }
    
    /**
     * Parse M-PESA timestamp from message text.
     * Supported formats: d/M/yy or d/M/yyyy at h:mm PM (e.g., "17/12/25 at 6:21 PM")
     * Interpreted in the device's default time zone.
     */
    fun parseTimestamp(messageBody: String): Long? {
        return try {
            val matcher = timestampPattern.matcher(messageBody)
            if (!matcher.find()) return null
            val raw = matcher.group(1) ?: return null
            
            // With limit = 2, any later " at " stays inside the time part.
            val parts = raw.split(" at ", limit = 2)
            if (parts.size != 2) return null
            
            val datePart = parts[0].trim()
            val timePart = parts[1].trim()
            val dateSegments = datePart.split("/")
            if (dateSegments.size != 3) return null
            
            // Support both 2-digit and 4-digit years
            val format = if (dateSegments[2].length == 4) {
                "d/M/yyyy h:mm a"
            } else {
                "d/M/yy h:mm a"
            }
            // A new formatter is made per call because SimpleDateFormat keeps mutable parse state.
            // Locale.US makes "AM"/"PM" parse whatever the device locale. Parsing is lenient, so a
            // date such as 32/13/25 rolls over instead of failing.
            val formatter = SimpleDateFormat(format, Locale.US)
            val timestamp = "$datePart $timePart"
            formatter.parse(timestamp)?.time
        } catch (e: Exception) {
            e.message
            // Any parse failure yields null instead of a timestamp.
            null
        }
    }
}
