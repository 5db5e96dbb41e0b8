/*
 * Formats a cents amount, rounded to whole units, together with a name as "Ksh <amount> for
 * <name>".
 */
package com.quabevel.bingwanext.ussd

val OfferLabelFormatterSecond: (Pair<Long, String>) -> CharSequence = { (amountCents, name) ->
    val td = String.format("%.0f", amountCents / 100.0)
    "Ksh $td for $name"
}
