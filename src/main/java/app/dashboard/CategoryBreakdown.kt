/*
 * Immutable count, cent volume and average processing time for one category; the time defaults to
 * zero.
 */
package app.dashboard

data class CategoryBreakdown(
    val count: Int,
    val volumeCents: Long,
    val avgProcessingTimeMillis: Long = 0
)
