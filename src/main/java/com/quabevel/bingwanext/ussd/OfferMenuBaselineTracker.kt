/*
 * Learns, for one offer at a time, which label each numbered option had in a menu text, and later
 * checks new menus against those stored labels. startOffer must run first, because every method
 * except deleteBaselinesForOffer returns early or reports no baseline while no offer is set.
 * recordMenu adds label guesses to an in-memory pending list. saveBaselines writes that list to
 * the database as confirmed, but only if the offer has no baselines yet. verifyBaseline reads a
 * stored row by offer and option index and compares labels after normalizing them;
 * clearUnconfirmedBaselines drops the pending list.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import android.util.Log
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.dao.OfferMenuBaselineDao
import com.quabevel.bingwanext.data.local.entity.OfferMenuBaselineEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfferMenuBaselineTracker(private val context: Context) {
    companion object {
        private const val TAG = "OfferMenuBaselineTracker"
    }
    
    /**
     * Opened on first use, so creating a tracker does not touch the database.
     */
    private val daoLazy: OfferMenuBaselineDao by lazy { 
        DatabaseProvider.get(context).offerMenuBaselineDao()
    }
    
    /**
     * Set only by startOffer; it scopes every pending and stored baseline.
     */
    private var currentOfferId: Long? = null
    /**
     * Held only in memory until saveBaselines inserts it or startOffer or
     * clearUnconfirmedBaselines drops it.
     */
    private val recordedBaselines = mutableListOf<OfferMenuBaselineEntity>()
    
    data class MenuComparisonResult(
        val hasBaseline: Boolean,
        val isMatch: Boolean,
        val expectedLabel: String?,
        val actualLabel: String?,
        val optionSent: String?,
        val mismatchDetails: String?
    )

    /**
     * The forms a numbered option can take, e.g. "2" gives "2:", "2.", "2)" and "2 ".
     */
    private fun optionTokens(option: String): List<String> = listOf(
        "$option:",
        "$option.",
        "$option)",
        "$option "
    )

    private fun hasOptionToken(text: String, option: String): Boolean {
        val lower = text.lowercase()
        return optionTokens(option).any { lower.contains(it.lowercase()) }
    }

    /**
     * Tries three passes in order: a line that starts with the token, then two regexes over the
     * menu flattened to one line. The first result longer than one character wins, cut to 50
     * characters.
     */
    private fun extractOptionLabel(menuText: String, option: String): String? {
        val lines = menuText.split("\n", "\r\n")
        for (line in lines) {
            val trimmed = line.trim()
            // This prefix check is case-sensitive; the regex passes below ignore case.
            val token = optionTokens(option).firstOrNull { trimmed.startsWith(it) }
            if (token != null) {
                var remainder = trimmed.substringAfter(token).trim()
                if (remainder.isNotEmpty()) {
                    // Look for the next number pattern (next option) and cut there
                    val nextOptionMatch = Regex("""\s+\d+[:\.\)]""").find(remainder)
                    if (nextOptionMatch != null) {
                        remainder = remainder.substring(0, nextOptionMatch.range.first).trim()
                    }
                }
                // A one-character label is skipped, and the search goes on to later lines and then
                // to the regexes.
                if (remainder.length > 1) {
                    return remainder.take(50)
                }
            }
        }

        val singleLine = menuText.replace("\n", " ").replace("\r", " ").replace("\\s+".toRegex(), " ")
        val escapedOption = Regex.escape(option)
        // Needs the start of the text or a space before the option and captures text without
        // digits up to the next numbered option. E.g. "Choose 1. Buy data 2. Exit" for option "1"
        // yields "Buy data"; the line pass misses it because the line starts with "Choose".
        val pattern1 = Regex("""(?:^|\s)$escapedOption[:\.\)\s]+([^0-9\n]+?)(?=\s*\d+[:\.\)\s]|\s*$)""", RegexOption.IGNORE_CASE)
        val match1 = pattern1.find(singleLine)
        if (match1 != null && match1.groupValues.size > 1) {
            val value = match1.groupValues[1].trim()
            if (value.length > 1) {
                return value.take(50)
            }
        }
        // Needs no space before the option and accepts only letters and spaces, stopping before
        // the next digit or at the end.
        val pattern2 = Regex("""$escapedOption[:\.\)]\s*([A-Za-z][A-Za-z\s]+?)(?=\s*\d|$)""", RegexOption.IGNORE_CASE)
        val match2 = pattern2.find(singleLine)
        if (match2 != null && match2.groupValues.size > 1) {
            val value = match2.groupValues[1].trim()
            if (value.length > 1) {
                return value.take(50)
            }
        }
        // Null lets recordMenu store "unknown", and makes verifyBaseline compare against an empty
        // string.
        return null
    }

    /**
     * E.g. "Buy  Data-500!" becomes "buy data500": lowercased, spaces collapsed, punctuation
     * removed.
     */
    private fun normalizeText(text: String): String {
        return text.lowercase()
            .trim()
            .replace("\\s+".toRegex(), " ")
            .replace("[^a-z0-9 ]".toRegex(), "")
            .trim()
    }

    /**
     * Removes pending entries in memory and unconfirmed rows in the database, for the current
     * offer only.
     */
    suspend fun clearUnconfirmedBaselines() {
        withContext(Dispatchers.IO) {
            val offerId = currentOfferId ?: return@withContext
            Log.d(TAG, "Clearing ${recordedBaselines.size} unconfirmed baselines")
            recordedBaselines.clear()
            // Also clear from database
            daoLazy.deleteUnconfirmedBaselines(offerId)
        }
    }

    /**
     * expectedLabel is used as the option token sent, not as a label; the label to expect comes
     * from the stored baseline.
     */
    suspend fun verifyBaseline(
        optionIndex: Int,
        expectedLabel: String,
        menuText: String
    ): MenuComparisonResult {
        return withContext(Dispatchers.IO) {
            // With no offer, the result counts as a match, so callers are not stopped.
            val offerId = currentOfferId ?: return@withContext MenuComparisonResult(
                hasBaseline = false,
                isMatch = true,
                expectedLabel = null,
                actualLabel = null,
                optionSent = expectedLabel,
                mismatchDetails = null
            )

            val baseline = daoLazy.getBaseline(offerId, optionIndex)
            if (baseline == null) {
                return@withContext MenuComparisonResult(
                    hasBaseline = false,
                    isMatch = true,
                    expectedLabel = null,
                    actualLabel = null,
                    optionSent = expectedLabel,
                    mismatchDetails = null
                )
            }

            val actualLabel = extractOptionLabel(menuText, expectedLabel)
            val expectedNormalized = normalizeText(baseline.optionLabel)
            
            // An option token missing from the menu counts as a mismatch, with no actual label.
            if (!hasOptionToken(menuText, expectedLabel)) {
                return@withContext MenuComparisonResult(
                    hasBaseline = true,
                    isMatch = false,
                    expectedLabel = expectedNormalized,
                    actualLabel = null,
                    optionSent = expectedLabel,
                    mismatchDetails = "Option '$expectedLabel' no longer exists in the menu. Expected: '$expectedNormalized'"
                )
            }

            // A label that cannot be extracted becomes an empty string, so it matches only a
            // stored label that normalizes to empty.
            val actualNormalized = normalizeText(actualLabel ?: "")
            
            if (expectedNormalized != actualNormalized) {
                return@withContext MenuComparisonResult(
                    hasBaseline = true,
                    isMatch = false,
                    expectedLabel = expectedNormalized,
                    actualLabel = actualLabel,
                    optionSent = expectedLabel,
                    mismatchDetails = "Option '$expectedLabel' changed from '$expectedNormalized' to '$actualNormalized'"
                )
            }

            // Only a verification that matches calls recordMatch on the stored row.
            daoLazy.recordMatch(baseline.id)
            
            MenuComparisonResult(
                hasBaseline = true,
                isMatch = true,
                expectedLabel = expectedNormalized,
                actualLabel = actualLabel,
                optionSent = expectedLabel,
                mismatchDetails = null
            )
        }
    }

    suspend fun saveBaselines() {
        withContext(Dispatchers.IO) {
            val offerId = currentOfferId ?: return@withContext
            if (recordedBaselines.isEmpty()) {
                Log.w(TAG, "No unconfirmed baselines to save for offer $offerId")
                return@withContext
            }

            // Check if any baselines already exist for this offer (avoid overwriting)
            if (daoLazy.hasBaseline(offerId)) {
                Log.d(TAG, "Baselines already exist for offer $offerId, skipping save")
                // Pending entries are dropped even here, so a later call cannot save them.
                recordedBaselines.clear()
                return@withContext
            }

            Log.d(TAG, "Saving ${recordedBaselines.size} baselines to database")
            // Rows are inserted already confirmed.
            val confirmedBaselines = recordedBaselines.map { it.copy(isConfirmed = true) }
            daoLazy.insertAll(confirmedBaselines)
            recordedBaselines.clear()
        }
    }

    /**
     * Not suspending and only adds to memory; nothing reaches the database until saveBaselines.
     */
    fun recordMenu(optionIndex: Int, optionSent: String, menuText: String) {
        val offerId = currentOfferId ?: return
        // Extraction uses the option that was sent; the label falls back to "unknown".
        val actualLabel = extractOptionLabel(menuText, optionSent)
        
        // Keep at most the first 500 characters of the menu text
        val menuSnippet = menuText.take(500)
        
        // Add to pending list (NOT confirmed yet)
        recordedBaselines.add(
            OfferMenuBaselineEntity(
                offerId = offerId,
                stepIndex = optionIndex,
                optionLabel = actualLabel ?: "unknown",
                optionSent = optionSent,
                menuSnapshot = menuSnippet,
                isConfirmed = false
            )
        )
    }

    /**
     * Ignores currentOfferId and deletes stored rows for any offer given.
     */
    suspend fun deleteBaselinesForOffer(offerId: Long) {
        withContext(Dispatchers.IO) {
            Log.d(TAG, "Deleting all baselines for offer $offerId")
            daoLazy.deleteBaselinesForOffer(offerId)
        }
    }

    /**
     * Pending entries from the previous offer are dropped without being saved.
     */
    fun startOffer(offerId: Long) {
        currentOfferId = offerId
        recordedBaselines.clear()
    }
}
