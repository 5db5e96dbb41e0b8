package app.sms.parser

import kotlin.math.roundToInt

/**
 * Shared utilities for MSISDN normalization and amount parsing
 * across all message parsers.
 */
object MsisdnAmountUtils {
    
    /**
     * Normalize phone number to the 254XXXXXXXXX format.
     * Handles various input formats:
     * - "0712345678" -> "254712345678"
     * - "712345678" -> "254712345678"
     * - "254712345678" -> "254712345678"
     */
    fun normalizeMsisdn(raw: String): String {
        return normalizePhone(raw)
    }
    
    /**
     * Parse amount string to cents (e.g., "1,500.00" -> 150000).
     */
    fun parseAmountCents(amountStr: String): Int? {
        return parseAmount(amountStr)
    }
    
    private fun normalizePhone(phone: String?): String {
        // A null input maps to the placeholder "UNKNOWN", the same result an empty string gets
        // below.
        if (phone == null) return "UNKNOWN"
        
        // Handle masked numbers (e.g. *, X, or #)
        if (phone.any { !it.isDigit() }) {
            // Standardize Safaricom format: 0xxxxxxx -> 254xxxxxxx
            if (phone.startsWith("0") && phone.length == 10) {
                return "254${phone.substring(1)}"
            }
            // Already in 254 format: keep as is
            if (phone.startsWith("254") && phone.length == 12) {
                 return phone 
            }
            
            // Other 12-character masked numbers: keep the last 9 characters with a leading 0
            if (phone.length == 12) {
                return "0" + phone.takeLast(9)
            }
            
            if (phone.isEmpty()) return "UNKNOWN"
            // Masked input of any other length comes back unchanged. Nothing is filtered on this
            // path, so spaces or dashes stay in.
            return phone
        }
        
        // Remove any non-numeric characters
        val clean = phone.filter { it.isDigit() }
        
        // Handle different phone formats
        return when {
            clean.startsWith("0") && clean.length == 10 -> "254${clean.substring(1)}"
            clean.length == 9 -> "254$clean" // Missing leading 0 or 254
            clean.startsWith("254") && clean.length == 12 -> clean
            // For example, "255712345678" becomes "0712345678". Unlike the other branches, this
            // one yields a leading 0, not 254.
            clean.length == 12 -> "0" + clean.takeLast(9) // Other 12-digit numbers -> 0 + last 9 digits
            clean.isEmpty() -> "UNKNOWN"
            else -> clean // Return cleaned version even if odd format
        }
    }
    
    private fun parseAmount(amountStr: String): Int? {
        return try {
            amountStr
                .replace(",", "") // Remove thousand separators
                .toDoubleOrNull()
                ?.let { (it * 100).roundToInt() } // Convert to cents
                ?.takeIf { it > 0 } // Must be positive amount
        } catch (e: Exception) {
            null
        }
    }
}
