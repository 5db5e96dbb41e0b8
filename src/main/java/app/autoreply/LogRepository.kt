package app.autoreply

import com.quabevel.bingwanext.data.local.dao.LogEntryDao
import com.quabevel.bingwanext.data.local.entity.LogEntryEntity
import kotlinx.coroutines.flow.Flow

/**
 * Structured app log rows (log_entries): written in batches by LogBuffer, read by the log viewer.
 */
class LogRepository(private val logEntryDao: LogEntryDao) {

    fun observeLogs(): Flow<List<LogEntryEntity>> = logEntryDao.observeLogs()

    // The newest rows, up to the DAO's default limit, for the CSV export.
    suspend fun getLatestLogs(): List<LogEntryEntity> = logEntryDao.getAllLogs()

    suspend fun insertLogs(entries: List<LogEntryEntity>) = logEntryDao.insertAll(entries)

    suspend fun clearAll() = logEntryDao.clearAll()
}
