package app.sms.parser

/**
 * Data class representing a parsed M-Pesa message.
 * 
 * @property receipt Unique M-Pesa transaction ID (e.g., "SH12345678")
 * @property amountCents Transaction amount in cents (100 = Ksh 1.00)
 * @property msisdn Customer phone number, normalized to 254XXXXXXXXX where possible (e.g., "254712345678")
 * @property customerName Sender's name if provided, null otherwise
 * @property rawMessage Original SMS text
 * @property mpesaTimestamp M-Pesa transaction timestamp in milliseconds (epoch), null if not parsed
 * @property isMsisdnMasked True if the MSISDN was masked in the M-Pesa message (***, XXX, ### etc.)
 */
data class ParsedMessage(
    val receipt: String,
    val amountCents: Int,
    val msisdn: String,
    val customerName: String?,
    val rawMessage: String,
    val mpesaTimestamp: Long? = null,
    val isMsisdnMasked: Boolean = false
)
