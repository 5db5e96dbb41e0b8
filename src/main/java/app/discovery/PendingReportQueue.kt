package app.discovery

import android.content.Context
import app.diagnostics.AppLogger
import app.network.ApiClient
import org.json.JSONObject

/**
 * Job reports the master could not take, kept (SharedPreferences `pending_reports`) until it can
 * be reached again: final results go to `/api/jobs/complete`, RETRYING and CONFIRMING to
 * `/api/jobs/update`.
 */
class PendingReportQueue(private val context: Context) {
    private val prefs = context.getSharedPreferences("pending_reports", Context.MODE_PRIVATE)

    fun enqueue(jobId: String, status: String, payload: JSONObject, baseUrl: String?) {
        val report = JSONObject().put("job_id", jobId).put("status", status).put("payload", payload).put("base_url", baseUrl ?: "")
        // One report per job and status; a newer one replaces the older
        prefs.edit().putString("$jobId|$status", report.toString()).apply()
        AppLogger.info("PendingReportQueue", "Queued $status report for job $jobId", "NETWORK")
    }

    /** Sends every kept report to [baseUrl]; each one the master accepts is dropped. */
    fun flush(baseUrl: String, workerId: String) {
        if (baseUrl.isEmpty()) return
        val api = ApiClient(context)
        for ((key, value) in prefs.all) {
            val report = JSONObject(value as? String ?: continue)
            val jobId = report.getString("job_id")
            val payload = report.getJSONObject("payload")
            val done: (Boolean, String?) -> Unit = { ok, _ -> if (ok) prefs.edit().remove(key).apply() }
            when (val status = report.getString("status")) {
                "RETRYING", "CONFIRMING" -> api.updateJob(baseUrl, jobId, status, payload, done)
                else -> api.completeJob(
                    baseUrl, jobId, payload.optString("status", status), payload.optString("error_type").ifBlank { null },
                    payload.optString("message").ifBlank { null }, payload.optDouble("commission", 0.0),
                    payload.optString("receipt").ifBlank { null },
                    matchedOfferId = payload.optLong("matched_offer_id").takeIf { it > 0 }, workerId = workerId, callback = done
                )
            }
        }
    }
}
