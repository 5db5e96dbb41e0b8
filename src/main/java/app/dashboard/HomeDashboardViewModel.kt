package app.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.entity.TransactionWithOffer
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeDashboardViewModel @Inject constructor(
    application: Application,
    private val subscriptionRepository: SubscriptionRepository,
    private val ussdManager: TransactionRepository,
    private val parsedDao: ParsedMessageDao
) : AndroidViewModel(application) {

    /**
     * Only this class writes the state; observers get the read-only view.
     */
    private val _uiState = MutableStateFlow(HomeDashboardState())
    val uiState = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The queries run one after another in this coroutine, each waiting for its first
        // emission.
        viewModelScope.launch {
            // Captured once so all four queries share the same instant.
            val now = System.currentTimeMillis()
            val dao = parsedDao
            // Each query is paired with a function giving the number of rows it produced
            countedQuery({ it.successCount + it.pendingCount + it.failedCount }) {
                ussdManager.transactionsSince(now).first()
            }
            countedQuery({ it.size }) {
                ussdManager.recentTransactions(now, 5).first()
            }
            // A summary is a single value, so it always counts as one row.
            countedQuery({ 1 }) {
                subscriptionRepository.summary().first()
            }
            countedQuery({ 1 }) {
                // 86_400_000 ms is 24 hours, so this sums the day ending at now.
                dao.sumSuccessBetween(now - 86_400_000L, now)
            }
        }
    }

    fun loadRange(from: Long, to: Long) {
        viewModelScope.launch {
            val dao = parsedDao
            countedQuery({ it.successCount + it.pendingCount + it.failedCount }) {
                ussdManager.transactionsSince(from).first()
            }
            countedQuery({ it.size }) {
                ussdManager.recentTransactions(from, 5).first()
            }
            countedQuery({ 1 }) {
                subscriptionRepository.summary().first()
            }
            countedQuery({ 1 }) {
                dao.sumSuccessBetween(from, to)
            }
        }
    }

    private class SearchUpdater(
        private val viewModel: HomeDashboardViewModel
    ) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            // Blank queries leave the current state untouched
            if (!value.isBlank()) {
                viewModel._uiState.update { it.copy(searchQuery = value) }
            }
        }
    }

    private class ReceivedAtComparator : Comparator<TransactionWithOffer> {
        /**
         * Arguments are swapped so the newest receivedAt sorts first; compareValues ranks null
         * below any value, so null timestamps end up last.
         */
        override fun compare(o1: TransactionWithOffer, o2: TransactionWithOffer): Int = compareValues(o2.receivedAt, o1.receivedAt)
    }
}
