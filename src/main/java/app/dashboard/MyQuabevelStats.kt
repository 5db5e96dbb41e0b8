package app.dashboard

/**
 * Holds lifetime statistics for the current user
 */
data class MyQuabevelStats(
    val totalSalesCents: Long = 0L,
    val successRate: Float = 0f,
    val memberSince: Long = System.currentTimeMillis()
)
