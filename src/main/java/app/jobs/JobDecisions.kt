package app.jobs

/**
 * Small helpers that encode job matching and decision logic.
 */

object JobDecisions {

    fun passThrough(value: Boolean): Boolean = value

    fun eitherTrue(a: Boolean, b: Boolean): Boolean = a || b

    /**
     * Returns true unless the candidate id is non-empty and equals the outstanding id;
     * in that case returns whether the outstanding timestamp is the later one.
     */
    fun shouldReplaceJob(outstandingJobId: String, candidateJobId: String, outstandingTimestamp: Long, newTimestamp: Long): Boolean {
        // Example: ids both "a", outstanding 200, new 100 gives true; an empty candidate id always
        // gives true.
        return if (candidateJobId.isNotEmpty() && outstandingJobId == candidateJobId) {
            outstandingTimestamp > newTimestamp
        } else true
    }
}
