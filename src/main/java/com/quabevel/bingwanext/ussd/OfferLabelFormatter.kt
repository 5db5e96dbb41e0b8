/*
 * Labels a cents amount with a name; for example, (10000, "Daily") gives "Ksh 100 for Daily".
 */
package com.quabevel.bingwanext.ussd

val OfferLabelFormatter: (Pair<Long, String>) -> CharSequence = { (amountCents, name) ->
    val td = String.format("%.0f", amountCents / 100.0)
    "Ksh $td for $name"
}
