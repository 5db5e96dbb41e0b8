/*
 * Backs a dashboard screen that sells offers to a phone number, either right away or at a chosen
 * future time. On creation it loads the active offers from the local database. startTransaction
 * records a PENDING row and then, depending on the stored app mode, hands the sale to a job queue,
 * runs USSD locally, or runs locally and also reports to a master server. scheduleTransaction
 * stores a SCHEDULED row and arms an exact alarm keyed by that row's id. All work runs in
 * viewModelScope, and results reach the UI only through LiveData: paused marks work in progress,
 * messages carries status text, and started or scheduled turn true on success.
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

import app.settings.AppSettings

import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.OfferDao
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.dao.ScheduledTransactionDao
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import com.quabevel.bingwanext.data.local.entity.ScheduledTransactionEntity
import com.quabevel.bingwanext.server.JobQueueManager
import com.quabevel.bingwanext.ussd.UssdExecutor
import com.quabevel.bingwanext.worker.ScheduledTransactionAlarmReceiver

import app.network.ApiClient

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Extends AndroidViewModel so the Application is at hand for the database, preferences, system
 * services and the alarm receiver intent.
 */
class TransactionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One database instance from DatabaseProvider supplies all three DAOs, and the same instance
     * is passed to JobQueueManager.
     */
    private val database: AppDatabase = DatabaseProvider.get(application)
    private val offerDao: OfferDao = database.offerDao()
    private val parsedMessageDao: ParsedMessageDao = database.parsedMessageDao()
    private val scheduledTransactionDao: ScheduledTransactionDao = database.scheduledTransactionDao()
    private val serverClient = JobQueueManager(database, application)
    private val smsSender = ApiClient(application)

    /**
     * Each state is a private MutableLiveData written only inside this class, exposed as a
     * read-only LiveData for observers.
     */
    private val _offers = MutableLiveData<List<OfferEntity>>()
    val offers: LiveData<List<OfferEntity>> get() = _offers

    /**
     * _paused works as a busy flag: each entry point sets it true before its work and back to
     * false on every return path, including the catch blocks.
     */
    private val _paused = MutableLiveData<Boolean>(false)
    val paused: LiveData<Boolean> get() = _paused

    private val _messages = MutableLiveData<String>()
    val messages: LiveData<String> get() = _messages

    private val _started = MutableLiveData<Boolean>(false)
    val started: LiveData<Boolean> get() = _started

    private val _scheduled = MutableLiveData<Boolean>(false)
    val scheduled: LiveData<Boolean> get() = _scheduled

    /**
     * Offers are fetched once per ViewModel, since loadOffers is private and called only here.
     */
    init {
        loadOffers()
    }

    /**
     * viewModelScope runs on the main dispatcher, which allows assigning LiveData.value directly.
     * Inactive offers are dropped in memory after getAll returns its rows. On failure _offers
     * keeps its prior value, which starts as null, and the error goes to messages.
     */
    private fun loadOffers() {
        viewModelScope.launch {
            _paused.value = true
            try {
                val list = offerDao.getAll().filter { it.isActive }
                _offers.value = list
                _paused.value = false
            } catch (e: Exception) {
                _messages.value = "Error loading offers: ${e.message}"
                _paused.value = false
            }
        }
    }

    /**
     * Arms a one-shot broadcast to ScheduledTransactionAlarmReceiver at the wall-clock time
     * triggerAt, carrying the scheduled row id under the transaction_id extra.
     */
    private fun setAlarm(transactionId: Long, triggerAt: Long) {
        val context = getApplication<Application>()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        
        val intent = Intent(context, ScheduledTransactionAlarmReceiver::class.java).apply {
            action = "com.quabevel.bingwanext.EXECUTE_SCHEDULED_TRANSACTION"
            putExtra("transaction_id", transactionId)
        }

        // Using the row id as the request code keeps one PendingIntent per id. With
        // FLAG_UPDATE_CURRENT, a second call for the same id replaces the extras instead of adding
        // another intent. FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            transactionId.toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the exact time and wakes the device,
        // even in Doze idle.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent
        )
        val formattedTime = Date(triggerAt).toString()
    }

    /**
     * Start a transaction immediately
     */
    fun startTransaction(phone: String, offer: OfferEntity, dealerId: String?) {
        viewModelScope.launch {
            try {
                _paused.value = true

                // Check flow state
                val flowPaused = app.settings.AppSettings(getApplication()).processingPaused.first()
                if (flowPaused) {
                    _messages.value = "Cannot start transaction: Processing is paused"
                    _paused.value = false
                    return@launch
                }

                // Only surrounding whitespace is removed; the number is not otherwise checked or
                // reformatted.
                val normalizedPhone = phone.trim()
                if (normalizedPhone.isEmpty()) {
                    _messages.value = "Please enter a phone number"
                    _paused.value = false
                    return@launch
                }

                // The random UUID is the receipt in every mode and also the job id in SERVER mode,
                // which links the local row to its queued job.
                val transactionId = java.util.UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                val prefs = getApplication<Application>().getSharedPreferences(
                    "app_settings",
                    android.content.Context.MODE_PRIVATE
                )
                // The mode is read from SharedPreferences on each call, so a mode change applies
                // to the next transaction. A missing key gives STANDALONE, and an unknown value
                // falls to the else branch.
                val currentMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"

                when (currentMode) {
                    "SERVER" -> {
                        // Create ParsedMessageEntity (PENDING)
                        val dbTransaction = ParsedMessageEntity(
                            receipt = transactionId,
                            msisdn = normalizedPhone,
                            status = "PENDING",
                            offerName = offer.name,
                            offerId = offer.id,
                            amountCents = offer.priceCents,
                            raw = "Quick Sell: ${offer.name}",
                            receivedAt = now
                        )
                        // The PENDING row is written before enqueueing. If enqueueJob throws, the
                        // row stays and the catch reports the error.
                        parsedMessageDao.insert(dbTransaction)

                        val finalDealerId = dealerId
                        val ussdCode =
                            AppSettings.resolveUssdTemplate(getApplication(), offer.id, offer.ussdTemplate)
                        // amountKes is whole units from integer division of cents: priceCents 5050
                        // gives 50, and the 50 cents are dropped. A null dealerId passes a null
                        // targetWorkerId, and the message below tells the two cases apart.
                        serverClient.enqueueJob(
                            ussdCode = ussdCode,
                            rawMessage = "Quick Sell: ${offer.name}",
                            priority = 5,
                            jobId = transactionId,
                            receipt = transactionId,
                            msisdn = normalizedPhone,
                            targetWorkerId = finalDealerId,
                            amountKes = (offer.priceCents / 100).toInt(),
                            offerId = offer.id,
                            offerName = offer.name
                        )
                        _messages.value = if (finalDealerId != null)
                            "Transaction queued for worker"
                        else
                            "Transaction queued (Server Mode)"
                        _started.value = true
                        _paused.value = false
                    }

                    "WORKER" -> {
                        // Create ParsedMessageEntity (PENDING)
                        val dbTransaction = ParsedMessageEntity(
                            receipt = transactionId,
                            msisdn = normalizedPhone,
                            status = "PENDING",
                            offerName = offer.name,
                            offerId = offer.id,
                            amountCents = offer.priceCents,
                            raw = "Quick Sell: ${offer.name}",
                            receivedAt = now
                        )
                        // insert returns the generated row id, and the copy carries it so
                        // UssdExecutor works with the stored row's id rather than the entity's
                        // default.
                        val localId = parsedMessageDao.insert(dbTransaction)
                        // 1. Execute locally
                        UssdExecutor(getApplication()).execute(dbTransaction.copy(id = localId))

                        // 2. Submit the job to the master server, if one is known
                        val prefs = getApplication<Application>().getSharedPreferences(
                            "worker_prefs",
                            android.content.Context.MODE_PRIVATE
                        )
                        // An empty or missing last_server_ip skips the report, so the sale still
                        // runs locally when no master is known.
                        val masterIp = prefs.getString("last_server_ip", "") ?: ""
                        if (masterIp.isNotEmpty()) {
                            val masterUrl = "http://$masterIp:8080"
                            val ussdCode = AppSettings.resolveUssdTemplate(
                                getApplication(),
                                offer.id,
                                offer.ussdTemplate
                            )
                            // workerCompleted = true is sent because this device ran the USSD step
                            // itself above. The result callback does nothing with its arguments.
                            smsSender.createJob(
                                baseUrl = masterUrl,
                                ussdCode = ussdCode,
                                msisdn = normalizedPhone,
                                receipt = transactionId,
                                amountCents = offer.priceCents,
                                offerId = offer.id,
                                workerCompleted = true
                            ) { _, _ -> }
                        }

                        _messages.value = "Transaction started (Worker Mode - Local)"
                        _started.value = true
                        _paused.value = false
                    }

                    "STANDALONE" -> {
                        // Local execution
                        val dbTransaction = ParsedMessageEntity(
                            receipt = transactionId,
                            msisdn = normalizedPhone,
                            status = "PENDING",
                            offerName = offer.name,
                            offerId = offer.id,
                            amountCents = offer.priceCents,
                            raw = "Quick Sell: ${offer.name}",
                            receivedAt = now
                        )
                        // This is the same local path as WORKER, without the server report.
                        val localId = parsedMessageDao.insert(dbTransaction)
                        UssdExecutor(getApplication()).execute(dbTransaction.copy(id = localId))
                        _messages.value = "Transaction started (Solo Mode)"
                        _started.value = true
                        _paused.value = false

                    }

                    else -> {
                        // Default to Solo execution
                        val dbTransaction = ParsedMessageEntity(
                            receipt = transactionId,
                            msisdn = normalizedPhone,
                            status = "PENDING",
                            offerName = offer.name,
                            offerId = offer.id,
                            amountCents = offer.priceCents,
                            raw = "Quick Sell: ${offer.name}",
                            receivedAt = now
                        )
                        // An unrecognised mode string behaves like STANDALONE, and only the
                        // message differs. That makes an unexpected stored mode visible to the
                        // user.
                        val localId = parsedMessageDao.insert(dbTransaction)
                        UssdExecutor(getApplication()).execute(dbTransaction.copy(id = localId))
                        _messages.value = "Transaction started (Solo Mode - Default)"
                        _started.value = true
                        _paused.value = false
                    }
                }


            } catch (e: Exception) {
                // Any failure in reading settings, inserting, enqueueing or executing lands here,
                // and started keeps its previous value.
                _messages.value = "Error: ${e.message}"
                _paused.value = false
            }
        }
    }

    /**
     * Schedule a transaction for later
     */
    fun scheduleTransaction(
        phone: String,
        offer: OfferEntity,
        scheduledTime: Long,
        repeatEnabled: Boolean,
        repeatType: String?,
        repeatInterval: Int?,
        repeatCount: Int?,
        repeatEndTime: Long?
    ) {
        viewModelScope.launch {
            try {
                _paused.value = true

                val normalizedPhone = phone.trim()
                if (normalizedPhone.isEmpty()) {
                    _messages.value = "Please enter a phone number"
                    _paused.value = false
                    return@launch
                }

                // A time equal to now counts as past. The check uses the clock at call time, so a
                // time even a few seconds ahead passes.
                if (scheduledTime <= System.currentTimeMillis()) {
                    _messages.value = "Please select a future time"
                    _paused.value = false
                    return@launch
                }

                // Names are mapped across fields: repeatType goes into the entity's
                // repeatInterval, and the numeric repeatInterval goes into repeatDays. The repeat
                // values are stored even when repeatEnabled is false.
                val scheduledTransaction = ScheduledTransactionEntity(
                    phone = normalizedPhone,
                    offerId = offer.id,
                    offerName = offer.name,
                    offerPrice = offer.priceCents,
                    scheduledAt = scheduledTime,
                    createdAt = System.currentTimeMillis(),
                    status = "SCHEDULED",
                    isRecurring = repeatEnabled,
                    repeatInterval = repeatType,
                    repeatDays = repeatInterval,
                    repeatEndDate = repeatEndTime,
                    repeatCount = repeatCount
                )

                // The generated row id links the alarm to this row, and the receiver gets it as
                // transaction_id. If setAlarm throws, the row is already saved and the catch
                // reports the failure.
                val id = scheduledTransactionDao.insert(scheduledTransaction)
                setAlarm(id, scheduledTime)

                // The pattern gives an abbreviated month, day and year, then 12-hour time with AM
                // or PM, in the device locale.
                val sdf = SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
                val timeStr = sdf.format(Date(scheduledTime))

                // A type is only shown when repeating is enabled. CUSTOM reads the interval as
                // days, and a missing interval as 1 day, as the schedule itself does.
                val recurrenceMsg = if (repeatEnabled && repeatType != null) {
                    when (repeatType) {
                        "DAILY" -> " (repeats daily)"
                        "WEEKLY" -> " (repeats weekly)"
                        "MONTHLY" -> " (repeats monthly)"
                        "CUSTOM" -> " (repeats every ${repeatInterval ?: 1} days)"
                        else -> ""
                    }
                } else {
                    ""
                }

                // For example, CUSTOM with repeatInterval 3 appends " (repeats every 3 days)". An
                // unknown type, or repeatEnabled false, appends nothing.
                _messages.value = "Scheduled for $timeStr$recurrenceMsg"

                _scheduled.value = true
                _paused.value = false

            } catch (e: Exception) {
                _messages.value = "Failed to schedule: ${e.message}"
                _paused.value = false
            }
        }
    }
}
