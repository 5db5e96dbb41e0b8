/*
 * Keeps pending confirmations as one JSON array string in private shared preferences, and matches
 * an incoming SMS body against them by phone number. Every call re-reads the whole array, and each
 * write replaces it entirely. findPendingMatch ignores entries older than five minutes, and
 * removePending deletes entries by transaction id. Old entries are never pruned by age.
 */
package app.discovery

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent store for pending confirmations (transaction -> msisdn), kept in shared preferences.
 */
object SmsConfirmationStore {
    private const val PREFS_NAME = "sms_confirmation_pending"
    private const val KEY_PENDING = "pending_confirmations"

    /**
     * serverUrl is null when it was saved as null, because it is stored as "" and turned back into
     * null on read.
     */
    data class PendingConfirmation(
        val transactionId: Long,
        val msisdn: String,
        val jobId: String,
        val serverUrl: String?,
        val createdAt: Long
    )

    /**
     * Appends without checking for duplicates, so saving the same transaction twice leaves two
     * entries. apply() writes the change to disk asynchronously.
     */
    fun savePending(context: Context, transactionId: Long, msisdn: String, jobId: String, serverUrl: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = getJsonArray(prefs.getString(KEY_PENDING, null))

        val item = JSONObject()
        item.put("transactionId", transactionId)
        item.put("msisdn", msisdn)
        item.put("jobId", jobId)
        item.put("serverUrl", serverUrl ?: "")
        item.put("createdAt", System.currentTimeMillis())

        jsonArray.put(item)
        prefs.edit().putString(KEY_PENDING, jsonArray.toString()).apply()
    }

    /**
     * Returns the first match in insertion order. For example, "+254700000001" and "0700000001"
     * both reduce to "700000001", so a body containing that substring matches either one.
     */
    fun findPendingMatch(context: Context, smsBody: String): PendingConfirmation? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = getJsonArray(prefs.getString(KEY_PENDING, null))

        val now = System.currentTimeMillis()
        // Match on the msisdn appearing in the SMS body, with or without its country prefix.
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            val createdAt = obj.optLong("createdAt", 0L)
            // 5 * 60 * 1000 = 300000 ms. An entry with no createdAt reads as 0 and is therefore
            // always skipped.
            if (now - createdAt > 5 * 60 * 1000) continue // ignore old pendings

            val msisdn = obj.optString("msisdn", "")
            if (msisdn.isNotBlank() && (smsBody.contains(msisdn.removePrefix("+254").removePrefix("254").removePrefix("0")) || smsBody.contains(msisdn))) {
                return PendingConfirmation(
                    transactionId = obj.optLong("transactionId"),
                    msisdn = msisdn,
                    jobId = obj.optString("jobId"),
                    serverUrl = obj.optString("serverUrl").ifEmpty { null },
                    createdAt = createdAt
                )
            }
        }
        return null
    }

    /**
     * Rebuilds the array without any entry carrying this id. Elements that are not objects are
     * dropped as well.
     */
    fun removePending(context: Context, transactionId: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val jsonArray = getJsonArray(prefs.getString(KEY_PENDING, null))
        val newArr = JSONArray()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i) ?: continue
            if (obj.optLong("transactionId") != transactionId) newArr.put(obj)
        }
        prefs.edit().putString(KEY_PENDING, newArr.toString()).apply()
    }

    /**
     * Null, blank or unparsable data yields an empty array, so corrupt data is overwritten at the
     * next write.
     */
    private fun getJsonArray(raw: String?): JSONArray {
        if (raw.isNullOrBlank()) return JSONArray()
        return try { JSONArray(raw) } catch (e: Exception) { JSONArray() }
    }
}
