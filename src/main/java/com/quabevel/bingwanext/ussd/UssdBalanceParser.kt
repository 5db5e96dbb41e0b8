/*
 * Extracts a two-decimal amount from USSD text and returns it in hundredths, or null when nothing
 * matches.
 */
package com.quabevel.bingwanext.ussd

import java.util.regex.Pattern

object UssdBalanceParser {

    fun parseBalance(ussdResponse: String): Long? {
        // Patterns are tried from most to least specific, and the first pattern that matches
        // decides the result.
        val patterns = listOf(
            Pattern.compile("bal:?\\s*([\\d,]+\\.\\d{2})\\s*ksh", Pattern.CASE_INSENSITIVE),
            Pattern.compile("balance\\s+(?:is\\s+)?Ksh\\s*([\\d,]+\\.\\d{2})", Pattern.CASE_INSENSITIVE),
            Pattern.compile("([\\d,]+\\.\\d{2})\\s*ksh", Pattern.CASE_INSENSITIVE),
            Pattern.compile("([\\d,]+\\.\\d{2})")
        )

        for (pattern in patterns) {
            val matcher = pattern.matcher(ussdResponse)
            if (matcher.find()) {
                // Thousands separators are dropped, so "1,234.50" becomes "1234.50".
                val balanceStr = matcher.group(1)?.replace(",", "") ?: continue
                return try {
                    val balanceAmount = balanceStr.toDouble()
                    // Rounding absorbs floating-point error: 1234.50 becomes 123450, and 0.29
                    // becomes 29 rather than 28.
                    Math.round(balanceAmount * 100)
                } catch (e: NumberFormatException) {
                    null
                }
            }
        }
        return null
    }
}
