/*
 * Boots the app process: onCreate first sets up crash reporting and reads device and auth state,
 * then schedules WorkManager jobs and launches a series of one-off tasks on the IO dispatcher. The
 * synchronous steps, which are Crashlytics setup, the device check, the guard and logger installs,
 * and job scheduling, run in call order on the main thread. Each coroutine step runs in its own
 * scope, so those steps may finish in any order relative to each other and to onCreate returning.
 * Every step catches its own exceptions, so one failing step does not stop the rest of startup.
 */
package com.quabevel.bingwanext

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import app.autoreply.AutoReplyTemplateRepository
import app.autoreply.ShopSettingsStore
import app.cleanup.CleanupManager
import cloud.AuthModeStore
import app.cloud.AuthStamper
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.cloud.CloudSyncWorker
import com.quabevel.bingwanext.cloud.OnlineOrderPollerWorker
import com.quabevel.bingwanext.cloud.ShopConnectionModeWorker
import com.quabevel.bingwanext.data.customer.CustomerPhoneMergeWorker
import com.quabevel.bingwanext.data.customer.CustomerSummaryBootstrapWorker
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.server.HttpServerService
import com.quabevel.bingwanext.ussd.AccessibilityController
import com.quabevel.bingwanext.worker.ScheduledTransactionWorker
import com.quabevel.bingwanext.worker.WorkerService
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import app.diagnostics.AnomalyReporter
import app.diagnostics.AppLogger
import app.diagnostics.LogcatReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import app.security.DeviceIntegrity
import app.settings.AppSettings
import startup.StartupGuard
import subscription.TrustedClock
import subscription.UpdateChecker

class App : Application() {
    
    companion object {
        /**
         * Set to the running Application at the start of onCreate.
         */
        private var instance: App? = null
        
        /**
         * Adds the context text as a Crashlytics log line before recording the exception, so the
         * line is attached to that report; a null context records only the exception.
         */
        fun logException(exception: Exception, contextInfo: String?) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            contextInfo?.let {
                crashlytics.log("Context: $it")
            }
            crashlytics.recordException(exception)
        }
    }
    
    /**
     * Makes sure the auto-reply templates exist, using a background IO coroutine so startup is not
     * blocked by storage work.
     */
    private fun startBackgroundSetup() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val autoReplyRepository = AutoReplyTemplateRepository(this@App)
                autoReplyRepository.ensureTemplatesExist()
            } catch (e: Exception) {
                e.message
            }
        }
    }
    
    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // Runs first so the FirebaseApp exists before checkDeviceSecurity and logException call
        // FirebaseCrashlytics.getInstance().
        initCrashlytics()
        initAuthMode()
        // Runs synchronously, so the security keys are set before any later step can report a
        // crash.
        checkDeviceSecurity()
        StartupGuard.install(this)
        AppLogger.init(this)

        UpdateChecker.registerLifecycle(this)

        initRetryState()

        // Mirror the retry flag into the simple settings prefs
        syncRetryEnabled()

        // Launched right after syncRetryEnabled in a separate coroutine, so the two are not
        // ordered against each other.
        migrateWorkerRetryDefault()

        TrustedClock.loadSyncState(this)
        AnomalyReporter.init(this)

        AccessibilityController.initialize(this)

        val cleanupManager = CleanupManager(this)
        cleanupManager.trimLogsAsync()
        cleanupManager.schedulePeriodicCleanup()
        // The scheduling calls below enqueue work synchronously; the workers themselves run later
        // under WorkManager.
        scheduleCloudSync()
        scheduleCustomerPhoneMerge()
        scheduleCustomerSummaryBootstrap()
        scheduleOnlineOrderPoller()
        scheduleShopConnectionWorker()

        initSimSlots()
        subscribeToAllUsersTopic()
        scheduleScheduledTransactionBackup()

        // These four steps each start a coroutine and return at once.
        startBackgroundSetup()
        startServerServices()
        syncOfferIds()
        loadSettings()
    }

    private fun initCrashlytics() {
        try {
            FirebaseApp.initializeApp(this)
            val crashlytics = FirebaseCrashlytics.getInstance()

            crashlytics.setCrashlyticsCollectionEnabled(true)
            crashlytics.setCustomKey("app_version", "4.0.25")
            // Tests the FLAG_DEBUGGABLE bit in the application flags: a nonzero AND result means a
            // debuggable build and yields "debug", otherwise "release".
            crashlytics.setCustomKey("build_type", if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) "debug" else "release")
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Applies the stored verbose-logging setting and starts the continuous
     * logcat logger when it is enabled.
     */
    private fun initRetryState() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val appSettings = AppSettings(this@App)
                val verbose = appSettings.verboseLogsEnabled.first()
                AppLogger.setVerboseEnabled(verbose)
                if (verbose) {
                    LogcatReader.ContinuousLogger.start(this@App)
                }
            } catch (e: Exception) { /* non-fatal */ }
        }
    }
    /**
     * Loads the stored "auth_mode" value from the app config table into AuthModeStore on an IO
     * coroutine.
     */
    private fun initAuthMode() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val cloudDb = DatabaseProvider.get(this@App)
                val storedMode = cloudDb.appConfigDao().getValue("auth_mode")
                AuthModeStore.setAuthMode(storedMode)
            } catch (e: Exception) {
                e.message
            }
            // Sits outside the try, so the role is stamped even when reading the stored mode
            // throws.
            AuthStamper.stampRole(this@App)
        }
    }
    private fun loadSettings() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val database = DatabaseProvider.get(this@App)
                // Receives a lambda instead of a list, so the offer table is queried only if the
                // migration asks for the IDs.
                val migratedCount = AppSettings.migrateRecoveryStrategies(this@App) {
                    database.offerDao().getAll().map { it.id }
                }
            } catch (e: Exception) {
            }
        }
    }
    /**
     * Runs once per install, as tracked by the "worker_retry_default_migrated" flag in the
     * "app_settings" prefs.
     */
    private fun migrateWorkerRetryDefault() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
                if (prefs.getBoolean("worker_retry_default_migrated", false)) return@launch
                val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
                val appSettings = AppSettings(this@App)
                // Example: app_mode "WORKER" with retry off turns retry on, while "STANDALONE" or
                // a missing mode leaves retry unchanged; both paths then set the flag.
                if (appMode == "WORKER") {
                    val currentVal = appSettings.retryEnabled.first()
                    if (!currentVal) appSettings.setRetryEnabled(true)
                }
                // Reached only after the mode check succeeds, so an exception earlier leaves the
                // flag unset and the migration runs again on the next launch.
                prefs.edit().putBoolean("worker_retry_default_migrated", true).apply()
            } catch (e: Exception) { /* non-fatal */ }
        }
    }
    private fun checkDeviceSecurity() {
        try {
            val securityResult = DeviceIntegrity.checkDeviceIntegrity(this)
            if (!securityResult.isSecure) {
                // Joins the issue names with a bare comma, so two issues become "NAME1,NAME2" with
                // no spaces.
                val issuesList = securityResult.issues.joinToString(",") { it.name }
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("security_issues", issuesList)
                    setCustomKey("device_compromised", true)
                    log("Security check failed: $issuesList")
                }
            } else {
                FirebaseCrashlytics.getInstance().setCustomKey("device_compromised", false)
            }
        } catch (e: Exception) { }
    }
    /**
     * Starts a foreground service only in SERVER or WORKER mode; STANDALONE, including the default
     * when no mode is stored, returns without starting one.
     */
    private fun startServerServices() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val prefs = getSharedPreferences("app_settings", MODE_PRIVATE)
                val appMode = prefs.getString("app_mode", "STANDALONE") ?: "STANDALONE"
                if (appMode != "SERVER" && appMode != "WORKER") return@launch
                // Fetches the remote shop settings before either service is started.
                ShopSettingsStore.fetchRemoteSettings(this@App)
                // The master's server (LAN and cloud) or the worker's service, as the mode asks.
                val service = if (appMode == "SERVER") Intent(this@App, HttpServerService::class.java).setAction(HttpServerService.ACTION_START)
                    else Intent(this@App, WorkerService::class.java)
                // On Android O and later, a service started this way must call startForeground
                // soon after it starts, or the system stops the app.
                ContextCompat.startForegroundService(this@App, service)
            } catch (e: Exception) { }
        }
    }
    private fun syncOfferIds() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                // Builds the set of offer IDs currently in the database;
                // AppSettings.removeInactiveOffers then receives it.
                val offerIds = DatabaseProvider.get(this@App).offerDao().getAll().map { it.id }.toSet()
                AppSettings.removeInactiveOffers(this@App, offerIds)
            } catch (e: Exception) { }
        }
    }
    private fun scheduleCloudSync() {
        try {
            val cloudSyncConstraints = androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build()
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val cloudSyncRequest = androidx.work.PeriodicWorkRequestBuilder<CloudSyncWorker>(
                15, java.util.concurrent.TimeUnit.MINUTES
            )
                .setConstraints(cloudSyncConstraints)
                .build()
            // UPDATE changes the spec of an already enqueued "cloud_sync_worker" without
            // cancelling it, so new constraints or intervals take effect on the next launch.
            androidx.work.WorkManager.getInstance(this@App).enqueueUniquePeriodicWork(
                "cloud_sync_worker",
                androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                cloudSyncRequest
            )
        } catch (e: Exception) { }
    }
    private fun scheduleCustomerPhoneMerge() {
        try {
            CustomerPhoneMergeWorker.schedule(this@App)
        } catch (e: Exception) { }
    }

    private fun scheduleCustomerSummaryBootstrap() {
        try {
            CustomerSummaryBootstrapWorker.schedule(this@App)
        } catch (e: Exception) { }
    }
    private fun scheduleOnlineOrderPoller() {
        try {
            OnlineOrderPollerWorker.schedule(this@App)
        } catch (e: Exception) { }
    }

    /**
     * Counts SIM slots before registering them, as two separate steps on one IO coroutine.
     */
    private fun initSimSlots() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val subscriptionNotifier = SubscriptionNotifier(this@App)
                subscriptionNotifier.countSimSlots()
                subscriptionNotifier.registerSimSlots()
            } catch (e: Exception) {
                e.message
            }
        }
    }

    private fun subscribeToAllUsersTopic() {
        try {
            // The subscription completes asynchronously through the returned Task; the success
            // listener does nothing.
            FirebaseMessaging.getInstance().subscribeToTopic("all_users")
                .addOnSuccessListener { }
        } catch (e: Exception) { }
    }

    private fun scheduleShopConnectionWorker() {
        try {
            ShopConnectionModeWorker.enqueueWork(this@App)
        } catch (e: Exception) { }
    }

    /**
     * Schedules the periodic scheduled-transaction backup worker every 15 minutes.
     */
    private fun scheduleScheduledTransactionBackup() {
        // Unlike cloud sync, this request has no network constraint, so it can run offline.
        try {
            val request = androidx.work.PeriodicWorkRequestBuilder<ScheduledTransactionWorker>(
                15, java.util.concurrent.TimeUnit.MINUTES
            )
                .addTag("scheduled_tx_backup")
                .build()
            // KEEP leaves an existing "scheduled_transaction_backup" job untouched, so changes to
            // this request do not reach devices where the job is already enqueued.
            androidx.work.WorkManager.getInstance(this@App)
                .enqueueUniquePeriodicWork(
                    "scheduled_transaction_backup",
                    androidx.work.ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
        } catch (e: Exception) { }
    }

    private fun syncRetryEnabled() {
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            try {
                val appSettings = AppSettings(this@App)
                // Reads the current value once with first() and copies it to
                // "quabevel_settings_simple", so later changes reach that file only on the next
                // launch.
                val flowEnabled = appSettings.retryEnabled.first()
                getSharedPreferences("quabevel_settings_simple", MODE_PRIVATE)
                    .edit().putBoolean("retry_enabled", flowEnabled).apply()
            } catch (e: Exception) { /* non-fatal */ }
        }
    }
}
