package app.diagnostics

import app.settings.AppSettings
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.OfferEntity
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds a plain-text diagnostic report and exposes it for sharing through a content URI.
 */
class DiagnosticReporter(
    private val context: Context,
    private val dateFormat: SimpleDateFormat
) {
    companion object {
        /** Reads the configured app mode, defaulting to STANDALONE. */
        fun getAppMode(context: Context): String {
            // getString's result is nullable in Kotlin, so the default is repeated after the
            // elvis.
            return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("app_mode", "STANDALONE") ?: "STANDALONE"
        }

        /**
         * Resolves an id to its offer name; an id not in the list prints as "ID:<id>", e.g. 42
         * becomes "ID:42".
         */
        private fun findOfferName(offers: List<OfferEntity>, offerId: Long): String {
            return offers.firstOrNull { it.id == offerId }?.name ?: "ID:$offerId"
        }
    }

    // ========================================================================
    // Auto-Pilot Settings
    // ========================================================================

    private suspend fun appendAutoPilotSettings(
        sb: StringBuilder,
        db: AppDatabase
    ) {
        val store = AppSettings.SettingsStore
        // If the offer table can't be read, the report still renders: target names fall back to
        // "ID:n" and the top-up and fallback lists come out empty.
        val offers = try {
            db.offerDao().getAll()
        } catch (_: Exception) { emptyList() }

        // A failure partway keeps the lines already written and appends the error message instead
        // of the remaining settings.
        try {
            sb.appendLine("--- Already Recommended Handling ---")

            // Auto Top-Up
            val topupEnabled = store.isAutoTopupEnabled(context)
            sb.appendLine("Auto Top-Up:          ${if (topupEnabled) "ON" else "OFF"}")
            if (topupEnabled) {
                // Only offers with at least one top-up target are listed; their targets are read
                // again below for each listed offer.
                val topupOffers = offers.filter { store.getTopupTargets(context, it.id).isNotEmpty() }
                topupOffers.forEach { offer ->
                    val targetIds = store.getTopupTargets(context, offer.id)
                    // Targets are pairs whose first element is the target offer id; only that id
                    // is resolved and shown.
                    val targetNames = targetIds.joinToString(", ") { findOfferName(offers, it.first) }
                    sb.appendLine("  ${offer.name} -> [$targetNames]")
                }
                if (topupOffers.isEmpty()) {
                    sb.appendLine("  (no offers configured with top-up targets)")
                }
            }

            // Auto Fallback
            val fallbackEnabled = store.isAutoFallbackEnabled(context)
            sb.appendLine("Auto Fallback:        ${if (fallbackEnabled) "ON" else "OFF"}")
            if (fallbackEnabled) {
                val fallbackOffers = offers.filter { store.getFallbackTargets(context, it.id).isNotEmpty() }
                fallbackOffers.forEach { offer ->
                    val targetIds = store.getFallbackTargets(context, offer.id)
                    val targetNames = targetIds.joinToString(", ") { findOfferName(offers, it.first) }
                    sb.appendLine("  ${offer.name} -> [$targetNames]")
                }
                if (fallbackOffers.isEmpty()) {
                    sb.appendLine("  (no offers configured with fallback targets)")
                }
            }

            // Auto Reschedule
            val rescheduleEnabled = store.isAutoRescheduleEnabled(context)
            sb.appendLine("Auto Reschedule:      ${if (rescheduleEnabled) "ON" else "OFF"}")
            if (rescheduleEnabled) {
                val time = store.getRescheduleTime(context)
                sb.appendLine("  Time:     $time")
                val maxDays = store.getRescheduleMaxDays(context)
                sb.appendLine("  Max Days: $maxDays")
                val offerIds = store.getRescheduleOfferIds(context)
                if (offerIds.isNotEmpty()) {
                    val offerNames = offerIds.joinToString(", ") { findOfferName(offers, it) }
                    sb.appendLine("  Offers:   $offerNames")
                } else {
                    // An empty id list is shown as "(all)" rather than left blank.
                    sb.appendLine("  Offers:   (all)")
                }
            }
            sb.appendLine()

            // Unmatched Payment Recovery
            sb.appendLine("--- Unmatched Payment Recovery ---")
            val unmatchedEnabled = store.isUnmatchedTopupEnabled(context)
            sb.appendLine("Enabled:              ${if (unmatchedEnabled) "ON" else "OFF"}")
            if (unmatchedEnabled) {
                val maxPayment = store.getUnmatchedMaxPaymentAmount(context)
                sb.appendLine("  Max Payment:   KES $maxPayment")
                val maxGap = store.getUnmatchedMaxTopUpGap(context)
                sb.appendLine("  Max Top-Up Gap: KES $maxGap")
                val maxOptions = store.getUnmatchedMaxOptions(context)
                sb.appendLine("  Max Options:   $maxOptions")
            }
        } catch (e: Exception) {
            sb.appendLine("Error reading auto-pilot settings: ${e.message}")
        }
    }

    // ========================================================================
    // File I/O & Sharing
    // ========================================================================

    suspend fun getShareUri(): Uri? = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher; any failure building, saving or sharing yields null instead
        // of throwing.
        try {
            val content = buildReport()
            val file = saveReport(content)
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and null is returned.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            null
        }
    }
}
