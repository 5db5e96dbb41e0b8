package com.quabevel.bingwanext.server

import org.json.JSONObject

private suspend fun state(service: HttpServerService): JSONObject {
  return JSONObject().apply {
    // status is always OK, and timestamp is epoch milliseconds when the report is built.
    put("status", "OK")
    put("timestamp", System.currentTimeMillis())
    put("active_workers", service.workerRegistry.countActiveWorkers())
  }
}
