/*
 * Builds requests for a fixed set of server endpoints, with JSON bodies or query strings, and
 * hands back each outcome through a callback that receives a success flag and either the response
 * body or an error text. Every public method first normalizes the base URL; a blank URL ends the
 * call at once, and the callback gets "Empty server URL" on the caller's own thread. Otherwise the
 * request goes to enqueueRequest, which runs it synchronously on a new thread through the one
 * shared OkHttpClient, so the callback then runs on that background thread. The client is chosen
 * once, at construction, and releaseResources tears down its pool and dispatcher.
 */
package app.network

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * OkHttpClient wrapper for server communication.
 *
 * When context is provided, the HTTP client is automatically configured
 * to use WiFi network (via NetworkHelper).
 */
class ApiClient(context: Context?) {
    
    /**
     * With a context, the client comes from NetworkHelper, which also uses 15-second timeouts and
     * routes sockets through a WiFi network's socket factory when one is found. Without a context,
     * a plain client with the same timeouts is built, so ApiClient can be created where no Context
     * exists.
     */
    private val client: OkHttpClient = if (context != null) {
        NetworkHelper.createHttpClient(context)
    } else {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
    
    /**
     * Shared by every POST body in this class, so all JSON is sent as UTF-8 with the same content
     * type.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    
    /**
     * Register device with server.
     */
    fun registerDevice(
        baseUrl: String,
        deviceId: String,
        deviceName: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("device_id", deviceId)
            put("device_name", deviceName)
        }
        
        // The JSON is serialized here on the caller's thread. Only the network exchange runs on
        // the background thread started by enqueueRequest, so this method returns before any
        // response arrives.
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/register")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Poll for jobs from server.
     */
    fun pollJobs(
        baseUrl: String,
        workerId: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        // workerId is put into the query string unchanged, so it must already be URL-safe. No body
        // is set, so the builder's default GET method is used.
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/poll?worker_id=$workerId")
            .build()
        
        enqueueRequest(request, callback)
    }

    /**
     * Sends the ids as a JSON array under order_ids; an empty list is still sent, as an empty
     * array, for the server to handle.
     */
    fun cancelOrders(
        baseUrl: String,
        orderIds: List<Long>,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            // JSONArray built from the List<Long> writes the ids as JSON numbers, in list order,
            // e.g. [12,15].
            put("order_ids", org.json.JSONArray(orderIds))
        }
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/chat/orders/cancel")
            .post(body)
            .build()
        enqueueRequest(request, callback)
    }

    /**
     * job_id and receipt are each left out when null, while reason is always sent. If both
     * identifiers are null, the body holds only the reason.
     */
    fun cancelJob(
        baseUrl: String,
        jobId: String?,
        receipt: String?,
        reason: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            if (jobId != null) put("job_id", jobId)
            if (receipt != null) put("receipt", receipt)
            put("reason", reason)
        }
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/cancel")
            .post(body)
            .build()
        enqueueRequest(request, callback)
    }

    /**
     * Same body shape as cancelOrders; only the endpoint differs.
     */
    fun deleteOrders(
        baseUrl: String,
        orderIds: List<Long>,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("order_ids", org.json.JSONArray(orderIds))
        }
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/chat/orders/delete")
            .post(body)
            .build()
        enqueueRequest(request, callback)
    }
    
    /**
     * Forward an incoming chat message to the server.
     */
    fun sendIncomingChat(
        baseUrl: String,
        sender: String,
        body: String,
        workerId: String,
        chatVisibleOfferIds: List<Long>,
        paymentOption: String,
        orderExpiryMinutes: Int,
        directOrderEnabled: Boolean,
        menuKeywordEnabled: Boolean,
        supportContact: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("sender", sender)
            put("body", body)
            put("worker_id", workerId)
            // An empty list leaves the key out entirely instead of sending [], so the server sees
            // an absent field rather than an empty one.
            if (chatVisibleOfferIds.isNotEmpty()) put("chat_visible_offer_ids", org.json.JSONArray(chatVisibleOfferIds))
            put("payment_option", paymentOption)
            put("order_expiry_minutes", orderExpiryMinutes)
            put("direct_order_enabled", directOrderEnabled)
            put("menu_keyword_enabled", menuKeywordEnabled)
            put("support_contact", supportContact)
        }
        // Named requestBody because the String parameter body, the chat text, is still in scope
        // here.
        val requestBody = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/chat/incoming")
            .post(requestBody)
            .build()
        enqueueRequest(request, callback)
    }

    /**
     * Fetch the offer list from the server.
     */
    fun fetchOffers(
        baseUrl: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val request = Request.Builder()
            .url("$normalizedUrl/api/offers")
            .get()
            .build()

        // GET with no query parameters; the offer list comes back as the raw response string for
        // the caller to parse.
        enqueueRequest(request, callback)
    }

    /**
     * Send heartbeat to server.
     */
    fun sendHeartbeat(
        baseUrl: String,
        workerId: String,
        stats: JSONObject?,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("worker_id", workerId)
            // Device clock in epoch milliseconds, taken when the body is built on the caller's
            // thread rather than when the thread actually sends it.
            put("timestamp", System.currentTimeMillis())
            // stats is nested as a JSON object under its own key, not merged into the top level.
            if (stats != null) put("stats", stats)
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/heartbeat")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Create a new job on the server, with the transaction details
     * sent as a nested 'transaction' object.
     */
    fun createJob(
        baseUrl: String,
        ussdCode: String,
        msisdn: String,
        receipt: String?,
        amountCents: Long,
        offerId: Long,
        customerName: String? = null,
        isRetry: Boolean = false,
        rawMessage: String? = null,
        workerCompleted: Boolean = false,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("ussd_code", ussdCode)
            if (rawMessage != null) put("raw_message", rawMessage)
            // At the top level msisdn appears only when non-empty, but the nested transaction
            // object below always carries it, even as an empty string.
            if (msisdn.isNotEmpty()) put("msisdn", msisdn)
            if (receipt != null) put("receipt", receipt)
            put("is_retry", isRetry)
            // worker_completed is sent only when true, whereas is_retry is always present, true or
            // false.
            if (workerCompleted) put("worker_completed", true)
            
            val tx = JSONObject().apply {
                put("receipt", receipt)
                put("amount_cents", amountCents)
                put("msisdn", msisdn)
                if (customerName != null) put("customer_name", customerName)
                put("offer_id", offerId)
                // received_at is the device's epoch-millisecond time when this body is built, not
                // the time the server receives it.
                put("received_at", System.currentTimeMillis())
            }
            put("transaction", tx)
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/create")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Disconnect worker from server.
     */
    fun disconnectWorker(
        baseUrl: String,
        workerId: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("worker_id", workerId)
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/disconnect")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Fetch customer history.
     * Uses cursor-based pagination.
     * @param baseUrl Server URL
     * @param sinceId Cursor for pagination
     * @param sincePhone Phone cursor for pagination
     * @param limit Max records to fetch
     * @param reqId Request ID
     * @param callback Response handler
     */
    fun fetchCustomers(
        baseUrl: String,
        sinceId: Long,
        sincePhone: String,
        limit: Int,
        reqId: Int,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        // Only the phone cursor needs encoding, because the other query values are numbers. For
        // example, "+123" becomes "%2B123", since a raw plus would be read as a space in a query
        // string; an empty phone gives "since_phone=".
        val encodedPhone = java.net.URLEncoder.encode(sincePhone, "UTF-8")
        val url = "$normalizedUrl/api/customers?since=$sinceId&since_phone=$encodedPhone&limit=$limit&req_id=$reqId"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Complete Job (worker uses after job execution complete).
     * @param baseUrl Server URL
     * @param jobId Job ID
     * @param status Status
     * @param errorType Type of error (if failed)
     * @param errorMessage Error message (if failed)
     * @param commission Commission (if success)
     * @param receipt Receipt (if receipt exists)
     * @param keywordTemplate Template for keyword discovery
     * @param keywordOfferId Offer ID for keyword discovery
     * @param matchedOfferId Offer ID matched by the app
     * @param workerId Worker ID
     * @param callback Response callback
     */
    fun completeJob(
        baseUrl: String,
        jobId: String,
        status: String,
        errorType: String? = null,
        errorMessage: String? = null,
        commission: Double = 0.0,
        receipt: String? = null,
        keywordTemplate: String? = null,
        keywordOfferId: Long? = null,
        matchedOfferId: Long? = null,
        workerId: String? = null,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("job_id", jobId)
            put("status", status)
            if (errorType != null) put("error_type", errorType)
            if (errorMessage != null) put("error_message", errorMessage)
            // The default 0.0, and any negative value, leaves the field out, so only a positive
            // commission is reported.
            if (commission > 0) put("commission", commission)
            if (receipt != null) put("receipt", receipt)
            // Keyword discovery fields
            if (keywordTemplate != null && keywordOfferId != null) {
                // Both keyword fields are sent together or not at all. A template without an offer
                // id, or an id without a template, drops both.
                put("keyword_discovered_template", keywordTemplate)
                put("keyword_offer_id", keywordOfferId)
            }
            if (matchedOfferId != null) put("matched_offer_id", matchedOfferId)
            // A null, empty or whitespace-only workerId such as "  " omits the field rather than
            // sending a blank id.
            if (!workerId.isNullOrBlank()) put("worker_id", workerId)
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/complete")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Return Job to the server (reason: worker_no_offers).
     * @param baseUrl Server URL
     * @param jobId Job ID
     * @param workerId Worker ID
     * @param callback Response callback
     */
    fun returnJob(
        baseUrl: String,
        jobId: String,
        workerId: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("job_id", jobId)
            put("worker_id", workerId)
            // The reason is fixed, so this endpoint can only report that the worker had no offers
            // for the job.
            put("reason", "worker_no_offers")
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/return")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Report a commission message to the server.
     * @param baseUrl Server URL
     * @param receipt Receipt
     * @param amountCents Amount in cents
     * @param msisdn Customer number
     * @param message Raw message text
     * @param callback Response callback
     */
    fun reportCommission(
        baseUrl: String,
        receipt: String?,
        amountCents: Long,
        msisdn: String?,
        message: String?,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            // receipt, msisdn and message are passed to put as they come, with no null checks,
            // unlike the conditional puts in createJob and completeJob.
            put("receipt", receipt)
            put("amount_cents", amountCents)
            put("msisdn", msisdn)
            put("message", message)
            // Device epoch milliseconds at build time, the same clock used for received_at and the
            // heartbeat timestamp.
            put("reported_at", System.currentTimeMillis())
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/commission")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Update template for an offer on server.
     * @param baseUrl Server URL
     * @param offerId Offer ID
     * @param template Template to update
     * @param callback Response callback
     */
    fun updateOfferTemplate(
        baseUrl: String,
        offerId: Long,
        template: String,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("offer_id", offerId)
            put("template", template)
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/offers/template")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }
    
    /**
     * Update Job status.
     */
    fun updateJob(
        baseUrl: String,
        jobId: String,
        status: String,
        result: JSONObject?,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        val normalizedUrl = normalizeBaseUrl(baseUrl)
        if (normalizedUrl == null) {
            callback(false, "Empty server URL")
            return
        }
        val json = JSONObject().apply {
            put("job_id", jobId)
            put("status", status)
            // The result object is nested as is under "result" and is left out when null.
            if (result != null) put("result", result)
        }
        
        val body = json.toString().toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url("$normalizedUrl/api/jobs/update")
            .post(body)
            .build()
        
        enqueueRequest(request, callback)
    }

    private fun normalizeBaseUrl(baseUrl: String): String? {
        if (baseUrl.isBlank()) return null
        val trimmed = baseUrl.trim()
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        if (trimmed.matches(Regex("^\\d+\\.\\d+\\.\\d+\\.\\d+.*"))) {
            return "http://$trimmed"
        }
        return "http://$trimmed"
    }
    
    private fun enqueueRequest(
        request: Request,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        // Starts one new thread per request instead of using OkHttp's own enqueue. The callback
        // therefore runs on that thread, and a caller that touches UI state must switch threads
        // itself.
        Thread {
            executeRequest(request, callback)
        }.start()
    }
    
    private fun executeRequest(
        request: Request,
        callback: (success: Boolean, response: String?) -> Unit
    ) {
        // Set just before the callback runs. If the callback itself throws, or closing the
        // response fails after a result was delivered, the catch blocks see the flag and do not
        // call the callback a second time.
        var reported = false
        try {
            // use closes the response, and with it the connection's stream, whichever branch runs
            // or throws.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // Reads the whole body into memory as a string. A success with no body object
                    // reaches the callback as (true, null).
                    val body = response.body?.string()
                    reported = true
                    callback(true, body)
                } else {
                    reported = true
                    // Any non-2xx status is reduced to its code, e.g. "Error: 404", and the
                    // response body is not passed on.
                    callback(false, "Error: ${response.code}")
                }
            }
        } catch (e: IOException) {
            // Covers connection failures and timeouts. The message passed on can be null.
            if (!reported) callback(false, e.message)
        } catch (e: Throwable) {
            // Anything else, including runtime exceptions, is reported as a failure if no result
            // was delivered yet, rather than ending the thread uncaught.
            if (!reported) callback(false, "Unexpected error: ${e.message}")
        }
    }
    
    /**
     * Clean up resources.
     */
    fun releaseResources() {
        try {
            // Closes the pooled connections. Any exception during teardown is swallowed, so this
            // never throws to the caller.
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        } catch (e: Exception) {
            // Cleanup failures are ignored
        }
    }
}
