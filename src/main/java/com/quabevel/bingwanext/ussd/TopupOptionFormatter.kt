package com.quabevel.bingwanext.ussd

// Formatter for top-up options in the top-up suggestion message
val TopupOptionFormatter: (Pair<Long, String>) -> CharSequence = { (amountCents, name) ->
    val amount = String.format("%.0f", amountCents / 100.0)
    "Ksh $amount for $name"
}
