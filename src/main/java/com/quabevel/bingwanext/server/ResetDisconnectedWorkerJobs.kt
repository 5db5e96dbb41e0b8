package com.quabevel.bingwanext.server

import app.diagnostics.AppLogger

private suspend fun reset(service: HttpServerService, workerId: String) {
  val resetCount = service.workerRegistry.pingWorker(workerId, service.jobQueueManager)
  if (resetCount > 0) {
    AppLogger.info("HttpServerService",
      "  ✓ Reset $resetCount jobs for disconnected worker $workerId",
      "NETWORK")
  }
  // Applied even when no jobs were reset. The log line appears only when some were.
  service.applyRunningState(true)
}
