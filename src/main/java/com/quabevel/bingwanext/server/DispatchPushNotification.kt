package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger
import kotlin.jvm.internal.Ref

private suspend fun dispatchPush(service: HttpServerService, jobIdRef: Ref.ObjectRef<Any?>) {
  // Returns silently when the active path's client or server is null. Exceptions are only logged
  // as warnings and never rethrown.
  try {
    val dispatched = if (service.cloudMode) {
      val client = service.cloudClient ?: return
      client.dispatchToIdleWorker()
    } else {
      val tcpServer = service.tcpDispatchServer ?: return
      tcpServer.hasIdleWorker()
    }
    if (dispatched) {
      val path = if (service.cloudMode) "Cloud" else "TCP"
      AppLogger.info("HttpServerService",
        "  Job ${jobIdRef.element} dispatched instantly via $path push",
        "NETWORK")
    }
  } catch (e: Exception) {
    AppLogger.warning("HttpServerService",
      "Dispatch attempt failed: ${e.message}", null, "NETWORK")
  }
}
