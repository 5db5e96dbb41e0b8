package com.quabevel.bingwanext.ussd

/**
 * One menu of a USSD flow: the words that identify it, then either an option to send ([action])
 * or text to type ([textInput]), and how long to wait for it (the ussd_flow_steps table's
 * expectKeywords, send, input and timeout).
 */
data class UssdStep(
    val keywords: List<String>,
    val action: String? = null,
    val textInput: String? = null,
    val timeoutSec: Int = 15
)
