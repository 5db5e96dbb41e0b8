package app.dashboard

/** Counts shown above the offers list. */
data class OfferStats(
    val total: Int = 0,
    val active: Int = 0,
    val inactive: Int = 0,
    val dataCount: Int = 0,
    val minutesCount: Int = 0,
    val smsCount: Int = 0
)
