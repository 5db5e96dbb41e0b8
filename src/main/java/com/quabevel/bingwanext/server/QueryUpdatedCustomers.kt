package com.quabevel.bingwanext.server

import com.quabevel.bingwanext.data.local.DatabaseProvider

private suspend fun query(
  service: HttpServerService,
  cursor: String?,
  limitParam: String?,
  updatedSince: Long
): List<*> {
  // A cursor takes precedence over a bare limit, and with neither every match is returned. Limits
  // default to 500 and clamp to 1..1000, so "5000" gives 1000.
  val useKeyset = cursor != null
  if (useKeyset) {
    return DatabaseProvider.get(service).customerDao().getUpdatedSinceKeyset(
      sinceTimestamp = updatedSince, lastId = cursor,
      limit = (limitParam?.toIntOrNull() ?: 500).coerceIn(1, 1000))
  }
  if (limitParam != null) {
    return DatabaseProvider.get(service).customerDao().getUpdatedSincePaged(
      sinceTimestamp = updatedSince,
      limit = (limitParam.toIntOrNull() ?: 500).coerceIn(1, 1000))
  }
  return DatabaseProvider.get(service).customerDao().getUpdatedSince(updatedSince)
}
