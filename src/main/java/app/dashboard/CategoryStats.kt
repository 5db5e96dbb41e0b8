package app.dashboard

// Data class for category statistics
data class CategoryStats(
    val data: CategoryBreakdown = CategoryBreakdown(0, 0, 0),
    val minutes: CategoryBreakdown = CategoryBreakdown(0, 0, 0),
    val sms: CategoryBreakdown = CategoryBreakdown(0, 0, 0)
)
