package com.quabevel.bingwanext.data.sync

/** A stale job and the worker holding it. */
data class CleanupJobRef(val id: String, val assignedWorkerId: String?)
