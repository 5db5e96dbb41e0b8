/*
 * Keeps a live list of the transactions stored with status "RETRYING", loading it on creation and
 * then reloading it every second. Cancel and retry actions each write a new status through the DAO
 * and then reload the list; a retry also hands the re-read record to AccessibilityController.
 * Failed user actions are reported as text through message. All work runs in viewModelScope, so it
 * stops when the ViewModel is cleared.
 */
package app.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.ussd.AccessibilityController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RetryViewModel(application: Application) : AndroidViewModel(application) {
    private val database = DatabaseProvider.get(application)
    private val dao = database.parsedMessageDao()

    private val transactionsData = MutableLiveData<List<ParsedMessageEntity>>()
    val transactions: LiveData<List<ParsedMessageEntity>> = transactionsData

    private val loading = MutableLiveData(false)
    private val isLoading: LiveData<Boolean> = loading
    private val messageData = MutableLiveData<String?>()
    val message: LiveData<String?> = messageData

    init {
        loadRetryQueue()
        startRetryLoop()
    }

    // Refreshes the retry queue once a second.
    private fun startRetryLoop() {
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled, which delay observes. Unlike
            // loadRetryQueue, it never touches loading.
            while (true) {
                delay(1000)
                try {
                    val retryQueue = dao.getTransactionsByStatus("RETRYING")
                    transactionsData.value = retryQueue
                } catch (e: Exception) {
                    // Ignored; the next tick tries again
                }
            }
        }
    }

    fun cancelAll() {
        viewModelScope.launch {
            try {
                // Walks the list as it stands now. Each cancelTransaction launches its own
                // coroutine and reports its own failure, so this catch sees only errors from the
                // iteration itself.
                transactions.value?.forEach {
                    cancelTransaction(it.id)
                }
            } catch (e: Exception) {
                messageData.value = "Failed to cancel all: ${e.message}"
            }
        }
    }

    fun cancelTransaction(id: Long) {
        viewModelScope.launch {
            try {
                // Marks the row FAILED with the current time and a user-cancel reason. A FAILED
                // row no longer matches the "RETRYING" query, so the reload drops it.
                dao.updateUssdStatus(id, "FAILED", System.currentTimeMillis(), "CANCELLED_BY_USER", "Cancelled by user", 0, null, null)
                loadRetryQueue()
            } catch (e: Exception) {
                messageData.value = "Failed to cancel: ${e.message}"
            }
        }
    }

    fun describeRetry(transaction: ParsedMessageEntity): String {
        // A missing retry time counts as due now.
        val retryTime = transaction.nextRetryAt ?: return "Retrying now..."
        val delta = retryTime - System.currentTimeMillis()
        // Division truncates: a delta of 45500 ms shows "Retrying in 45s", and 150000 ms shows
        // "Retrying in 2m".
        return when {
            delta <= 0L -> "Retrying now..."
            delta < 60000L -> "Retrying in ${delta / 1000}s"
            else -> "Retrying in ${delta / 60000}m"
        }
    }

    fun loadRetryQueue() {
        viewModelScope.launch {
            try {
                loading.value = true
                transactionsData.value = dao.getTransactionsByStatus("RETRYING")
            } catch (e: Exception) {
                messageData.value = "Failed to load retry queue: ${e.message}"
            } finally {
                // Runs even when the query throws, so loading is never left true.
                loading.value = false
            }
        }
    }

    fun retryAll() {
        viewModelScope.launch {
            try {
                transactions.value?.forEach {
                    retryTransaction(it.id)
                }
            } catch (e: Exception) {
                messageData.value = "Failed to retry all: ${e.message}"
            }
        }
    }

    fun retryTransaction(id: Long) {
        viewModelScope.launch {
            try {
                // Resets the row to PENDING and clears its other fields, which takes it out of the
                // retry list.
                dao.updateUssdStatus(id, "PENDING", null, null, null, 0, null, null)
                loadRetryQueue()
                // Re-reads the row so the controller gets its updated state; nothing is sent if
                // the row is gone.
                val tx = dao.getById(id)
                if (tx != null) {
                    AccessibilityController.onParsedMessage(getApplication(), tx)
                }
            } catch (e: Exception) {
                messageData.value = "Failed to retry: ${e.message}"
            }
        }
    }
}
