package app.dashboard

import android.app.Application
import androidx.lifecycle.ViewModel
import app.diagnostics.TimedCall
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.LedgerChangeMarker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

class HomeDashboardViewModel : ViewModel() {
    private val UPDATE_INTERVAL_MILLIS = 15_000L // 15 seconds
    /**
     * Polls the ledger every UPDATE_INTERVAL_MILLIS and rebuilds the UI state only when the change
     * marker differs from the last one seen, so an idle ledger costs one marker query per tick.
     */
    private suspend fun CoroutineScope.homeLoad(app: Application) {
        val parsed = DatabaseProvider.get(app).parsedMessageDao()
        var lastMarker: LedgerChangeMarker? = null
        while (isActive) {
            try {
                val marker = parsed.ledgerChangeMarker()
                if (marker != lastMarker) {
                    // Recorded before loading: a failed load is not retried until the ledger changes again
                    lastMarker = marker
                    val todayStart = startOfDay(timeZone, System.currentTimeMillis())
                    // One fixed day back: 86,400,000 ms before today's start.
                    val yesterdayStart = todayStart - 24 * 60 * 60 * 1000L

                    // rows = { 1 } because the result is a single aggregate, not a list.
                    val todayCounts = TimedCall.measureSuspend("home.todayCounts", rows = { 1 }) {
                        parsed.transactionsSinceCounts(todayStart)
                    }
                    val recentTransactions = TimedCall.measureSuspend("home.recent", rows = { it.size }) {
                        parsed.recentFive(todayStart)
                    }
                    val weeklyCommissionCents = TimedCall.measureSuspend("home.weeklyCommission", rows = { 1 }) {
                        summaryRepo.summary(TimeRange.WEEKLY).first().totalCommissionCents
                    }

                    val yesterdaySalesCents = TimedCall.measureSuspend("home.yesterdaySales", rows = { 1 }) {
                        parsed.successSumBetween(yesterdayStart, todayStart)
                    }

                    // A missing commission balance is shown as 0.0.
                    val commissionBalance = networkInfo.commissionBalance().first() ?: 0.0

                    val latestBalance = balanceSource.latestBalance().first()

                    // Order is success, pending, failed.
                    val offerCounts = Triple(
                        todayCounts.successCount,
                        todayCounts.pendingCount,
                        todayCounts.failedCount
                    )

                    uiStateMutable.value = buildState(
                        recentTransactions = recentTransactions,
                        weeklyCommissionCents = weeklyCommissionCents,
                        yesterdaySalesCents = yesterdaySalesCents,
                        subscriptionBalance = commissionBalance,
                        tillBalance = latestBalance,
                        offerCounts = offerCounts
                    )
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Failed to update UI state: ${e.message}")
            }
            // The delay sits outside the try, so a failed tick still waits before the next poll.
            delay(UPDATE_INTERVAL_MILLIS)
        }
    }
}
