/*
 * Records transaction log rows in the local database without blocking the caller. Each call
 * launches a coroutine on a shared IO scope, and that coroutine inserts one entry. logInfo fixes
 * the level to INFO and forwards to writeLog, which stores the source text as the entry's details.
 */
package app.diagnostics

import android.content.Context
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.TransactionLogEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AppLogger2 {

    /**
     * This scope is never cancelled, so pending inserts outlive their callers, and inserts from
     * separate calls may finish in any order.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    fun logInfo(
        context: Context,
        transactionId: Long,
        tag: String,
        message: String,
        source: String? = null
    ) {
        writeLog(context, transactionId, "INFO", tag, message, source)
    }

    fun writeLog(
        context: Context,
        transactionId: Long,
        level: String,
        tag: String,
        message: String,
        source: String?,
    ) {
        scope.launch {
            try {
                val db = DatabaseProvider.get(context)
                // The timestamp is read inside the coroutine, so it marks when the insert runs,
                // not when writeLog was called.
                db.transactionLogDao().insert(
                    TransactionLogEntity(
                        transactionId = transactionId,
                        timestamp = System.currentTimeMillis(),
                        level = level,
                        tag = tag,
                        message = message,
                        details = source
                    )
                )
            } catch (_: Exception) {
                // Failures to persist a log entry are ignored
            }
        }
    }
}
