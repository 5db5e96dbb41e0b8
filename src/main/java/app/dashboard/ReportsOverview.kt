/*
 * Holds aggregate report figures, with money in cents and time in milliseconds; every field
 * defaults to zero.
 */
package app.dashboard

data class ReportsOverview(
    val totalVolumeCents: Long = 0,
    val successRate: Float = 0f,
    val avgProcessingTimeMillis: Long = 0,
    val airtimeTodayCents: Long = 0,
    val totalCommissionCents: Long = 0,
    val totalTransactions: Int = 0,
    val successCount: Int = 0,
    val failedCount: Int = 0,
    val pendingCount: Int = 0
)
