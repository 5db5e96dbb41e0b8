/*
 * Holds one parsed reversal SMS; only amount, customer and organization may be null.
 */
package app.sms.parser

data class ReversalNotice(
    val receipt: String,
    val amountCents: Long?,
    val customerName: String?,
    val orgName: String?,
    val raw: String
)
