/*
 * Picks a parser for an SMS by the transaction type detected in its text. It returns null when no
 * type is found or the type is filtered out. It falls back to MpesaMessageParser when a type has
 * no dedicated parser or that parser returns null.
 */
package com.quabevel.bingwanext.sms

import app.sms.parser.BongaPointsParser
import app.sms.parser.MessageParser
import app.sms.parser.MpesaMessageParser
import app.sms.parser.MpesaTillParser
import app.sms.parser.MpesaReceivedParser
import app.sms.parser.ParsedMessage
import app.sms.parser.PaybillParser

object SmsParserRouter {
    private val PARSERS: Map<TransactionType, MessageParser> = mapOf(
        TransactionType.MPESA_RECEIVED to MpesaReceivedParser(),
        TransactionType.MPESA_TILL     to MpesaTillParser(),
        TransactionType.MPESA_PAYBILL  to PaybillParser(),
        TransactionType.BONGA_POINTS   to BongaPointsParser()
    )

    fun parse(
        message: String,
        filterTypes: List<TransactionType>? = null
    ): ParsedMessage? {
        val type = TransactionType.findByMessage(message) ?: return null

        // A null filter accepts every detected type; an empty list rejects them all.
        if (filterTypes != null && type !in filterTypes) {
            return null
        }

        val parser = PARSERS[type]
        if (parser == null) {
            // No dedicated parser for this type: use the generic one
            return MpesaMessageParser.parseMessage(message)
        }

        val result = parser.parse(message)
        if (result == null) {
            return MpesaMessageParser.parseMessage(message)
        }

        return result
    }
}
