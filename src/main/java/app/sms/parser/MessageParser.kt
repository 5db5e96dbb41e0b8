package app.sms.parser

/** One kind of M-Pesa message: [parse] gives its payment, or null when the text isn't one. */
interface MessageParser {
    fun parse(message: String): ParsedMessage?
}
