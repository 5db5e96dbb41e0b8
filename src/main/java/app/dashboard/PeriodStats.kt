/*
 * Summary metrics for one period; nullable change fields keep a missing comparison distinct from
 * zero.
 */
package app.dashboard

data class PeriodStats(
    val successRate: Float,
    val successRateChange: Float?,
    val avgTimeSeconds: Double,
    val avgTimeChange: Double?,
    val totalVolumeCents: Long,
    val volumeChangePercent: Float?
)
