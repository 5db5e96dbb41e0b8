/*
 * Holds a plan type, optional start and end times, and task counts.
 */
package app.cloud

data class ServerSubInfo(
    val planType: String,
    val startDate: Long?,
    val endDate: Long?,
    val remainingTasks: Int,
    val totalTasks: Int,
)
