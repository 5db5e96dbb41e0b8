package app.dashboard

import java.io.Serializable

/**
 * One log row as the log viewer shows it; Serializable because the detail dialog receives it in
 * its arguments Bundle.
 */
data class LogEntry(
    val id: Long,
    val timestamp: String,
    val level: String,
    val tag: String,
    val message: String,
    val stackTrace: String?,
    val category: String,
    val source: String
) : Serializable
