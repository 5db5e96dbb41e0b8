package com.quabevel.bingwanext.data.local.dao

/**
 * A single order row shown in the ledger view.
 *
 * @param id Local id of the underlying order row.
 * @param msisdn Customer number, or null if the order does not carry one.
 * @param customerName Display name, or null when none is known.
 * @param status Order status as stored on the row.
 * @param amountCents Order amount in cents, or null when no price is known.
 * @param receivedAt Time of the order in epoch milliseconds.
 */
data class LedgerCustomerRow(
    val id: Long,
    val msisdn: String?,
    val customerName: String?,
    val status: String,
    val amountCents: Long?,
    val receivedAt: Long
)
