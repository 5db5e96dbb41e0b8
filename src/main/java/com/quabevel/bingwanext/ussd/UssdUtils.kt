/*
 * Classifies USSD reply text into UssdResult values using case-insensitive phrase checks. It also
 * has helpers that pick a SIM subscription, read the USSD delay setting and normalize phone
 * numbers. classify runs the is* predicates in a fixed order and returns the first one that
 * matches. Every predicate returns false for blank input, so blank text ends as UNKNOWN.
 * chooseSimSlot reads two settings flows and passes a slot index to getSubscriptionIdForSlot; the
 * object holds no mutable state.
 */
package com.quabevel.bingwanext.ussd

import android.content.Context
import android.telephony.SubscriptionManager
import app.settings.AppSettings
import java.util.regex.Pattern
import kotlinx.coroutines.flow.first

object UssdUtils {
    /**
     * Used with find, so a listed phrase may appear anywhere in the reply, and the trailing .*
     * only lengthens the match. Case is ignored by both the inline flag and the compile flag. Some
     * alternatives require digits in fixed shapes, such as an amount with exactly two decimals or
     * a number of 10 to 13 digits.
     */
    private val RESPONSE_PATTERN = Pattern.compile(
        "(?i)\\b(Kindly wait as we process your request|Kindly wait while we process your request|You have successfully purchased|You have transferred \\d+\\.\\d{2} KSH from your account to|You have transferred \\d+ Bonga Points to|Airtime Bal|Tafadhali subiri tunaposhughulikia ombi lako|Message Sent|Message has been sent successfully|Umetuma shilingi \\d+\\.\\d{2}|Recommendation for \\d{10,13} submitted successfully|Thank you for choosing Safaricom|Your request has been received|Your request is being processed|Umenunua|Asante kwa kutumia Safaricom|Your request is complete|Transaction successful).*",
        Pattern.CASE_INSENSITIVE
    )
    private const val TAG = "UssdUtils"

    fun classify(response: String): UssdResult {
        // Order decides overlaps. A reply containing "low balance" passes both the airtime and
        // balance checks and becomes INSUFFICIENT_AIRTIME. A reply with "has already been
        // recommended" stops at ALREADY_RECOMMENDED before isRecommendationFailed is reached.
        // Success is checked last, so any failure phrase outranks words like "processed".
        return when {
            isInsufficientAirtime(response) -> UssdResult.INSUFFICIENT_AIRTIME
            isInsufficientBalance(response) -> UssdResult.INSUFFICIENT_BALANCE
            isConnectionProblem(response) -> UssdResult.CONNECTION_PROBLEM
            isServiceUnavailable(response) -> UssdResult.SERVICE_UNAVAILABLE
            isTryAgainLater(response) -> UssdResult.TRY_AGAIN_LATER
            isOkoaJahaziFailure(response) -> UssdResult.OKOA_JAHAZI_FAILURE
            isAlreadyRecommended(response) -> UssdResult.ALREADY_RECOMMENDED
            isRecommendationFailed(response) -> UssdResult.RECOMMENDATION_FAILED
            isExcessiveSqls(response) -> UssdResult.EXCESSIVE_SQLS
            isApplicationError(response) -> UssdResult.APPLICATION_ERROR
            isPrivacyConsentRequired(response) -> UssdResult.PRIVACY_CONSENT_REQUIRED
            isSuccess(response) -> UssdResult.SUCCESS
            else -> UssdResult.UNKNOWN
        }
    }

    // Returns the subscription id of the SIM chosen in settings, or null when neither or both are chosen
    suspend fun chooseSimSlot(context: Context, settings: AppSettings): Int? {
        // first() takes the current value of each settings flow, suspending until one is emitted.
        val useSim1 = settings.sim1RunUssd.first()
        val useSim2 = settings.sim2RunUssd.first()
        return when {
            // Slot indices are zero-based, so SIM 1 maps to slot 0 and SIM 2 to slot 1.
            useSim1 && !useSim2 -> getSubscriptionIdForSlot(context, 0)
            useSim2 && !useSim1 -> getSubscriptionIdForSlot(context, 1)
            else -> null
        }
    }

    fun getSubscriptionIdForSlot(context: Context, simSlotIndex: Int): Int? {
        return try {
            val sm = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // The active list can be null, which leaves info null, so the method returns null. It
            // also returns null when no active subscription sits in the requested slot.
            val list = sm.activeSubscriptionInfoList
            val info = list?.find { it.simSlotIndex == simSlotIndex }
            if (info == null) {
                val summary = list?.map { "id=${it.subscriptionId} slot=${it.simSlotIndex}" } ?: "null (permission?)"
                summary.toString()
            }
            info?.subscriptionId
        } catch (e: SecurityException) {
            e.message
            null
        } catch (e: Exception) {
            e.message
            null
        }
    }

    fun getUssdSpeedDelay(context: Context): Long {
        val prefs = context.getSharedPreferences("quabevel_settings_simple", Context.MODE_PRIVATE)
        // The delay is stored as an Int in milliseconds, defaults to 100 when unset, and is
        // widened to Long for the caller.
        return prefs.getInt("ussd_speed_delay_ms", 100).toLong()
    }

    fun isAlreadyRecommended(response: String): Boolean {
        if (response.isBlank()) return false
        return response.contains("already been recommended", ignoreCase = true)
    }

    fun isApplicationError(response: String): Boolean {
        if (response.isBlank()) return false
        val lower = response.trim().lowercase()
        val hasErrorFromApp = response.contains("Error from Application", ignoreCase = true)
        // A reply that is only one to three digits, optionally followed by whitespace and "ok",
        // also counts as an application error: "12" and "5 ok" match, "1234" does not. Trimming
        // first lets surrounding whitespace through.
        val isSafaricomBarePrompt = lower.matches(Regex("^\\d{1,3}(\\s+ok)?$"))
        return hasErrorFromApp || isSafaricomBarePrompt
    }

    fun isConnectionProblem(response: String): Boolean {
        if (response.isBlank()) return false
        return response.contains("Connection problem", ignoreCase = true)
    }

    fun isExcessiveSqls(response: String): Boolean {
        if (response.isBlank()) return false
        return response.contains("Excessive SQLs", ignoreCase = true)
    }

    fun isInsufficientAirtime(response: String): Boolean {
        if (response.isBlank()) return false
        val lower = response.lowercase()
        // The patterns are lowercase because they are compared against the lowercased reply, and a
        // single substring hit is enough.
        val patterns = listOf(
            "do not have sufficient airtime",
            "don't have sufficient airtime",
            "insufficient airtime",
            "do not have enough airtime",
            "don't have enough airtime",
            "insufficient credit",
            "not enough airtime",
            "low balance",
            "huna kredo",
            "kredo haitoshi",
            "airtime is insufficient",
            "choose another payment option"
        )
        return patterns.any { lower.contains(it) }
    }

    fun isInsufficientBalance(response: String): Boolean {
        if (response.isBlank()) return false
        val lower = response.lowercase()
        val patterns = listOf(
            "insufficient account balance",
            "insufficient balance",
            "low balance",
            "do not have enough balance",
            "don't have enough balance"
        )
        return patterns.any { lower.contains(it) }
    }

    fun isOkoaJahaziFailure(response: String): Boolean {
        if (response.isBlank()) return false
        return response.contains("has Okoa Jahazi and cannot receive bundles", ignoreCase = true)
    }

    fun isPrivacyConsentRequired(response: String): Boolean {
        if (response.isBlank()) return false
        val hasDataPrivacyStatement = response.contains("Data Privacy Statement", ignoreCase = true)
        // Both words only need to appear somewhere in the text, not next to each other.
        val proceedByPrivacy = response.contains("proceeding", ignoreCase = true) && response.contains("Privacy", ignoreCase = true)
        return hasDataPrivacyStatement || proceedByPrivacy
    }

    fun isRecommendationFailed(response: String): Boolean {
        if (response.isBlank()) return false
        val lower = response.lowercase()
        return lower.contains("recommendation failed") || lower.contains("has already been recommended")
    }

    fun isServiceUnavailable(response: String): Boolean {
        if (response.isBlank()) return false
        // The two words may appear anywhere and in either order, so "Unavailable: Service X" also
        // matches.
        val hasServiceUnavailable = response.contains("Service", ignoreCase = true) &&
                response.contains("Unavailable", ignoreCase = true)
        val hasCurrentlyUnavailable = response.contains("currently unavailable", ignoreCase = true)
        return hasServiceUnavailable || hasCurrentlyUnavailable
    }

    fun isSuccess(response: String): Boolean {
        if (response.isBlank()) return false
        val lower = response.lowercase()
        val patterns = listOf(
            "successfully", "successful", "message sent", "kindly wait",
            "subiri", "asante", "request received", "processed"
        )
        val matcher = RESPONSE_PATTERN.matcher(response)
        // The substring list widens the regex. A broad word such as "subiri" or "processed" alone
        // counts as success when no earlier check in classify matched.
        return matcher.find() || patterns.any { lower.contains(it) }
    }

    fun isTryAgainLater(response: String): Boolean {
        if (response.isBlank()) return false
        // The first phrase must match exactly apart from case, including its punctuation and
        // spacing.
        val hasTryAgainLater = response.contains("Sorry we are not able to process your request right now. Please try again later", ignoreCase = true)
        val hasErrorProcessing = response.contains("error processing your request", ignoreCase = true)
        return hasTryAgainLater || hasErrorProcessing
    }

    fun normalizePhoneNumber(phoneNumber: String?): String {
        if (phoneNumber.isNullOrBlank()) return "254700000000"
        return when {
            // Each of these branches yields a leading 0 plus nine characters and drops anything
            // beyond them. "+254123456789" gives "0123456789", "254123456789" gives "0123456789",
            // and "0123456789xy" keeps its first ten characters. Only the nine-digit branch checks
            // that the characters are digits.
            phoneNumber.startsWith("+254") && phoneNumber.length >= 13 -> "0${phoneNumber.substring(4, 13)}"
            phoneNumber.startsWith("254") && phoneNumber.length >= 12 -> "0${phoneNumber.substring(3, 12)}"
            phoneNumber.startsWith("0") && phoneNumber.length >= 10 -> phoneNumber.substring(0, 10)
            // A bare nine-digit number gets a 0 prefix, so "123456789" becomes "0123456789".
            phoneNumber.length == 9 && phoneNumber.matches(Regex("\\d{9}")) -> "0$phoneNumber"
            else -> {
                if (phoneNumber.length == 10) {
                    phoneNumber.matches(Regex("\\d{10}"))
                }
                // Anything else, such as a short number or one containing other characters, is
                // returned unchanged.
                phoneNumber
            }
        }
    }

}
