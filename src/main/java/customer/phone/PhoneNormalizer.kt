/*
 * Maps phone input to a canonical 254-prefixed digit string and its 0-prefixed local form.
 * normalize feeds toLocalForm and variants. buildSearchPrefixes uses looser rules so that partial
 * query digits still give prefixes to match while typing.
 */
package customer.phone

object PhoneNormalizer {

    data class SearchPrefixes(
        val raw: String,
        val intlPrefix: String,
        val localPrefix: String,
        val isPhone: Boolean
    )

    // Canonical form plus its local "0..." form, when one exists.
    fun variants(s: String?): List<String> {
        val c = normalize(s) ?: return emptyList()
        val l = toLocalForm(c)
        /**
         * filterNotNull drops the local form when the canonical value is not 12 digits, leaving a
         * one-element list.
         */
        return listOf(c, l).filterNotNull()
    }

    // Keeps only digits and rewrites local forms to the 254-prefixed canonical form.
    fun normalize(input: String?): String? {
        if (input.isNullOrBlank()) return null

        val digits = buildString {
            for (ch in input) if (ch.isDigit()) append(ch)
        }
        if (digits.isBlank()) return null

        // Input that matches no rule passes through as bare digits: "12345" stays "12345" and has
        // no local form.
        return when {
            digits.startsWith("254") && digits.length >= 12 -> digits.take(12)
            // For example, "0712-345-678" gives digits 0712345678, loses the leading 0 and keeps 9
            // digits, giving 254712345678. Longer input is truncated, not rejected.
            digits.startsWith("0") && digits.length >= 10 -> "254" + digits.substring(1).take(9)
            // Nine digits starting with 7 or 1 are taken as a number missing its leading 0.
            digits.length == 9 && (digits.startsWith("7") || digits.startsWith("1")) -> "254$digits"
            else -> digits
        }
    }

    fun toLocalForm(canonical: String): String? {
        if (canonical.startsWith("254") && canonical.length == 12) {
            return "0" + canonical.substring(3)
        }
        return null
    }

    // Queries containing letters are treated as plain text, not as phone numbers.
    fun buildSearchPrefixes(query: String): SearchPrefixes {
        val raw = query.trim()
        if (raw.isEmpty()) return SearchPrefixes("", "", "", false)

        if (raw.any { it.isLetter() }) {
            return SearchPrefixes(raw, "", "", false)
        }

        val digits = buildString {
            for (c in raw) if (c.isDigit()) append(c)
        }
        if (digits.isEmpty()) return SearchPrefixes(raw, "", "", false)

        // Unlike normalize, this has no length checks or truncation. "2547" gives 2547 and 07, and
        // a bare "254" gives a local prefix of "0".
        val (intl, local) = when {
            digits.startsWith("254") -> {
                val rest = digits.removePrefix("254")
                "254$rest" to (if (rest.isNotEmpty()) "0$rest" else "0")
            }
            digits.startsWith("0") -> {
                "254${digits.drop(1)}" to digits
            }
            digits.startsWith("7") || digits.startsWith("1") -> {
                "254$digits" to "0$digits"
            }
            else -> {
                digits to digits
            }
        }
        return SearchPrefixes(raw, intl, local, true)
    }
}
