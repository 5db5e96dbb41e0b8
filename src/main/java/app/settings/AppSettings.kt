/*
 * Holds the app's settings in two stores. The AppSettings instance exposes each DataStore
 * preference as a Flow with its default applied, plus a suspend setter per key; several setters
 * also copy the new value into the quabevel_settings_simple SharedPreferences file. The
 * SettingsStore companion reads and writes plain SharedPreferences files synchronously through a
 * Context argument, and most of its data is per offer, stored under keys made of a prefix plus the
 * offer id across several files. getKnownOfferIds gathers those ids, and removeOfferData and
 * removeInactiveOffers delete them. migrateRecoveryStrategies turns global recovery toggles into
 * per-offer strategies once, and resolveStrategy re-checks toggle and targets on every read.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import java.util.Locale

/**
 * Centralized app and DataStore state contract.
 */
class AppSettings(private val context: Context) {

    /**
     * Persisted by setSimSelection as the constant's name, so renaming a constant changes the
     * stored string; simSelection emits "" until a selection has been saved, otherwise one of
     * these names.
     */
    enum class SimSelection { AUTO, SIM1, SIM2 }

    /**
     * Stored through setProcessingMode as the constant's name, for example "SMART"; processingMode
     * emits "" while nothing has been saved, so readers must handle that case as well as the three
     * names.
     */
    enum class ProcessingMode { BASIC, SMART, ADVANCED }

    /**
     * Stored per offer by name under recovery_strategy_offer_<id>; getRecoveryStrategy turns any
     * unknown stored name into NONE, so a renamed constant silently reads back as NONE for offers
     * saved under the old name.
     */
    enum class RecoveryStrategy { NONE, RESCHEDULE, FALLBACK, TOPUP }

    // Outcome of the one-shot recovery strategy migration.
    enum class MigrationResult { ALREADY_DONE, MIGRATED, SKIPPED_EMPTY, FAILED }

    /**
     * Result of matchMenuLabel: Found carries the option number exactly as the digits appear in
     * the menu text, for example "3"; Ambiguous means two or more different numbers carried the
     * same normalized label.
     */
    sealed class MenuMatch {
        data class Found(val option: String) : MenuMatch()
        object Ambiguous : MenuMatch()
        object NotFound : MenuMatch()
    }

    /**
     * Every Flow below maps the same DataStore data stream, which emits whenever any preference in
     * the store changes, so a collector can receive the same value again after an unrelated key is
     * edited; the elvis value is what readers see until the key has been written once.
     */
    val smsIntakeEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SMS_INTAKE_ENABLED] ?: true
    }
    val ussdAutomationEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[USSD_AUTOMATION_ENABLED] ?: false
    }
    val autoReplyEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[AUTO_REPLY_ENABLED] ?: false
    }
    val retryEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[RETRY_ENABLED] ?: false
    }
    val autoReplyPartial: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[AUTO_REPLY_PARTIAL] ?: false
    }
    val workManagerEnabled: Flow<Boolean> = WorkManagerEnabledFlow(context.dataStore.data)
    val workManagerUnmeteredOnly: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[WORKMANAGER_UNMETERED_ONLY] ?: false
    }
    val verboseLogsEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[VERBOSE_LOGS_ENABLED] ?: false
    }
    val smsConfirmationsEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[SMS_CONFIRMATIONS_ENABLED] ?: false
    }
    /**
     * Emits "" rather than a ProcessingMode constant while unset; once setProcessingMode has run
     * it carries the enum name, so a consumer parsing it with valueOf must cover the empty string.
     */
    val processingMode: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[PROCESSING_MODE] ?: ""
    }
    val simSelection: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[SIM_SELECTION] ?: ""
    }
    /**
     * 0 stands for unset in this and the other Int settings below, except the step timeout (10 s
     * while unset) and the USSD speed delay (100 ms, the default UssdUtils reads from the mirror).
     */
    val sessionTimeoutSeconds: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[SESSION_TIMEOUT_SECONDS] ?: 0
    }

    val stepTimeoutSeconds: Flow<Int> = StepTimeoutSecondsFlow(context.dataStore.data)
    val maxRetryCount: Flow<Int> = context.dataStore.data.map { prefs -> prefs[MAX_RETRY_COUNT] ?: 0 }
    val processingPaused: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[PROCESSING_PAUSED] ?: false }
    val darkModeEnabled: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[DARK_MODE_ENABLED] ?: false }
    val ussdSpeedDelayMs: Flow<Int> = context.dataStore.data.map { prefs -> prefs[USSD_SPEED_DELAY_MS] ?: 100 }
    /**
     * The "normal" fallback here matches the one setRetryDelayPreset writes for unknown presets
     * and the else branch of getRetryDelays, so an unset, unknown or normal preset all give the
     * same delays.
     */
    val retryDelayPreset: Flow<String> = context.dataStore.data.map { prefs -> prefs[RETRY_DELAY_PRESET] ?: "normal" }
    val retryTimeout: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_TIMEOUT] ?: false }
    val retryConnection: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_CONNECTION] ?: false }
    val retryServiceUnavailable: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_SERVICE_UNAVAILABLE] ?: false }
    val retryTryAgainLater: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_TRY_AGAIN_LATER] ?: false }
    val retryInsufficientAirtime: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_INSUFFICIENT_AIRTIME] ?: false }
    val retryInvalidNumber: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_INVALID_NUMBER] ?: false }
    val retryAlreadyRecommended: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_ALREADY_RECOMMENDED] ?: false }
    val retryApplicationError: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_APPLICATION_ERROR] ?: false }
    val retryNoFlowDefinition: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_NO_FLOW_DEFINITION] ?: false }
    val retryUnknownResult: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[RETRY_UNKNOWN_RESULT] ?: false }
    val processMpesaReceived: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[PROCESS_MPESA_RECEIVED] ?: false }
    /**
     * Till payments and paybill default to true here, while the other payment kinds default to
     * false, so these two are processed until explicitly turned off.
     */
    val processTillPayment: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[PROCESS_TILL_PAYMENT] ?: true }
    val processPaybill: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[PROCESS_PAYBILL] ?: true }
    val processBuyGoods: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[PROCESS_BUY_GOODS] ?: false }
    val processBonga: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[PROCESS_BONGA] ?: false }
    val sim1ReceivePayments: Flow<Boolean> = Sim1ReceivePaymentsFlow(context.dataStore.data)
    val sim2ReceivePayments: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[SIM2_RECEIVE_PAYMENTS] ?: false }
    val sim1RunUssd: Flow<Boolean> = Sim1RunUssdFlow(context.dataStore.data)
    val sim2RunUssd: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[SIM2_RUN_USSD] ?: false }
    val sim1AutoReply: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[SIM1_AUTO_REPLY] ?: false }
    val sim2AutoReply: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[SIM2_AUTO_REPLY] ?: false }
    val shopSim1Sms: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[SHOP_SIM1_SMS] ?: false }
    val shopSim2Sms: Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[SHOP_SIM2_SMS] ?: false }
    val carrierRetryDelaySeconds: Flow<Int> = context.dataStore.data.map { prefs -> prefs[CARRIER_RETRY_DELAY_SECONDS] ?: 0 }

    val carrierMaxRetries: Flow<Int> = context.dataStore.data.map { prefs ->
        prefs[CARRIER_MAX_RETRIES] ?: 0
    }

    // Step budget of a dynamic USSD flow; UssdFlowResolver keeps it within 5..30.
    fun maxStepsFlow(): Flow<Int> = context.dataStore.data.map { prefs -> prefs[MAX_STEPS] ?: 30 }

    fun cloudDispatchEnabledFlow(): Flow<Boolean> = context.dataStore.data.map { prefs -> prefs[CLOUD_DISPATCH_ENABLED] ?: false }

    /**
     * Builds a string key from the given name on each call; keys compare by name, so
     * getFlowByKey("processing_mode") follows the same stored value as processingMode, but emits
     * null instead of "" while it is unset.
     */
    fun getFlowByKey(key: String): Flow<String?> {
        return context.dataStore.data.map { prefs ->
            prefs[stringPreferencesKey(key)]
        }
    }

    /**
     * Writes a string under any name in the same DataStore as the typed keys above; writing to a
     * name such as "processing_mode" changes what processingMode emits and skips the enum check of
     * setProcessingMode.
     */
    suspend fun setStringForKey(key: String, value: String) {
        context.dataStore.edit { prefs -> prefs[stringPreferencesKey(key)] = value }
    }

    suspend fun setAutoReplyEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[AUTO_REPLY_ENABLED] = enabled }
    }

    suspend fun setAutoReplyPartial(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[AUTO_REPLY_PARTIAL] = enabled }
    }

    suspend fun setCarrierMaxRetries(count: Int) {
        context.dataStore.edit { prefs -> IntRangeOneToFiveSetter(count)(prefs) }
    }

    suspend fun setCarrierRetryDelaySeconds(seconds: Int) {
        context.dataStore.edit { prefs -> IntRangeOneToTenSetter(seconds)(prefs) }
    }

    suspend fun setDarkModeEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[DARK_MODE_ENABLED] = enabled }
    }

    suspend fun setMaxRetryCount(count: Int) {
        context.dataStore.edit { prefs -> IntRangeZeroToFiveSetter(count)(prefs) }
    }

    /**
     * Stores mode.name, for example ProcessingMode.ADVANCED becomes "ADVANCED", which is what
     * processingMode then emits.
     */
    suspend fun setProcessingMode(mode: ProcessingMode) {
        context.dataStore.edit { prefs -> prefs[PROCESSING_MODE] = mode.name }
    }

    suspend fun setProcessingPaused(paused: Boolean) {
        // Stack trace of the caller that changes the paused state.
        Log.getStackTraceString(Throwable())
        context.dataStore.edit { prefs -> prefs[PROCESSING_PAUSED] = paused }
    }

    suspend fun setRetryAlreadyRecommended(enabled: Boolean) {
        // The DataStore edit completes first, then the same key is mirrored into the
        // quabevel_settings_simple file. If the edit throws, the mirror keeps its old value. The
        // other retry setters and setUssdSpeedDelayMs follow the same order.
        context.dataStore.edit { prefs -> prefs[RETRY_ALREADY_RECOMMENDED] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_already_recommended", enabled).apply()
    }

    suspend fun setRetryApplicationError(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_APPLICATION_ERROR] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_application_error", enabled).apply()
    }

    suspend fun setRetryConnection(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_CONNECTION] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_connection", enabled).apply()
    }

    // Unknown presets are stored as "normal".
    suspend fun setRetryDelayPreset(preset: String) {
        // Matching is exact and case-sensitive: "patient" is kept, while "Fast" or "slow" are
        // stored as "normal". The same checked value goes to both DataStore and the mirror, so the
        // two stores never hold different presets from one call.
        val value = if (listOf("fastest", "fast", "normal", "patient").contains(preset)) preset else "normal"
        context.dataStore.edit { prefs -> prefs[RETRY_DELAY_PRESET] = value }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putString("retry_delay_preset", value).apply()
    }

    suspend fun setRetryEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_ENABLED] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_enabled", enabled).apply()
    }

    suspend fun setRetryInsufficientAirtime(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_INSUFFICIENT_AIRTIME] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_insufficient_airtime", enabled).apply()
    }

    suspend fun setRetryInvalidNumber(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_INVALID_NUMBER] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_invalid_number", enabled).apply()
    }

    suspend fun setRetryNoFlowDefinition(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_NO_FLOW_DEFINITION] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_no_flow_definition", enabled).apply()
    }

    suspend fun setRetryServiceUnavailable(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_SERVICE_UNAVAILABLE] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_service_unavailable", enabled).apply()
    }

    suspend fun setRetryTimeout(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_TIMEOUT] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_timeout", enabled).apply()
    }

    suspend fun setRetryTryAgainLater(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_TRY_AGAIN_LATER] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_try_again_later", enabled).apply()
    }

    suspend fun setRetryUnknownResult(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[RETRY_UNKNOWN_RESULT] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("retry_unknown_result", enabled).apply()
    }

    /**
     * Unlike setStepTimeoutSeconds, no range is applied here; any Int, including 0 or a negative
     * number, is stored as given.
     */
    suspend fun setSessionTimeoutSeconds(seconds: Int) {
        context.dataStore.edit { prefs -> prefs[SESSION_TIMEOUT_SECONDS] = seconds }
    }

    suspend fun setShopSim1Sms(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[SHOP_SIM1_SMS] = enabled
        }
    }

    suspend fun setShopSim2Sms(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SHOP_SIM2_SMS] = enabled }
    }

    suspend fun setSim1AutoReply(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SIM1_AUTO_REPLY] = enabled }
    }

    suspend fun setSim1ReceivePayments(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SIM1_RECEIVE_PAYMENTS] = enabled }
    }

    suspend fun setSim1RunUssd(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SIM1_RUN_USSD] = enabled }
    }

    suspend fun setSim2AutoReply(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SIM2_AUTO_REPLY] = enabled }
    }

    suspend fun setSim2ReceivePayments(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SIM2_RECEIVE_PAYMENTS] = enabled }
    }

    suspend fun setSim2RunUssd(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SIM2_RUN_USSD] = enabled }
    }

    suspend fun setSimSelection(selection: SimSelection) {
        context.dataStore.edit { prefs -> prefs[SIM_SELECTION] = selection.name }
    }

    suspend fun setSmsConfirmationsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SMS_CONFIRMATIONS_ENABLED] = enabled }
    }

    suspend fun setSmsIntakeEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[SMS_INTAKE_ENABLED] = enabled }
    }

    suspend fun setStepTimeoutSeconds(seconds: Int) {
        context.dataStore.edit { prefs ->
            // Stored timeout is kept between 1 and 30 seconds
            prefs[STEP_TIMEOUT_SECONDS] = seconds.coerceIn(1, 30)
        }
    }

    suspend fun setUssdAutomationEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[USSD_AUTOMATION_ENABLED] = enabled }
    }

    /**
     * The delay is not range-checked: the same raw value lands in DataStore and in the
     * ussd_speed_delay_ms mirror key, so a negative input is stored in both.
     */
    suspend fun setUssdSpeedDelayMs(delayMs: Int) {
        context.dataStore.edit { prefs -> prefs[USSD_SPEED_DELAY_MS] = delayMs }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putInt("ussd_speed_delay_ms", delayMs).apply()
    }

    suspend fun setVerboseLogsEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[VERBOSE_LOGS_ENABLED] = enabled }
    }

    // Also mirrored to SharedPreferences as "background_retries_enabled".
    suspend fun setWorkManagerEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[WORKMANAGER_ENABLED] = enabled }
        context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
            .edit().putBoolean("background_retries_enabled", enabled).apply()
    }

    suspend fun setWorkManagerUnmeteredOnly(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[WORKMANAGER_UNMETERED_ONLY] = enabled }
    }

    suspend fun setProcessTillPayment(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[PROCESS_TILL_PAYMENT] = enabled
        }
    }

    suspend fun setProcessPaybill(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[PROCESS_PAYBILL] = enabled
        }
    }

    suspend fun setProcessMpesaReceived(enabled: Boolean) {
        context.dataStore.edit { prefs ->
            prefs[PROCESS_MPESA_RECEIVED] = enabled
        }
    }

    suspend fun setProcessBuyGoods(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[PROCESS_BUY_GOODS] = enabled }
    }

    suspend fun setProcessBonga(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[PROCESS_BONGA] = enabled }
    }

    /**
     * Companion helpers are synchronous and take the Context on every call, so they work without
     * an AppSettings instance. Each write goes through SharedPreferences apply(), which updates
     * the in-memory copy at once and writes to disk in the background.
     */
    companion object SettingsStore {
        /**
         * Fixed private values with no setter in this class; the is...Enabled and is...Allowed
         * accessors below simply return them.
         */
        private val DEBUG_ENABLED = false
        private val SENDING_ENABLED = true
        private val AUTO_REPLY_AVAILABLE = true
        private val SMS_PARSING_ENABLED = true
        private val PROCESSING_ALLOWED = true

        // Preference files that hold per-offer data.
        private val PER_OFFER_PREF_FILES = listOf(
            "ussd_alternatives", "ussd_keyword_recovery", "ussd_template_exhaustion",
            "recovery_events", "auto_topup_config", "ussd_step_labels"
        )

        /**
         * The name strings are the identity of the stored data: changing one leaves the old value
         * on disk under the old name and the Flow above falls back to its default.
         */
        val SMS_INTAKE_ENABLED = booleanPreferencesKey("sms_intake_enabled")
        val USSD_AUTOMATION_ENABLED = booleanPreferencesKey("ussd_automation_enabled")
        val AUTO_REPLY_ENABLED = booleanPreferencesKey("auto_reply_enabled")
        val RETRY_ENABLED = booleanPreferencesKey("retry_enabled")
        val AUTO_REPLY_PARTIAL = booleanPreferencesKey("auto_reply_partial")
        val WORKMANAGER_ENABLED = booleanPreferencesKey("workmanager_enabled")
        val WORKMANAGER_UNMETERED_ONLY = booleanPreferencesKey("workmanager_unmetered_only")
        val VERBOSE_LOGS_ENABLED = booleanPreferencesKey("verbose_logs_enabled")
        val SMS_CONFIRMATIONS_ENABLED = booleanPreferencesKey("sms_confirmations_enabled")
        val PROCESSING_MODE = stringPreferencesKey("processing_mode")
        val SIM_SELECTION = stringPreferencesKey("sim_selection")
        val SESSION_TIMEOUT_SECONDS = intPreferencesKey("session_timeout_seconds")
        val STEP_TIMEOUT_SECONDS = intPreferencesKey("step_timeout_seconds")
        val MAX_RETRY_COUNT = intPreferencesKey("max_retry_count")
        val PROCESSING_PAUSED = booleanPreferencesKey("processing_paused")
        val DARK_MODE_ENABLED = booleanPreferencesKey("dark_mode_enabled")
        val USSD_SPEED_DELAY_MS = intPreferencesKey("ussd_speed_delay_ms")
        val RETRY_DELAY_PRESET = stringPreferencesKey("retry_delay_preset")
        val RETRY_TIMEOUT = booleanPreferencesKey("retry_timeout")
        val RETRY_CONNECTION = booleanPreferencesKey("retry_connection")
        val RETRY_SERVICE_UNAVAILABLE = booleanPreferencesKey("retry_service_unavailable")
        val RETRY_TRY_AGAIN_LATER = booleanPreferencesKey("retry_try_again_later")
        val RETRY_INSUFFICIENT_AIRTIME = booleanPreferencesKey("retry_insufficient_airtime")
        val RETRY_INVALID_NUMBER = booleanPreferencesKey("retry_invalid_number")
        val RETRY_ALREADY_RECOMMENDED = booleanPreferencesKey("retry_already_recommended")
        val RETRY_APPLICATION_ERROR = booleanPreferencesKey("retry_application_error")
        val RETRY_NO_FLOW_DEFINITION = booleanPreferencesKey("retry_no_flow_definition")
        val RETRY_UNKNOWN_RESULT = booleanPreferencesKey("retry_unknown_result")
        val PROCESS_MPESA_RECEIVED = booleanPreferencesKey("process_mpesa_received")
        val PROCESS_TILL_PAYMENT = booleanPreferencesKey("process_till_payment")
        val PROCESS_PAYBILL = booleanPreferencesKey("process_paybill")
        val PROCESS_BUY_GOODS = booleanPreferencesKey("process_buy_goods")
        val PROCESS_BONGA = booleanPreferencesKey("process_bonga")
        val SIM1_RECEIVE_PAYMENTS = booleanPreferencesKey("sim1_receive_payments")
        val SIM2_RECEIVE_PAYMENTS = booleanPreferencesKey("sim2_receive_payments")
        val SIM1_RUN_USSD = booleanPreferencesKey("sim1_run_ussd")
        val SIM2_RUN_USSD = booleanPreferencesKey("sim2_run_ussd")
        val SIM1_AUTO_REPLY = booleanPreferencesKey("sim1_auto_reply")
        val SIM2_AUTO_REPLY = booleanPreferencesKey("sim2_auto_reply")
        val SHOP_SIM1_SMS = booleanPreferencesKey("shop_sim1_sms")
        val SHOP_SIM2_SMS = booleanPreferencesKey("shop_sim2_sms")
        val CARRIER_RETRY_DELAY_SECONDS = intPreferencesKey("carrier_retry_delay_seconds")
        val CARRIER_MAX_RETRIES = intPreferencesKey("carrier_max_retries")
        val MAX_STEPS = intPreferencesKey("max_steps")
        val CLOUD_DISPATCH_ENABLED = booleanPreferencesKey("cloud_dispatch_enabled")

        /**
         * Returns the constant DEBUG_ENABLED, so the result cannot change while the app runs.
         */
        fun isDebugEnabled(): Boolean = DEBUG_ENABLED
        fun isSendingEnabled(): Boolean = SENDING_ENABLED
        fun isAutoReplyAvailable(): Boolean = AUTO_REPLY_AVAILABLE
        fun isSmsParsingEnabled(): Boolean = SMS_PARSING_ENABLED
        fun isProcessingAllowed(): Boolean = PROCESSING_ALLOWED

        /**
         * Shop chat settings live in the sms_shop_config file, apart from DataStore; the getters
         * below supply their own defaults when a key is absent.
         */
        fun setDirectOrderEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putBoolean("direct_order_enabled", enabled).apply()
        }

        /**
         * Direct orders count as enabled until a false value has been saved.
         */
        fun isDirectOrderEnabled(context: Context): Boolean {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getBoolean("direct_order_enabled", true)
        }

        fun setMenuKeywordEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putBoolean("menu_keyword_enabled", enabled).apply()
        }

        fun isMenuKeywordEnabled(context: Context): Boolean {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getBoolean("menu_keyword_enabled", true)
        }

        fun setChatOrderingEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putBoolean("chat_ordering_enabled", enabled).apply()
        }

        /**
         * Unlike direct orders and the menu keyword, chat ordering defaults to off.
         */
        fun isChatOrderingEnabled(context: Context): Boolean {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getBoolean("chat_ordering_enabled", false)
        }

        fun setPaymentOptionType(context: Context, type: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("payment_option_type", type).apply()
        }

        /**
         * Returns "none" when nothing is saved; getPaymentOptionDisplay treats any type other than
         * "buy_goods" and "mpesa_phone" as having nothing to show.
         */
        fun getPaymentOptionType(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("payment_option_type", "none") ?: "none"
        }

        /**
         * The number is trimmed before storing, so " 123456 " is saved as "123456".
         */
        fun setPaymentOptionNumber(context: Context, number: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("payment_option_number", number.trim()).apply()
        }

        fun getPaymentOptionNumber(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("payment_option_number", "") ?: ""
        }

        /**
         * Needs both a non-blank number and a known type. Example: type "buy_goods" and number
         * "123456" give "Buy goods till: 123456"; type "mpesa_phone" gives "Mpesa Phone: 123456";
         * type "none", or a blank number with any type, gives "".
         */
        fun getPaymentOptionDisplay(context: Context): String {
            val type = getPaymentOptionType(context)
            val number = getPaymentOptionNumber(context)
            if (number.isBlank()) return ""
            if (type == "buy_goods") return "Buy goods till: $number"
            if (type == "mpesa_phone") return "Mpesa Phone: $number"
            return ""
        }

        fun setSupportContact(context: Context, contact: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("support_contact", contact.trim()).apply()
        }

        fun getSupportContact(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("support_contact", "") ?: ""
        }

        /**
         * Trimmed and lowercased on write, so " OFFERS " is stored as "offers"; readers comparing
         * incoming text against it must lowercase that text too.
         */
        fun setOfferKeyword(context: Context, keyword: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("chat_offer_keyword", keyword.trim().lowercase()).apply()
        }

        fun getOfferKeyword(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("chat_offer_keyword", "offers") ?: "offers"
        }

        fun setSuccessTemplate(context: Context, template: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("chat_success_template", template).apply()
        }

        /**
         * The built-in template is used only when the key is absent; a saved empty string comes
         * back as "" rather than as the default. The {{...}} placeholders are left for the caller
         * to fill in.
         */
        fun getSuccessTemplate(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("chat_success_template", null)
                ?: "Your order has been delivered! {{offer_name}} sent to {{recipient}}. Thank you!"
        }

        fun setFailureTemplate(context: Context, template: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("chat_failure_template", template).apply()
        }

        /**
         * Same rule as the success template: the default text applies only when nothing has been
         * saved under chat_failure_template.
         */
        fun getFailureTemplate(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("chat_failure_template", null)
                ?: "Sorry, we couldn't complete your order for {{offer_name}}. Please contact support. Error: {{error}}"
        }

        fun setOrderConfirmationTemplate(context: Context, template: String) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putString("chat_order_confirmation_template", template).apply()
        }

        /**
         * Returns the saved confirmation text, or the built-in one with {{offer_name}},
         * {{recipient}} and {{price}} placeholders when the key is absent.
         */
        fun getOrderConfirmationTemplate(context: Context): String {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getString("chat_order_confirmation_template", null)
                ?: "Order placed!\n{{offer_name}} to {{recipient}}\n\nSend KES {{price}} to complete your order.\n\nOrder will expire in 30 minutes if payment is not received."
        }

        /**
         * Clamped on write: 3 is stored as 5 and 90 as 60; the getter falls back to 15 only when
         * nothing has been saved.
         */
        fun setSessionTimeoutMinutes(context: Context, minutes: Int) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putInt("chat_session_timeout_minutes", minutes.coerceIn(5, 60)).apply()
        }

        fun getSessionTimeoutMinutes(context: Context): Int {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getInt("chat_session_timeout_minutes", 15)
        }

        /**
         * Clamped to 5..120 on write, so 200 becomes 120; 30 is used while the key is absent.
         */
        fun setOrderExpiryMinutes(context: Context, minutes: Int) {
            context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .edit().putInt("chat_order_expiry_minutes", minutes.coerceIn(5, 120)).apply()
        }

        fun getOrderExpiryMinutes(context: Context): Int {
            return context.getSharedPreferences("sms_shop_config", Context.MODE_PRIVATE)
                .getInt("chat_order_expiry_minutes", 30)
        }

        /**
         * A non-blank keyword is stored trimmed under keyword_<offerId>; null, "" or only spaces
         * removes the key instead, so getKeyword then returns null.
         */
        fun setKeyword(context: Context, offerId: Long, keyword: String?) {
            context.getSharedPreferences("ussd_keyword_recovery", Context.MODE_PRIVATE)
                .edit().apply {
                    if (!keyword.isNullOrBlank()) {
                        putString("keyword_$offerId", keyword.trim())
                    } else {
                        remove("keyword_$offerId")
                    }
                }
                .apply()
        }

        fun getKeyword(context: Context, offerId: Long): String? {
            return context.getSharedPreferences("ussd_keyword_recovery", Context.MODE_PRIVATE)
                .getString("keyword_$offerId", null)
        }

        /**
         * Same store-or-remove rule as setKeyword, under discovered_code_<offerId>. A stored value
         * takes priority in resolveUssdTemplate and is the base that replaceUssdStep edits.
         */
        fun setDiscoveredCode(context: Context, offerId: Long, code: String?) {
            context.getSharedPreferences("ussd_keyword_recovery", Context.MODE_PRIVATE)
                .edit().apply {
                    if (!code.isNullOrBlank()) {
                        putString("discovered_code_$offerId", code.trim())
                    } else {
                        remove("discovered_code_$offerId")
                    }
                }
                .apply()
        }

        fun getDiscoveredCode(context: Context, offerId: Long): String? {
            return context.getSharedPreferences("ussd_keyword_recovery", Context.MODE_PRIVATE)
                .getString("discovered_code_$offerId", null)
        }

        /**
         * Chooses a template in priority order: a non-blank discovered code, then the stored
         * alternative when the offer's active mode is exactly "alternative", otherwise the
         * caller's primary template. An "alternative" mode with no alternative stored falls
         * through to primary.
         */
        fun resolveUssdTemplate(context: Context, offerId: Long, primaryTemplate: String): String {
            val discovered = getDiscoveredCode(context, offerId)
            if (!discovered.isNullOrBlank()) return discovered
            val prefs = context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
            val activeMode = prefs.getString("active_ussd_offer_$offerId", "primary") ?: "primary"
            if (activeMode == "alternative") {
                val alt = prefs.getString("alt_ussd_offer_$offerId", null)
                if (alt != null) return alt
            }
            return primaryTemplate
        }

        /**
         * NONE is represented by the absence of the key, so setting NONE deletes it and
         * getRecoveryStrategy reports NONE again.
         */
        fun setRecoveryStrategy(context: Context, offerId: Long, strategy: RecoveryStrategy) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().apply {
                    if (strategy == RecoveryStrategy.NONE) remove("recovery_strategy_offer_$offerId")
                    else putString("recovery_strategy_offer_$offerId", strategy.name)
                }.apply()
        }

        /**
         * A missing key or a name that is not a RecoveryStrategy constant both yield NONE, because
         * valueOf's exception is caught by runCatching.
         */
        fun getRecoveryStrategy(context: Context, offerId: Long): RecoveryStrategy {
            val stored = context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getString("recovery_strategy_offer_$offerId", null) ?: return RecoveryStrategy.NONE
            return runCatching { RecoveryStrategy.valueOf(stored) }.getOrDefault(RecoveryStrategy.NONE)
        }

        /**
         * A strategy is active only when it is not NONE, its feature toggle is on and it has the
         * targets it needs; any false input returns false.
         */
        fun isStrategyActive(strategy: RecoveryStrategy, featureEnabled: Boolean, hasTargets: Boolean): Boolean =
            strategy != RecoveryStrategy.NONE && featureEnabled && hasTargets

        /**
         * Ids are stored as a comma list, for example [12, 7] becomes "12,7"; an empty list
         * removes the key, so the offer no longer appears among offers with top-up targets.
         */
        fun setTopupTargets(context: Context, offerId: Long, targetOfferIds: List<Long>) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().apply {
                    if (targetOfferIds.isEmpty()) remove("topup_targets_offer_$offerId")
                    else putString("topup_targets_offer_$offerId", targetOfferIds.joinToString(","))
                }.apply()
        }
        /**
         * Parsing skips pieces that are not numbers and ids of 0 or below, so "12, x,-3,7" reads
         * back as [12, 7]; duplicates are kept in their stored order.
         */
        fun getTopupTargets(context: Context, offerId: Long): List<Long> {
            val raw = context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getString("topup_targets_offer_$offerId", null) ?: return emptyList()
            return raw.split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }
        }

        // Offers that have top-up targets stored.
        fun getOffersWithTopupTargets(context: Context): List<Long> =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE).all.keys
                .filter { it.startsWith("topup_targets_offer_") }
                .mapNotNull { it.removePrefix("topup_targets_offer_").toLongOrNull() }

        /**
         * Same comma-list storage as top-up targets, under fallback_targets_offer_<offerId>; an
         * empty list deletes the key.
         */
        fun setFallbackTargets(context: Context, offerId: Long, targetOfferIds: List<Long>) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().apply {
                    if (targetOfferIds.isEmpty()) remove("fallback_targets_offer_$offerId")
                    else putString("fallback_targets_offer_$offerId", targetOfferIds.joinToString(","))
                }.apply()
        }
        /**
         * Parsed like top-up targets: non-numeric pieces and ids of 0 or less are dropped, and a
         * missing key gives an empty list.
         */
        fun getFallbackTargets(context: Context, offerId: Long): List<Long> {
            val raw = context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getString("fallback_targets_offer_$offerId", null) ?: return emptyList()
            return raw.split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }
        }

        // Offers that have fallback targets stored.
        fun getOffersWithFallbackTargets(context: Context): List<Long> =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE).all.keys
                .filter { it.startsWith("fallback_targets_offer_") }
                .mapNotNull { it.removePrefix("fallback_targets_offer_").toLongOrNull() }

        /**
         * Stored without a range check; getTopupExpiryMillis multiplies whatever is saved here.
         */
        fun setTopupExpiryHours(context: Context, hours: Int) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putInt("topup_expiry_hours", hours).apply()
        }
        fun getTopupExpiryHours(context: Context): Int =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getInt("topup_expiry_hours", 24)

        /**
         * The hours are widened to Long before multiplying, so large values do not overflow Int:
         * the default 24 hours gives 86,400,000 ms.
         */
        fun getTopupExpiryMillis(context: Context): Long = getTopupExpiryHours(context) * 3600L * 1000L

        /**
         * Reads 0 until markSettingsUpdated has run once, so callers comparing timestamps see
         * every real time as newer.
         */
        fun getSettingsUpdatedAt(context: Context): Long =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getLong("settings_updated_at", 0L)

        /**
         * Records the current wall-clock time in milliseconds; a device clock change moves this
         * value too.
         */
        fun markSettingsUpdated(context: Context) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putLong("settings_updated_at", System.currentTimeMillis()).apply()
        }

        fun setSmartKeywordRecoveryEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putBoolean("smart_keyword_recovery_enabled", enabled).apply()
        }
        /**
         * Smart keyword recovery counts as enabled until a false value is saved, unlike the other
         * auto_topup_config toggles, which default to false.
         */
        fun isSmartKeywordRecoveryEnabled(context: Context): Boolean {
            return context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getBoolean("smart_keyword_recovery_enabled", true)
        }

        fun setUnmatchedTopupEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putBoolean("unmatched_topup_enabled", enabled).apply()
        }
        fun isUnmatchedTopupEnabled(context: Context): Boolean =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getBoolean("unmatched_topup_enabled", false)

        /**
         * Converts shillings to cents using Long arithmetic: 150 is stored as 15,000 cents.
         */
        fun setUnmatchedMaxTopupGap(context: Context, shillings: Int) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putLong("unmatched_max_topup_gap_cents", shillings * 100L).apply()
        }
        /**
         * Defaults to 20,000 cents, which getUnmatchedMaxTopupGap reports as 200.
         */
        fun getUnmatchedMaxTopupGapCents(context: Context): Long =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getLong("unmatched_max_topup_gap_cents", 20_000L)
        /**
         * Integer division drops any cents remainder: 15,050 stored cents read back as 150.
         */
        fun getUnmatchedMaxTopupGap(context: Context): Int = (getUnmatchedMaxTopupGapCents(context) / 100).toInt()

        fun setUnmatchedMaxOptions(context: Context, count: Int) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putInt("unmatched_max_options", count).apply()
        }
        /**
         * Falls back to 3 options when unset; the setter stores any count without clamping.
         */
        fun getUnmatchedMaxOptions(context: Context): Int =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getInt("unmatched_max_options", 3)

        /**
         * Stores the shilling amount as cents, for example 5,000 becomes 500,000, the same value
         * as the default read back below.
         */
        fun setUnmatchedMaxPaymentAmount(context: Context, shillings: Int) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putLong("unmatched_max_payment_cents", shillings * 100L).apply()
        }
        /**
         * Defaults to 500,000 cents, which getUnmatchedMaxPaymentAmount reports as 5,000.
         */
        fun getUnmatchedMaxPaymentCents(context: Context): Long =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getLong("unmatched_max_payment_cents", 500_000L)
        fun getUnmatchedMaxPaymentAmount(context: Context): Int = (getUnmatchedMaxPaymentCents(context) / 100).toInt()

        // Recovery trace log: a small bounded history (last 20 entries) of what recovery did.
        data class RecoveryEvent(
            val timestamp: Long,
            val step: Int,
            val oldOption: String,
            val newOption: String,
            val label: String
        )
        /**
         * Each event is one line of five pipe-separated fields in a single string per offer;
         * getRecoveryEvents reads the fields by position, so the options and label need to be free
         * of "|" and newlines to come back intact.
         */
        fun appendRecoveryEvent(context: Context, offerId: Long, step: Int, oldOption: String, newOption: String, label: String) {
            val prefs = context.getSharedPreferences("recovery_events", Context.MODE_PRIVATE)
            val key = "events_$offerId"
            // Blank lines are filtered out, so a missing or empty string starts an empty list
            // instead of one holding "".
            val list = (prefs.getString(key, "") ?: "").split("\n").filter { it.isNotBlank() }.toMutableList()
            list.add("${System.currentTimeMillis()}|$step|$oldOption|$newOption|$label")
            // New events go to the end, so removing index 0 drops the oldest until 20 remain; a
            // 21st append discards the first event.
            while (list.size > 20) list.removeAt(0)
            prefs.edit().putString(key, list.joinToString("\n")).apply()
        }
        /**
         * Returns events newest first by timestamp; the offer's own stored order does not matter.
         */
        fun getRecoveryEvents(context: Context, offerId: Long): List<RecoveryEvent> {
            val raw = context.getSharedPreferences("recovery_events", Context.MODE_PRIVATE)
                .getString("events_$offerId", "") ?: ""
            return raw.split("\n").filter { it.isNotBlank() }.mapNotNull { line ->
                val p = line.split("|")
                // Lines with fewer than five fields are skipped and any extra fields past the
                // fifth are ignored; an unreadable timestamp or step becomes 0, and a 0 timestamp
                // sorts last.
                if (p.size < 5) null else RecoveryEvent(p[0].toLongOrNull() ?: 0L, p[1].toIntOrNull() ?: 0,
                    p[2], p[3], p[4])
            }.sortedByDescending { it.timestamp }
        }

        // Compute-first, persist-once, flag-only-on-success migration. The flag is written only
        // after ALL resolved strategies are persisted, so an interrupted run retries safely.
        suspend fun migrateRecoveryStrategies(
            context: Context,
            legacyOfferIdsLoader: suspend () -> List<Long>
        ): MigrationResult {
            // A run completes only once the migrated flag is set in auto_topup_config; every
            // earlier exit leaves it unset, so the next call starts over.
            val prefs = context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
            if (prefs.getBoolean("recovery_strategy_migrated_v1", false)) return MigrationResult.ALREADY_DONE
            // A loader exception returns FAILED before anything is written; the flag stays unset.
            val ids = try { legacyOfferIdsLoader() } catch (_: Exception) { return MigrationResult.FAILED }
            return try {
                // An empty id list returns SKIPPED_EMPTY without setting the flag, so a later call
                // with offers present still migrates.
                if (ids.isEmpty()) return MigrationResult.SKIPPED_EMPTY
                // One global strategy is picked in priority order: reschedule beats fallback,
                // which beats top-up. With both fallback and top-up on, every offer is judged for
                // FALLBACK only.
                val mapping = when {
                    isAutoRescheduleEnabled(context) -> RecoveryStrategy.RESCHEDULE
                    isAutoFallbackEnabled(context) -> RecoveryStrategy.FALLBACK
                    isAutoTopupEnabled(context) -> RecoveryStrategy.TOPUP
                    else -> RecoveryStrategy.NONE
                }
                // Each offer keeps the global strategy only if it has what that strategy needs.
                // Example: RESCHEDULE with ids [3, 8], where only 3 is in the reschedule list,
                // gives 3 RESCHEDULE and 8 NONE.
                ids.forEach { id ->
                    val resolved = when (mapping) {
                        RecoveryStrategy.RESCHEDULE -> if (isOfferRescheduled(context, id)) RecoveryStrategy.RESCHEDULE else RecoveryStrategy.NONE
                        RecoveryStrategy.FALLBACK -> if (getFallbackTargets(context, id).isNotEmpty()) RecoveryStrategy.FALLBACK else RecoveryStrategy.NONE
                        RecoveryStrategy.TOPUP -> if (getTopupTargets(context, id).isNotEmpty()) RecoveryStrategy.TOPUP else RecoveryStrategy.NONE
                        RecoveryStrategy.NONE -> RecoveryStrategy.NONE
                    }
                    // A NONE result removes any stored strategy key, so offers that fail their
                    // check end with no per-offer entry.
                    setRecoveryStrategy(context, id, resolved)
                }
                // The flag is written after the loop, so an exception inside it returns FAILED
                // with no flag; already-written strategies stay and are recomputed on the next
                // run.
                prefs.edit().putBoolean("recovery_strategy_migrated_v1", true).apply()
                MigrationResult.MIGRATED
            } catch (_: Exception) {
                MigrationResult.FAILED
            }
        }

        /**
         * The stored per-offer strategy is rechecked at each read against the current global
         * toggle and targets, so turning a toggle off or clearing targets yields NONE without
         * touching the stored value.
         */
        fun resolveStrategy(context: Context, offerId: Long): RecoveryStrategy {
            val s = getRecoveryStrategy(context, offerId)
            val enabled = when (s) {
                RecoveryStrategy.RESCHEDULE -> isAutoRescheduleEnabled(context)
                RecoveryStrategy.FALLBACK -> isAutoFallbackEnabled(context)
                RecoveryStrategy.TOPUP -> isAutoTopupEnabled(context)
                RecoveryStrategy.NONE -> false
            }
            val targetsOk = when (s) {
                // Reschedule needs no targets here; this check does not look at the offer's
                // reschedule-list membership either, only at the global toggle.
                RecoveryStrategy.RESCHEDULE -> true
                RecoveryStrategy.FALLBACK -> getFallbackTargets(context, offerId).isNotEmpty()
                RecoveryStrategy.TOPUP -> getTopupTargets(context, offerId).isNotEmpty()
                RecoveryStrategy.NONE -> false
            }
            return if (isStrategyActive(s, enabled, targetsOk)) s else RecoveryStrategy.NONE
        }

        // Lowercases, collapses whitespace and keeps only letters, digits and spaces.
        private fun normalize(label: String): String = label.lowercase(Locale.ROOT)
            .trim()
            .replace(Regex("""\s+"""), " ")
            .replace(Regex("""[^a-z0-9 ]"""), "")
            .trim()

        // Match the stored label against the captured menu text and return its numeric option;
        // NotFound if nothing matches, Ambiguous if more than one distinct option matches.
        fun matchMenuLabel(menuText: String, storedLabel: String): MenuMatch {
            // A label that normalizes to "" never matches, so blank labels or labels made only of
            // punctuation give NotFound.
            val target = normalize(storedLabel)
            if (target.isEmpty()) return MenuMatch.NotFound
            // A set, so the same number seen on two lines with the same label counts once and is
            // still Found.
            val matches = linkedSetOf<String>()
            menuText.split("\n", "\r\n").forEach { line ->
                val trimmed = line.trim()
                // The first pattern needs a separator after the number, as in "2) Weekly"; the
                // second accepts plain spaces, as in "2 Weekly". Lines without a leading number
                // are skipped.
                val m = Regex("""^(\d+)\s*[.:)\-]\s*(.+)$""").find(trimmed)
                    ?: Regex("""^(\d+)\s+(.+)$""").find(trimmed)
                if (m != null) {
                    val option = m.groupValues[1]
                    // Cut the label off where a following numbered item begins.
                    val raw = m.groupValues[2]
                    // Example: raw "Daily 500MB 2. Weekly 1GB" is cut before " 2." to "Daily
                    // 500MB", so a second item on the same line does not join the first label.
                    val labelPart = Regex("""\s+\d+[.:)]""").split(raw, 0).firstOrNull() ?: m.groupValues[2]
                    val candidate = labelPart
                    // Both sides go through normalize, so "Daily  Bundle!" matches the menu line
                    // "1. daily bundle" and adds "1".
                    if (normalize(candidate) == target) matches += option
                }
            }
            // Two or more distinct numbers give Ambiguous, even if one of them would be correct.
            return when (matches.size) {
                0 -> MenuMatch.NotFound
                1 -> MenuMatch.Found(matches.first())
                else -> MenuMatch.Ambiguous
            }
        }

        /**
         * Returns the "HH:MM" string as saved, "00:05" if unset; nextScheduledTimeMillis parses
         * it.
         */
        fun getRescheduleTime(context: Context): String =
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .getString("auto_reschedule_time", "00:05") ?: "00:05"

        fun setRescheduleTime(context: Context, time: String) {
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .edit().putString("auto_reschedule_time", time).apply()
        }

        /**
         * Defaults to 3 days; setRescheduleMaxDays keeps stored values within 1..7.
         */
        fun getRescheduleMaxDays(context: Context): Int =
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .getInt("auto_reschedule_max_days", 3)

        /**
         * Clamped on write: 0 is stored as 1 and 10 as 7.
         */
        fun setRescheduleMaxDays(context: Context, days: Int) {
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .edit().putInt("auto_reschedule_max_days", days.coerceIn(1, 7)).apply()
        }

        fun isAutoRescheduleEnabled(context: Context): Boolean =
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .getBoolean("auto_reschedule_enabled", false)

        fun setAutoRescheduleEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_reschedule_enabled", enabled).apply()
        }

        /**
         * Reads a comma list of ids; a missing or blank value gives an empty list, and non-numeric
         * pieces or ids of 0 or less are dropped.
         */
        fun getRescheduleOfferIds(context: Context): List<Long> {
            val raw = context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .getString("auto_reschedule_offer_ids", null)
            if (raw.isNullOrBlank()) return emptyList()
            return raw.split(",").mapNotNull { it.trim().toLongOrNull() }.filter { it > 0L }
        }

        /**
         * An empty list removes the key, which getRescheduleOfferIds reads back as an empty list.
         */
        fun setRescheduleOfferIds(context: Context, offerIds: List<Long>) {
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .edit().apply {
                    if (offerIds.isEmpty()) remove("auto_reschedule_offer_ids")
                    else putString("auto_reschedule_offer_ids", offerIds.joinToString(","))
                }.apply()
        }

        /**
         * Reads and parses the whole id list on each call.
         */
        fun isOfferRescheduled(context: Context, offerId: Long): Boolean =
            getRescheduleOfferIds(context).contains(offerId)

        /**
         * Adds the id at the end only when absent and removes it only when present, so repeating a
         * call with the same value writes nothing and duplicates are never added.
         */
        fun setOfferRescheduled(context: Context, offerId: Long, enabled: Boolean) {
            val ids = getRescheduleOfferIds(context)
            val contains = ids.contains(offerId)
            if (enabled && !contains) {
                setRescheduleOfferIds(context, ids + offerId)
                return
            }
            if (!enabled && contains) {
                setRescheduleOfferIds(context, ids.filter { it != offerId })
            }
        }

        fun getRescheduleCount(context: Context, offerId: Long): Int =
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .getInt("reschedule_count_$offerId", 0)

        /**
         * Read-increment-write: the first call for an offer returns 1, and the new count is
         * returned straight away while apply() finishes the disk write in the background.
         */
        fun incrementRescheduleCount(context: Context, offerId: Long): Int {
            val prefs = context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
            val count = getRescheduleCount(context, offerId) + 1
            prefs.edit().putInt("reschedule_count_$offerId", count).apply()
            return count
        }

        /**
         * Removing the key makes getRescheduleCount return 0 again.
         */
        fun clearRescheduleCount(context: Context, offerId: Long) {
            context.getSharedPreferences("auto_reschedule_config", Context.MODE_PRIVATE)
                .edit().remove("reschedule_count_$offerId").apply()
        }

        /**
         * Builds today's date at the saved hour and minute with seconds and milliseconds zeroed;
         * an unparsable hour becomes 0 and an unparsable minute 5, the same as the default
         * "00:05".
         */
        fun nextScheduledTimeMillis(context: Context): Long {
            val parts = getRescheduleTime(context).split(":")
            val hh = parts.getOrNull(0)?.toIntOrNull() ?: 0
            val mm = parts.getOrNull(1)?.toIntOrNull() ?: 5
            val target = Calendar.getInstance()
            val now = target.timeInMillis
            target.set(Calendar.HOUR_OF_DAY, hh)
            target.set(Calendar.MINUTE, mm)
            target.set(Calendar.SECOND, 0)
            target.set(Calendar.MILLISECOND, 0)
            // A time equal to or earlier than now moves to tomorrow. Example: at 10:00 with
            // "00:05", today's 00:05 has passed, so tomorrow 00:05 is returned. Calendar is
            // lenient by default, so an hour such as 25 rolls into the following day before this
            // comparison.
            if (target.timeInMillis <= now) target.add(Calendar.DAY_OF_MONTH, 1)
            return target.timeInMillis
        }

        /**
         * Three delays in milliseconds per preset: fastest 2, 3 and 5 s, fast 5, 10 and 15 s,
         * patient 5, 15 and 30 min; any other string, including "normal", gets 30 s, 1 min and 2
         * min.
         */
        fun getRetryDelays(preset: String): List<Long> = when (preset) {
            "fastest" -> listOf(2000L, 3000L, 5000L)
            "fast" -> listOf(5000L, 10000L, 15000L)
            "patient" -> listOf(300000L, 900000L, 1800000L)
            else -> listOf(30000L, 60000L, 120000L)
        }

        // Delay for the given attempt; attempts past the end reuse the last delay.
        fun getRetryDelayMillis(preset: String, attempt: Int): Long {
            // The attempt index is zero-based and must not be negative, since only the upper end
            // is capped. Example: "fast" with attempt 5 is capped to index 2, giving 15,000 ms.
            val delays = getRetryDelays(preset)
            return delays[attempt.coerceAtMost(delays.size - 1)]
        }

        /**
         * Anything other than "primary", including an unknown stored value, toggles to "primary";
         * the new mode is returned and saved.
         */
        fun toggleActiveUssdOffer(context: Context, offerId: Long): String {
            val prefs = context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
            val current = prefs.getString("active_ussd_offer_$offerId", "primary") ?: "primary"
            val next = if (current == "primary") "alternative" else "primary"
            prefs.edit().putString("active_ussd_offer_$offerId", next).apply()
            return next
        }

        /**
         * Defaults to "primary" for offers never switched.
         */
        fun getActiveUssdOffer(context: Context, offerId: Long): String =
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
                .getString("active_ussd_offer_$offerId", "primary") ?: "primary"

        /**
         * Stores any string as given; resolveUssdTemplate only treats the exact value
         * "alternative" as selecting the alternative.
         */
        fun setActiveUssdOffer(context: Context, offerId: Long, mode: String) {
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
                .edit().putString("active_ussd_offer_$offerId", mode).apply()
        }

        /**
         * Writes "primary" explicitly rather than removing the key, so getKnownOfferIds still
         * finds this offer through active_ussd_offer_<id>.
         */
        fun resetActiveUssdOffer(context: Context, offerId: Long) {
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
                .edit().putString("active_ussd_offer_$offerId", "primary").apply()
        }

        /**
         * Returns the template as stored, or null when none is saved.
         */
        fun getAlternativeUssd(context: Context, offerId: Long): String? =
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
                .getString("alt_ussd_offer_$offerId", null)

        // Clearing the alternative also switches the offer back to its primary code.
        fun setAlternativeUssd(context: Context, offerId: Long, template: String?) {
            // A non-blank template is stored untrimmed, unlike keywords and discovered codes, and
            // the active mode is left as it was.
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE)
                .edit().apply {
                    if (!template.isNullOrBlank()) {
                        putString("alt_ussd_offer_$offerId", template)
                    } else {
                        remove("alt_ussd_offer_$offerId")
                        putString("active_ussd_offer_$offerId", "primary")
                    }
                }.apply()
        }

        /**
         * Lists offers by parsing the suffix of alt_ussd_offer_ keys; suffixes that are not
         * numbers are skipped.
         */
        fun getAlternativeUssdOfferIds(context: Context): List<Long> =
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE).all.keys
                .filter { it.startsWith("alt_ussd_offer_") }
                .mapNotNull { it.removePrefix("alt_ussd_offer_").toLongOrNull() }

        // Remove every per-offer setting tied to an offer. Safe no-op for absent keys/offers.
        fun removeOfferData(context: Context, offerId: Long) {
            // Each file gets its own edit and apply(), so the deletions are not one unit across
            // files; a crash in between can leave some files cleaned and others not.
            val id = offerId.toString()
            context.getSharedPreferences("ussd_alternatives", Context.MODE_PRIVATE).edit()
                .remove("alt_ussd_offer_$id").remove("active_ussd_offer_$id").apply()
            context.getSharedPreferences("ussd_keyword_recovery", Context.MODE_PRIVATE).edit()
                .remove("keyword_$id").remove("discovered_code_$id").apply()
            context.getSharedPreferences("ussd_template_exhaustion", Context.MODE_PRIVATE).edit()
                .remove("switch_count_$id").remove("last_switch_$id").apply()
            context.getSharedPreferences("recovery_events", Context.MODE_PRIVATE).edit()
                .remove("events_$id").apply()
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE).edit()
                .remove("topup_targets_offer_$id").remove("fallback_targets_offer_$id").remove("recovery_strategy_offer_$id").apply()
            // The reschedule list is rewritten only when the offer is in it; removing the last id
            // deletes the list key entirely.
            val rescheduleIds = getRescheduleOfferIds(context)
            if (rescheduleIds.contains(offerId)) {
                setRescheduleOfferIds(context, rescheduleIds.filter { it != offerId })
            }
            context.getSharedPreferences("ussd_step_labels", Context.MODE_PRIVATE).edit().apply {
                // The trailing underscore in each prefix keeps offer 1 from matching keys of offer
                // 12, such as label_12_0.
                val p = "label_${id}_"; val o = "option_${id}_"
                context.getSharedPreferences("ussd_step_labels", Context.MODE_PRIVATE).all.keys
                    .filter { it.startsWith(p) || it.startsWith(o) }.forEach { remove(it) }
                apply()
            }
        }

        // Remove data for offers that no longer exist. Active offer ids are passed in.
        // Returns the number of offers cleaned.
        fun removeInactiveOffers(context: Context, activeOfferIds: Set<Long>): Int {
            // Example for the later steps: known {1, 2, 5} and active {2} make {1, 5} stale; both
            // are removed and 2 is returned.
            if (activeOfferIds.isEmpty()) return 0 // never wipe everything on empty input
            val knownIds = getKnownOfferIds(context)
            // Set subtraction, so ids present only in activeOfferIds are ignored and the result
            // holds only ids found in stored keys.
            val stale = knownIds - activeOfferIds
            stale.forEach { removeOfferData(context, it) }
            return stale.size
        }

        // Collect every offer id referenced by the per-offer key namespaces.
        fun getKnownOfferIds(context: Context): Set<Long> {
            // An insertion-ordered set: each id appears once however many files reference it.
            val ids = linkedSetOf<Long>()
            val prefixesByFile = mapOf(
                "ussd_alternatives" to listOf("alt_ussd_offer_", "active_ussd_offer_"),
                "ussd_keyword_recovery" to listOf("keyword_", "discovered_code_"),
                "ussd_template_exhaustion" to listOf("switch_count_", "last_switch_"),
                "recovery_events" to listOf("events_"),
                "auto_topup_config" to listOf("topup_targets_offer_", "fallback_targets_offer_", "recovery_strategy_offer_")
            )
            for ((file, prefixes) in prefixesByFile) {
                for (key in context.getSharedPreferences(file, Context.MODE_PRIVATE).all.keys) {
                    // The first matching prefix wins, and keys in the listed files without a known
                    // prefix or with a non-numeric remainder are ignored, such as
                    // topup_expiry_hours or recovery_strategy_migrated_v1.
                    val prefix = prefixes.firstOrNull { key.startsWith(it) } ?: continue
                    key.removePrefix(prefix).toLongOrNull()?.let { ids += it }
                }
            }
            // ussd_step_labels: label_<id>_... and option_<id>_...
            for (key in context.getSharedPreferences("ussd_step_labels", Context.MODE_PRIVATE).all.keys) {
                val rest = when {
                    key.startsWith("label_") -> key.removePrefix("label_")
                    key.startsWith("option_") -> key.removePrefix("option_")
                    else -> continue
                }
                // Takes the text up to the first underscore: "label_12_3" gives 12, while
                // "label_12" has no further underscore and is skipped.
                rest.substringBefore('_', "").toLongOrNull()?.let { ids += it }
            }
            // auto-reschedule membership is offer-id based.
            ids += getRescheduleOfferIds(context)
            return ids
        }

        // Replace oldOption with newOption at the given step of the offer's USSD code and store the
        // result as its discovered code. Placeholder and "@" steps are left untouched.
        fun replaceUssdStep(context: Context, offerId: Long, stepIndex: Int, oldOption: String, newOption: String) {
            // Starts from the discovered code when there is one, otherwise from the offer's stored
            // template in the database; without either, the method returns and nothing changes.
            var template = getDiscoveredCode(context, offerId)
            if (template == null) {
                // runBlocking blocks the calling thread until the database read on Dispatchers.IO
                // returns.
                val offer: OfferEntity = runBlocking(Dispatchers.IO) {
                    DatabaseProvider.get(context).offerDao().getById(offerId)
                } ?: return
                template = offer.ussdTemplate ?: return
                // The database template is saved as the discovered code before the step is
                // compared, so it becomes the offer's code even when no step is replaced below.
                setDiscoveredCode(context, offerId, template)
            }
            // Example: "*544*1*2#" trims to "*544*1*2" and splits into ["", "544", "1", "2"]; step
            // 0 maps to index 2, the "1" after the service code.
            val parts = template.trimEnd('#').split("*").toMutableList()
            val idx = stepIndex + 2 // skip the empty part before the first "*" and the service code
            if (idx < parts.size) {
                val current = parts[idx]
                // The step changes only when it equals oldOption exactly and is neither a {{...}}
                // placeholder nor "@"; with oldOption "1" and newOption "3" the code above becomes
                // "*544*3*2#". A step index past the end is ignored.
                if (!current.contains("{{") && !current.contains("}}") && current != "@" && current == oldOption) {
                    parts[idx] = newOption
                    setDiscoveredCode(context, offerId, parts.joinToString("*") + "#")
                }
            }
        }

        /**
         * Only options with a "*" on both sides are replaced, and matches cannot overlap:
         * "*100*1*1#" with failed "1" and discovered "4" gives "*100*4*1#", and the final step
         * before "#" is never matched.
         */
        fun replaceOptionInTemplate(template: String, failedOption: String, discoveredOption: String): String =
            template.replace("*$failedOption*", "*$discoveredOption*")

        /**
         * The three auto_topup_config feature toggles below all default to off and are read by
         * migrateRecoveryStrategies and resolveStrategy to decide whether a stored strategy
         * counts.
         */
        fun isAutoTopupEnabled(context: Context): Boolean =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getBoolean("auto_topup_enabled", false)

        fun setAutoTopupEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_topup_enabled", enabled).apply()
        }

        fun isAutoFallbackEnabled(context: Context): Boolean =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getBoolean("auto_fallback_enabled", false)

        fun setAutoFallbackEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_fallback_enabled", enabled).apply()
        }

        fun isAutoResolveMaskedEnabled(context: Context): Boolean =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getBoolean("auto_resolve_masked_enabled", false)

        fun setAutoResolveMaskedEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putBoolean("auto_resolve_masked_enabled", enabled).apply()
        }

        /**
         * Returns slot 0 until a slot is saved; the setter stores any Int.
         */
        fun getAutoResolveSimSlot(context: Context): Int =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getInt("auto_resolve_masked_sim_slot", 0)

        fun setAutoResolveSimSlot(context: Context, slot: Int) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putInt("auto_resolve_masked_sim_slot", slot).apply()
        }

        fun isUssdAutoSwitchEnabled(context: Context): Boolean =
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .getBoolean("ussd_auto_switch_enabled", false)

        fun setUssdAutoSwitchEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences("auto_topup_config", Context.MODE_PRIVATE)
                .edit().putBoolean("ussd_auto_switch_enabled", enabled).apply()
        }

        // Exhausted after two template switches; the count is cleared once the last switch
        // is 24 hours or more in the past.
        fun isTemplateExhausted(context: Context, offerId: Long): Boolean {
            // A read that can also write: an expired count is reset here. Example: count 2 and
            // last switch 30 hours ago gives hoursSince 30, a reset and false; 23.9 hours ago
            // gives 23 and true.
            val prefs: SharedPreferences = context.getSharedPreferences("ussd_template_exhaustion", Context.MODE_PRIVATE)
            val count = prefs.getInt("switch_count_$offerId", 0)
            if (count < 2) return false
            val last = prefs.getLong("last_switch_$offerId", 0L)
            // Integer division rounds down to whole hours; a missing last-switch time reads as 0,
            // which makes hoursSince very large and triggers the reset.
            val hoursSince = (System.currentTimeMillis() - last) / (1000 * 60 * 60)
            if (hoursSince >= 24) {
                // The count is set to 0 rather than removed, so getKnownOfferIds still finds the
                // offer via switch_count_<id>.
                prefs.edit().putInt("switch_count_$offerId", 0).remove("last_switch_$offerId").apply()
                return false
            }
            return true
        }

        /**
         * Jumps the count straight to 2 with the current time, so isTemplateExhausted reports true
         * for the next 24 hours.
         */
        fun markTemplateExhausted(context: Context, offerId: Long) {
            context.getSharedPreferences("ussd_template_exhaustion", Context.MODE_PRIVATE)
                .edit()
                .putInt("switch_count_$offerId", 2)
                .putLong("last_switch_$offerId", System.currentTimeMillis())
                .apply()
        }

        /**
         * Each call bumps the count and stamps the time; the second call returns 2, the point at
         * which isTemplateExhausted starts reporting true.
         */
        fun incrementSwitchCount(context: Context, offerId: Long): Int {
            val prefs: SharedPreferences = context.getSharedPreferences("ussd_template_exhaustion", Context.MODE_PRIVATE)
            val count = prefs.getInt("switch_count_$offerId", 0) + 1
            prefs.edit()
                .putInt("switch_count_$offerId", count)
                .putLong("last_switch_$offerId", System.currentTimeMillis())
                .apply()
            return count
        }

        fun anyOf(first: Boolean, second: Boolean): Boolean = first || second

        /**
         * Removes both keys, so the offer starts from a count of 0 with no last-switch time.
         */
        fun resetTemplateExhaustion(context: Context, offerId: Long) {
            context.getSharedPreferences("ussd_template_exhaustion", Context.MODE_PRIVATE)
                .edit()
                .remove("switch_count_$offerId")
                .remove("last_switch_$offerId")
                .apply()
        }

        /**
         * Unlike matchMenuLabel, this checks a plain case-insensitive substring and returns the
         * number of the first matching numbered line without any ambiguity check; an empty keyword
         * matches every line, so the first numbered line is returned.
         */
        fun findMenuOption(menuText: String, keyword: String): String? {
            menuText.split("\n").forEach { line ->
                if (line.contains(keyword, ignoreCase = true)) {
                    // The number must be followed by a separator or whitespace: "2) Weekly" and
                    // "12 Data" give "2" and "12", while "1Daily" gives no match and the search
                    // continues with the next line.
                    val opt = Regex("""^\s*(\d+)\s*[.:)\-\s]""").find(line.trim())
                    if (opt != null) return opt.groupValues[1]
                }
            }
            return null
        }
    }
}
