package com.quabevel.bingwanext.worker

import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.server.TransactionMirror

/**
 * Applies a mirror status to the local parsed message row with the given receipt.
 * The status is stored as-is.
 */
object ParsedMessageUpdater {

    sealed interface ReceiptResult {
        /** A row for the receipt was found and its status changed. [from] is the prior status. */
        data class Applied(val localId: Long, val from: String?) : ReceiptResult
        /** The status is blank or listed in [TransactionMirror.validStatuses]; no local write happened. */
        object Ignored : ReceiptResult
        /** No local row carries this receipt, or the row already has the status. */
        object NotFound : ReceiptResult
    }

    /** Single lookup by receipt; update only when the status differs, then set a non-blank offer name. */
    suspend fun updateReceiptStatus(
        dao: ParsedMessageDao,
        receipt: String,
        mirrorStatus: String,
        offerName: String,
    ): ReceiptResult {
        if (mirrorStatus.isBlank() || mirrorStatus in TransactionMirror.validStatuses) {
            return ReceiptResult.Ignored
        }

        val entity = dao.getByReceipt(receipt)
        if (entity == null || entity.status == mirrorStatus) return ReceiptResult.NotFound

        dao.updateStatus(entity.id, mirrorStatus)
        if (!offerName.isBlank()) dao.updateOfferName(entity.id, offerName)
        return ReceiptResult.Applied(entity.id, entity.status)
    }
}
