/*
 * Lets the screen for scheduled transactions act on rows in the database and keep the matching
 * exact alarms in step with them. Active and history lists come from DAO flows shared while
 * observed. Each action runs in viewModelScope: it changes the database first, then sets or
 * cancels the alarm. Any failure is posted as text on message, which the screen clears through
 * clearMessage. scheduleAlarm and cancelAlarm build identical PendingIntents so that a cancel
 * finds the alarm a schedule created.
 */
package app.dashboard

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.worker.ScheduledTransactionAlarmReceiver
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ScheduledTransactionViewModel(application: Application) : AndroidViewModel(application) {
    private val database = DatabaseProvider.get(application)
    private val scheduledTransactionDao = database.scheduledTransactionDao()

    private val _busy = MutableLiveData(false)
    val busy: LiveData<Boolean> = _busy

    private val _message = MutableLiveData<String?>()
    val message: LiveData<String?> = _message

    /**
     * Queried only while collected, and kept alive 5000 ms after the last collector leaves so a
     * configuration change does not restart it; it starts as an empty list until the first
     * database emission.
     */
    val activeTransactions = scheduledTransactionDao.getActive().stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        emptyList(),
    )

    /**
     * Shared the same way; the 50 passed to getHistory caps the number of rows.
     */
    val historyTransactions = scheduledTransactionDao.getHistory(50).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        emptyList(),
    )

    fun cancelTransaction(id: Long) {
        viewModelScope.launch {
            try {
                // Read before cancelling so the linked id is still known; if the row is missing
                // this is null, and the cancel still runs but the linked step is skipped.
                val transaction = scheduledTransactionDao.getById(id)
                scheduledTransactionDao.cancel(id, System.currentTimeMillis())
                cancelAlarm(id)

                // A linked parsed message that is still RESCHEDULED is marked as CANCELLED
                transaction?.linkedTransactionId?.takeIf { it > 0L }?.let { linkedId ->
                    val parsedMessageDao = database.parsedMessageDao()
                    // Link ids of zero or below count as no link. Only the RESCHEDULED state is
                    // changed, so a message in any other state keeps it, and the retry count is
                    // carried over unchanged.
                    val parsedMsg = parsedMessageDao.getById(linkedId)
                    if (parsedMsg != null && parsedMsg.status == "RESCHEDULED") {
                        parsedMessageDao.updateUssdStatus(
                            id = parsedMsg.id,
                            status = "CANCELLED",
                            completedAt = System.currentTimeMillis(),
                            errorType = "CANCELLED_BY_USER",
                            errorMessage = "Scheduled transaction cancelled by user",
                            retryCount = parsedMsg.retryCount,
                            null,
                            null
                        )
                    }
                }
            } catch (e: Exception) {
                // Steps that finished before the exception stay done; nothing is rolled back.
                _message.postValue("Failed to cancel: ${e.message}")
            }
        }
    }

    fun pauseTransaction(id: Long) {
        viewModelScope.launch {
            try {
                // The database change comes first, so if it throws the alarm is left in place.
                scheduledTransactionDao.pause(id)
                cancelAlarm(id)
            } catch (e: Exception) {
                _message.postValue("Failed to pause: ${e.message}")
            }
        }
    }

    fun resumeTransaction(id: Long) {
        viewModelScope.launch {
            try {
                // A missing row ends here without posting a message.
                val transaction = scheduledTransactionDao.getById(id) ?: return@launch
                // A future time is kept. Example: scheduledAt 1,000 with now 5,000 gives 5,000 +
                // 60,000 = 65,000.
                val nextSchedule = if (transaction.scheduledAt > System.currentTimeMillis()) {
                    transaction.scheduledAt
                } else {
                    System.currentTimeMillis() + 60_000 // 1 minute from now if expired
                }
                // Equal means the stored time was kept, so only the state changes; otherwise the
                // new time is written too.
                if (nextSchedule == transaction.scheduledAt) {
                    scheduledTransactionDao.resume(id)
                } else {
                    scheduledTransactionDao.reschedule(id, nextSchedule)
                }
                scheduleAlarm(id, nextSchedule)
            } catch (e: Exception) {
                _message.postValue("Failed to resume: ${e.message}")
            }
        }
    }

    fun deleteTransaction(id: Long) {
        viewModelScope.launch {
            try {
                scheduledTransactionDao.deleteById(id)
            } catch (e: Exception) {
                _message.postValue("Failed to delete: ${e.message}")
            }
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            try {
                scheduledTransactionDao.deleteAllHistory()
            } catch (e: Exception) {
                _message.postValue("Failed to clear history: ${e.message}")
            }
        }
    }

    fun clearMessage() {
        // postValue lets this be called from any thread; observers receive null.
        _message.postValue(null)
    }

    private fun scheduleAlarm(transactionId: Long, triggerAtMillis: Long) {
        val context = getApplication<Application>()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ScheduledTransactionAlarmReceiver::class.java).apply {
            action = "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION"
            putExtra("transaction_id", transactionId)
        }
        // Android matches PendingIntents by request code, action and component, not extras, so
        // cancelAlarm must build this same intent and code. Ids with the same low 32 bits produce
        // the same code.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            transactionId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // RTC_WAKEUP reads triggerAtMillis as wall-clock time, matching System.currentTimeMillis,
        // and wakes the device; this variant still fires in Doze.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )
    }

    private fun cancelAlarm(transactionId: Long) {
        val context = getApplication<Application>()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ScheduledTransactionAlarmReceiver::class.java).apply {
            action = "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION"
            putExtra("transaction_id", transactionId)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            transactionId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // If no matching alarm was set, this does nothing.
        alarmManager.cancel(pendingIntent)
    }
}
