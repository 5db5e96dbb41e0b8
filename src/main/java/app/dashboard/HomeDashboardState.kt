/*
 * Immutable snapshot of what the home dashboard shows. The defaults describe the screen before
 * loading, with isDataLoaded false. Money amounts are Long cents, while airtimeBalance is already
 * a display string.
 */
package app.dashboard

import subscription.SubscriptionStatus

data class HomeDashboardState(
    val greeting: String = "Hello",
    val userName: String = "Agent",
    val weeklyCommissionCents: Long = 0,
    val commissionChangePercent: Int = 0,
    val airtimeUsedCents: Long = 0,
    val airtimeBalance: String = "0.00",
    val todaySuccessCount: Int = 0,
    val todayPendingCount: Int = 0,
    val todayFailedCount: Int = 0,
    val recentTransactions: List<*> = emptyList<Any>(),
    val isRefreshingBalance: Boolean = false,
    val balanceRefreshError: String? = null,
    val planName: String = "No Plan",
    val planDetails: String = "Subscribe to start",
    val subscriptionStatus: SubscriptionStatus = SubscriptionStatus.NONE,
    val modeName: String = "Solo Mode",
    val modeStatus: String = "Offline",
    val isModeOnline: Boolean = false,
    val isDataLoaded: Boolean = false
)
