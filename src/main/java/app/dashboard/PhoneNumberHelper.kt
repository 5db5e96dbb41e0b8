/*
 * Sorts free-text search input into a phone, receipt or name search and builds LIKE patterns for
 * each. classify trims the text and tests isValidPhone first, then the receipt pattern plus a
 * digit, and otherwise falls back to a name search. Phone input goes through phoneVariants, which
 * expands it into prefix patterns for its local "0" form and its "254" form. Receipt and name text
 * go through escapeLike, so that typed %, _ and backslash match literally wherever the LIKE uses
 * backslash as its escape character.
 */
package app.dashboard

object PhoneNumberHelper {

    /**
     * A letter followed by 3 to 11 letters or digits, so 4 to 12 characters in total. classify
     * also requires at least one digit.
     */
    private val RECEIPT_PATTERN = Regex("^[A-Za-z][A-Za-z0-9]{3,11}$")

    /**
     * The backslash is escaped first. Otherwise the backslashes added for % and _ would be doubled
     * again.
     */
    fun escapeLike(text: String): String =
        text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    fun isValidPhone(raw: String): Boolean {
        val value = raw.trim()
        if (value.isEmpty()) {
            return false
        }

        // Only one leading plus is stripped, so "+" on its own leaves nothing and is rejected.
        val candidate = if (value.startsWith("+")) value.drop(1) else value
        if (candidate.isEmpty()) {
            return false
        }

        // Letters, dots or a second plus make the input a non-phone.
        if (!candidate.all { it.isDigit() || it == ' ' || it == '-' }) {
            return false
        }

        val digitsOnly = candidate.filter { it.isDigit() }
        if (digitsOnly.length < 2) {
            return false
        }

        // The input is accepted when its digits begin with 254, 07, 01, 7 or 1. For example,
        // "0712-345" passes as "0712345", while "0812" fails.
        return digitsOnly.startsWith("254") ||
            digitsOnly.startsWith("07") ||
            digitsOnly.startsWith("01") ||
            digitsOnly.startsWith("7") ||
            digitsOnly.startsWith("1") ||
            value.startsWith("+254") ||
            value.startsWith("+07") ||
            value.startsWith("+01")
    }

    fun classify(raw: String): TransactionSearch {
        val value = raw.trim()
        if (value.isEmpty()) {
            return TransactionSearch(InputKind.NONE)
        }
        // The phone check runs first, but a digits-only string could never match the receipt
        // pattern anyway, since that pattern needs a leading letter.
        if (isValidPhone(value)) {
            return TransactionSearch(InputKind.PHONE, phonePrefixes = phoneVariants(value))
        }
        // The trailing % makes this a prefix match: "QAB12" becomes "QAB12%". "ABCD" fits the
        // regex but has no digit, so it becomes a name search.
        if (RECEIPT_PATTERN.matches(value) && value.any { it.isDigit() }) {
            return TransactionSearch(InputKind.RECEIPT, receiptPrefix = escapeLike(value) + "%")
        }
        return TransactionSearch(
            InputKind.NAME,
            namePattern = escapeLike(value)
        )
    }

    fun phoneVariants(raw: String): List<String> {
        val digitsOnly = raw.filter { it.isDigit() }
        if (digitsOnly.isEmpty()) {
            return emptyList()
        }

        // A linked set keeps insertion order and drops duplicate variants.
        val variants = linkedSetOf<String>()
        when {
            // "254712345678" yields "254712345678%" and "0712345678%". A bare "254" yields only
            // "254%".
            digitsOnly.startsWith("254") -> {
                variants.add(digitsOnly)
                if (digitsOnly.length > 3) {
                    variants.add("0" + digitsOnly.drop(3))
                }
            }
            // "0712" yields "0712%" and "254712%". A bare "0" yields only "0%".
            digitsOnly.startsWith("0") -> {
                variants.add(digitsOnly)
                if (digitsOnly.length > 1) {
                    variants.add("254" + digitsOnly.drop(1))
                }
            }
            // "712" yields "0712%" and "254712%".
            digitsOnly.startsWith("7") || digitsOnly.startsWith("1") -> {
                variants.add("0$digitsOnly")
                variants.add("254$digitsOnly")
            }
            else -> variants.add(digitsOnly)
        }

        return variants.map { "$it%" }
    }
}
