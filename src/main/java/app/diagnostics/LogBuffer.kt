/*
 * Collects log rows in a lock-free queue and writes them to the repository in batches on a
 * background IO scope. A loop started at construction flushes every two seconds. enqueue also
 * starts an extra flush once 100 rows are waiting, so a burst is not held until the next tick.
 * Each flush drains at most 200 rows, and any rows beyond that wait for a later flush.
 */
package app.diagnostics

import android.util.Log
import app.autoreply.LogRepository
import com.quabevel.bingwanext.data.local.entity.LogEntryEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

class LogBuffer(private val repository: LogRepository) {
    /**
     * The SupervisorJob keeps a failing flush coroutine from cancelling the periodic loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ConcurrentLinkedQueue<LogEntryEntity>()

    private val flushIntervalMillis = 2_000L
    private val batchSize = 100

    init {
        // Periodic flusher
        scope.launch {
            while (true) {
                delay(flushIntervalMillis)
                flushPending()
            }
        }
    }

    private suspend fun flushPending() {
        if (pending.isEmpty()) return
        val batch = mutableListOf<LogEntryEntity>()
        // Drain up to batchSize*2 entries per flush
        var polled = 0
        while (polled < batchSize * 2) {
            val e = pending.poll() ?: break
            batch.add(e)
            polled++
        }
        // Another flush can drain the queue between the isEmpty check and the polls, leaving
        // nothing to insert.
        if (batch.isEmpty()) return
        try {
            repository.insertLogs(batch)
        } catch (_: Exception) {
            // Best-effort: the batch is dropped on failure
        }
    }

    fun enqueue(level: String, tag: String, message: String, throwable: Throwable?, category: String, source: String, verboseEnabled: Boolean) {
        // Filter based on toggle for verbose levels
        val lv = level.uppercase(Locale.ROOT)
        // The level is matched case-insensitively here, but it is stored exactly as given.
        if (!verboseEnabled && (lv == "DEBUG" || lv == "VERBOSE")) return

        val stack = throwable?.let { Log.getStackTraceString(it) }
        val entity = LogEntryEntity(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = message,
            stackTrace = stack,
            category = category,
            source = source
        )
        pending.add(entity)
        if (pending.size >= batchSize) {
            scope.launch { flushPending() }
        }
    }
}
