package com.quabevel.bingwanext.worker

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Asks the server whether the receipt may be executed; defaults to true when the field is absent. */
private fun UssdJobWorker.checkReceipt(receipt: String): Boolean {
    val url = "${this.baseUrl}/api/jobs/check-receipt?receipt=" + URLEncoder.encode(receipt, "UTF-8")
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 3_000
    conn.readTimeout = 3_000
    try {
        val body = conn.inputStream.bufferedReader().readText()
        return JSONObject(body).optBoolean("safe_to_execute", true)
    } finally {
        conn.disconnect()
    }
}
