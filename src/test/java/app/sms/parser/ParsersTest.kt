/*
 * Feeds sample M-Pesa, paybill, till, Bonga and reversal texts through the parsers and checks the
 * fields they extract. The parse helper first asserts that TransactionType.findByMessage
 * classifies the text as expected, then hands it to the matching parser. A wrong classification
 * therefore fails before any field is checked. Amounts are compared in cents and phone numbers in
 * their 254-prefixed form.
 */
package app.sms.parser

import com.quabevel.bingwanext.sms.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each M-Pesa message kind goes to its parser by [TransactionType.findByMessage] and gives its payment. */
class ParsersTest {

    /**
     * The type check runs before dispatch; a type with no parser mapped here fails through error.
     */
    private fun parse(sms: String, expectedType: TransactionType): ParsedMessage? {
        val type = TransactionType.findByMessage(sms)
        assertEquals(expectedType, type)
        return when (type) {
            TransactionType.MPESA_RECEIVED -> MpesaReceivedParser()
            TransactionType.MPESA_TILL -> MpesaTillParser()
            TransactionType.MPESA_PAYBILL -> PaybillParser()
            TransactionType.BONGA_POINTS -> BongaPointsParser()
            else -> error("no parser for $type")
        }.parse(sms)
    }

    @Test
    fun moneyReceived() {
        val p = parse("TK12ABC3DE Confirmed.You have received Ksh1,250.50 from JOHN DOE 0712345678 on 17/12/25 at 6:21 PM New M-PESA balance is Ksh3,000.00.",
            TransactionType.MPESA_RECEIVED)!!
        assertEquals("TK12ABC3DE", p.receipt)
        // Ksh1,250.50 drops the thousands comma: 1250.50 shillings is 125050 cents.
        assertEquals(125050, p.amountCents)
        // The leading 0 of 0712345678 is replaced by 254.
        assertEquals("254712345678", p.msisdn)
        assertEquals("JOHN DOE", p.customerName)
    }

    @Test
    fun paybillTakesTheAccountNumberAsThePayer() {
        val p = parse("TK12ABC3DF Confirmed. Ksh250.00 received from JANE WANJIKU 254722000111. Account Number 0733444555 New Utility balance is Ksh5,000.00",
            TransactionType.MPESA_PAYBILL)!!
        assertEquals(25000, p.amountCents)
        // The account number 0733444555, not the sender's 254722000111, becomes the msisdn.
        assertEquals("254733444555", p.msisdn)
        assertEquals("JANE WANJIKU", p.customerName)
        // A period right after the account number ends the sentence; it is not part of the number.
        val q = parse("TK12ABC3DJ Confirmed. Ksh250.00 received from JANE WANJIKU 254722000111. Account Number 0733444555. New Utility balance is Ksh5,000.00",
            TransactionType.MPESA_PAYBILL)!!
        assertEquals("254733444555", q.msisdn)
        assertFalse(q.isMsisdnMasked)
    }

    @Test
    fun amountsKeepEveryCent() {
        // Goes through MpesaMessageParser.parseMessage instead of the helper; 0.29 shillings must
        // come out as exactly 29 cents.
        assertEquals(29, MpesaMessageParser.parseMessage("TK12ABC3DK Confirmed.You have received Ksh0.29 from JOHN DOE 0712345678 on 17/12/25 at 6:21 PM New M-PESA balance is Ksh3,000.00.")!!.amountCents)
        // 19.99 has no exact binary floating-point form, so 1999 checks that the cent is not lost
        // in conversion.
        assertEquals(1999, parse("TK12ABC3DL Confirmed.You have received Ksh19.99 from JOHN DOE 0712345678 on 17/12/25 at 6:21 PM New M-PESA balance is Ksh3,000.00.",
            TransactionType.MPESA_RECEIVED)!!.amountCents)
        // The dot in KSH. belongs to the currency mark; 50.5 is read as 50 shillings and 50 cents,
        // giving 5050.
        assertEquals(5050L, ReversalParser.parse("A reversal transaction has been initiated by Organization SHOP A for receipt number TK12ABC3DM. Amount KSH.50.5 will be sent back to JANE WANJIKU. Please await confirmation.")!!.amountCents)
    }

    @Test
    fun tillPaymentWithAMaskedNumber() {
        val p = parse("TK12ABC3DG Confirmed. Ksh50.00 received from 254733***555 PETER OTIENO. Account balance is Ksh900.00.",
            TransactionType.MPESA_TILL)!!
        assertEquals(5000, p.amountCents)
        // A masked number is kept with its asterisks and flagged, not rewritten.
        assertEquals("254733***555", p.msisdn)
        assertEquals("PETER OTIENO", p.customerName)
        assertTrue(p.isMsisdnMasked)
    }

    @Test
    fun bongaPointsCountAsCents() {
        val p = parse("TK12ABC3DH Confirmed. You have transferred 25 Bonga Points to MARY ATIENO 0711222333 on 1/2/26 at 9:05 AM.",
            TransactionType.BONGA_POINTS)!!
        // Each point counts as one shilling: 25 points give 2500 cents.
        assertEquals(2500, p.amountCents)
        assertEquals("254711222333", p.msisdn)
    }

    @Test
    fun malformedMessagesGiveNoPayment() {
        // The text still classifies as money received, but with no figure after Ksh the parser
        // returns null.
        assertNull(parse("TK12ABC3DE Confirmed.You have received Ksh from JOHN DOE", TransactionType.MPESA_RECEIVED))
        assertNull(TransactionType.findByMessage("Hello, are you open today?"))
    }
}
