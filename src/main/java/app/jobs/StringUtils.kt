package app.jobs

import java.util.UUID

/** Checks on job identifiers. */
object StringUtils {
    /**
     * Whether [jobId] was given out by the master's queue (a UUID, see JobQueueManager.enqueueJob)
     * rather than made on a worker for its own job (such as a scheduled sale's `SCHED_…`).
     */
    fun isServerJobId(jobId: String): Boolean = try {
        UUID.fromString(jobId)
        true
    } catch (e: IllegalArgumentException) {
        false
    }
}
