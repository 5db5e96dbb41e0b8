/*
 * Publishes a single HomeDashboardState flow for a home screen and keeps it filled by one of two
 * loaders. load() starts a loop that polls the ledger and rebuilds today's figures. loadRange()
 * instead builds the state once for a fixed span. Both loaders share homeJob, so starting one
 * cancels the other. customRange records which loader is active, so that refreshBalance can
 * restart the same one after saving a new balance. buildState gathers every figure anew on each
 * call and only carries over the balance-refresh flags from the current state.
 */
package app.dashboard

import android.app.Application
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.autoreply.BalanceRepository
import app.autoreply.UserProfileRepository
import app.diagnostics.TimedCall
import app.settings.AppSettings
import com.google.firebase.auth.FirebaseAuth
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.LedgerChangeMarker
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import subscription.SubscriptionManager2

class HomeDashboardViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "HomeDashboardViewModel"
    private val UPDATE_INTERVAL_MILLIS = 15_000L // 15 seconds
    /**
     * A fixed 86,400,000 ms day, used only by buildState to step back whole weeks from its end
     * time.
     */
    private val DAY_MILLIS = 24 * 60 * 60 * 1000L
    private val parsedDao = DatabaseProvider.get(application).parsedMessageDao()
    private val balanceSource = AppSettings(application)
    private val balanceRepository = BalanceRepository(application)
    /**
     * The one running loader; each of load and loadRange cancels it before launching a
     * replacement.
     */
    private var homeJob: Job? = null
    /**
     * Null while the live loop for today runs; set by loadRange so that a balance refresh rebuilds
     * the chosen span rather than today.
     */
    private var customRange: Pair<Long, Long>? = null

    private val _uiState = MutableStateFlow(HomeDashboardState())
    val uiState = _uiState.asStateFlow()

    init {
        load()
    }

    /** Today's figures, kept up to date while the screen lives. */
    fun load() {
        customRange = null
        // Cancelling first stops a previous loop or range build from overwriting the state after
        // the switch.
        homeJob?.cancel()
        homeJob = viewModelScope.launch { homeLoad(getApplication()) }
    }

    /**
     * Asks the network for the airtime balance by silent USSD, as a worker does on its master's
     * command. A reply with no balance keeps the last figure and shows why.
     */
    fun refreshBalance() {
        // A second tap while a refresh is in flight is ignored rather than queued.
        if (_uiState.value.isRefreshingBalance) return
        _uiState.update { it.copy(isRefreshingBalance = true, balanceRefreshError = null) }
        viewModelScope.launch {
            // A null error means success; any exception becomes its message, or fixed text when it
            // has none.
            val error = try { balanceRepository.refreshBalance(); null } catch (e: Exception) { e.message ?: "Balance refresh failed" }
            _uiState.update { it.copy(isRefreshingBalance = false, balanceRefreshError = error) }
            // A rebuild that read the balance before this refresh saved it would otherwise put the old figure back.
            customRange?.let { loadRange(it.first, it.second) } ?: load()
        }
    }

    /**
     * Builds the state once for the span from..to, with no polling afterwards; the span stays in
     * effect until load() is called.
     */
    fun loadRange(from: Long, to: Long) {
        customRange = from to to
        homeJob?.cancel()
        homeJob = viewModelScope.launch { _uiState.value = buildState(getApplication(), from, to) }
    }

    /**
     * Polls the ledger every UPDATE_INTERVAL_MILLIS and rebuilds the UI state only when the change
     * marker differs from the last one seen or the day has turned, so an idle ledger costs one marker query per tick.
     */
    private suspend fun CoroutineScope.homeLoad(app: Application) {
        var lastMarker: LedgerChangeMarker? = null
        // Zero never equals a real day start, so the first tick always builds, even if the marker
        // query returns null.
        var lastDayStart = 0L
        while (isActive) {
            try {
                val marker = parsedDao.ledgerChangeMarker()
                val now = System.currentTimeMillis()
                val dayStart = startOfDay(now)
                // If the marker is unchanged but local midnight has passed, dayStart moves to the
                // new day and the figures reset within one 15 s tick.
                if (marker != lastMarker || dayStart != lastDayStart) {
                    // Recorded before loading: a failed load is not retried until the ledger changes again
                    lastMarker = marker
                    lastDayStart = dayStart
                    _uiState.value = buildState(app, dayStart, now)
                }
            } catch (e: Exception) {
                // The loop survives the failure and tries again on the next tick, but only if the
                // marker or the day has changed by then.
                android.util.Log.e(TAG, "Failed to update UI state: ${e.message}")
            }
            delay(UPDATE_INTERVAL_MILLIS)
        }
    }

    /**
     * Local midnight in the device's default time zone; for example, 14:37:05.250 maps to
     * 00:00:00.000 of the same day.
     */
    private fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
        timeInMillis = millis
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /** The state for the day that starts at [from], up to [to]; commission over the 7 days up to [to], against the 7 before. */
    private suspend fun buildState(app: Application, from: Long, to: Long): HomeDashboardState {
        // Counts start at from and are not cut off at to, unlike today's sales below.
        val todayCounts = TimedCall.measureSuspend("home.todayCounts", rows = { 1 }) {
            parsedDao.transactionsSinceCounts(from)
        }
        val recentTransactions = TimedCall.measureSuspend("home.recent", rows = { it.size }) {
            parsedDao.recentFive(from)
        }
        val fortnight = TimedCall.measureSuspend("home.weeklyCommission", rows = { it.size }) {
            // One query covers both weeks and is split in memory rather than queried twice.
            parsedDao.getTransactionsWithOffersSince(to - 14 * DAY_MILLIS)
        }
        // Only SUCCESS rows count toward commission, whatever other statuses the rows carry.
        fun commission(rows: List<TransactionWithOffer>) = rows.filter { it.status == "SUCCESS" }.sumOf { it.commissionCents }
        // With to = T, rows at or after T − 7 days go to this week and the rest, back to T − 14
        // days, go to the week before.
        val (thisWeek, weekBefore) = fortnight.partition { it.receivedAt >= to - 7 * DAY_MILLIS }
        val weeklyCommissionCents = commission(thisWeek)
        val previousCommissionCents = commission(weekBefore)
        val todaySalesCents = TimedCall.measureSuspend("home.todaySales", rows = { 1 }) {
            // The upper bound is widened by one millisecond past to.
            parsedDao.successSumBetween(from, to + 1)
        }
        // Reads the stored balance once; if the key has no value, "0.00" is shown.
        val latestBalance = balanceSource.getFlowByKey("airtime_balance").first() ?: "0.00"
        val subscription = SubscriptionManager2.findActiveEntitlement(app)
        val status = SubscriptionManager2.resolveStatus(app)
        val user = FirebaseAuth.getInstance().currentUser
        val appMode = app.getSharedPreferences("app_settings", Application.MODE_PRIVATE).getString("app_mode", "STANDALONE") ?: "STANDALONE"
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val online = app.getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
        // The percentage uses integer division and truncates: 1500 against 1000 gives 50, and 999
        // against 1000 gives 0. It is 0 when the prior week earned nothing. The greeting follows
        // the current clock hour, not from or to. The refresh flags are copied from the live state
        // so that a rebuild does not clear a running refresh.
        return HomeDashboardState(
            greeting = if (hour < 12) "Good morning" else if (hour < 17) "Good afternoon" else "Good evening",
            userName = user?.let { UserProfileRepository(app).fetchProfile(it.uid)?.firstName ?: it.displayName } ?: "Agent",
            weeklyCommissionCents = weeklyCommissionCents,
            commissionChangePercent = if (previousCommissionCents > 0) ((weeklyCommissionCents - previousCommissionCents) * 100 / previousCommissionCents).toInt() else 0,
            airtimeUsedCents = todaySalesCents,
            airtimeBalance = latestBalance,
            todaySuccessCount = todayCounts.successCount,
            todayPendingCount = todayCounts.pendingCount,
            todayFailedCount = todayCounts.failedCount,
            recentTransactions = recentTransactions,
            planName = subscription?.planType ?: "No Plan",
            planDetails = SubscriptionManager2.describeStatus(status, subscription),
            subscriptionStatus = status,
            modeName = when (appMode) { "SERVER" -> "Server Mode"; "WORKER" -> "Worker Mode"; else -> "Solo Mode" },
            modeStatus = if (online) "Online" else "Offline",
            isModeOnline = online,
            isRefreshingBalance = _uiState.value.isRefreshingBalance,
            balanceRefreshError = _uiState.value.balanceRefreshError,
            isDataLoaded = true
        )
    }
}
