package subscription

import android.util.Log
import com.quabevel.bingwanext.data.local.AppDatabase

/** Stops work for an M-Pesa receipt that has been reversed. */
object ReversalGuard {
    suspend fun isBlocked(database: AppDatabase, receipt: String?, callerTag: String): Boolean {
        if (receipt.isNullOrBlank()) return false
        val reversed = database.reversedReceiptDao().isReversed(receipt)
        if (reversed) Log.w("ReversalGuard", "$callerTag: receipt $receipt was reversed — blocked")
        return reversed
    }
}
