package com.quabevel.bingwanext.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface JobQueueDao {

    /**
     * CONFIRMING_RECEIPT counts as active alongside PENDING and ASSIGNED.
     */
    @Query("SELECT * FROM job_queue WHERE status IN ('PENDING', 'ASSIGNED', 'CONFIRMING_RECEIPT') ORDER BY createdAt DESC")
    suspend fun getActiveJobs(): List<JobQueueEntity>

    @Query("SELECT * FROM job_queue WHERE id = :jobId")
    suspend fun getJobById(jobId: String): JobQueueEntity?

    @Query("SELECT * FROM job_queue WHERE assignedWorkerId = :workerId AND status IN ('ASSIGNED', 'CONFIRMING_RECEIPT') LIMIT 1")
    suspend fun getAssignedJobForWorker(workerId: String): JobQueueEntity?

    /**
     * Find and assign next pending job for a worker.
     */
    suspend fun findAndAssignNextJob(workerId: String, assignmentMode: String): JobQueueEntity? {
        // Any mode other than BY_AMOUNT or BY_OFFER falls back to oldest-first order.
        val job = when (assignmentMode) {
            "BY_AMOUNT" -> getNextPendingJobByAmount(workerId)
            "BY_OFFER" -> getNextPendingJobByOffer(workerId)
            else -> getNextPendingJob(workerId)
        } ?: return null

        val now = System.currentTimeMillis()
        // The read and the update are separate steps. assignJob only succeeds while the row is
        // still PENDING, so when two workers pick the same job, one gets 1 row and the other gets
        // 0.
        val rowsUpdated = assignJob(job.id, workerId, "ASSIGNED", now)
        // A losing worker gets null rather than a job it does not own.
        if (rowsUpdated <= 0) return null
        // This copy mirrors the update, but its retryCount is the value read before the increment.
        return job.copy(status = "ASSIGNED", assignedWorkerId = workerId, startedAt = now)
    }

    /** FIFO - oldest pending first, or pinned jobs. */
    @Query("""
        SELECT * FROM job_queue
        WHERE status = 'PENDING'
          AND (targetWorkerId IS NULL OR targetWorkerId = :workerId)
        ORDER BY
          CASE WHEN targetWorkerId = :workerId THEN 0 ELSE 1 END ASC,
          createdAt ASC
        LIMIT 1
    """)
    /**
     * Only two kinds of job are eligible: unpinned jobs and jobs pinned to this worker. Pinned
     * jobs sort first.
     */
    suspend fun getNextPendingJob(workerId: String): JobQueueEntity?

    @Query("""
        SELECT * FROM job_queue
        WHERE status = 'PENDING'
          AND (targetWorkerId IS NULL OR targetWorkerId = :workerId)
        ORDER BY
          CASE WHEN targetWorkerId = :workerId THEN 0 ELSE 1 END ASC,
          (SELECT priceCents FROM offers WHERE offers.id = job_queue.offerId) DESC,
          createdAt ASC
        LIMIT 1
    """)
    /**
     * After pinned jobs, the highest offer price wins. Equal prices go oldest first.
     */
    suspend fun getNextPendingJobByAmount(workerId: String): JobQueueEntity?

    @Query("""
        SELECT * FROM job_queue
        WHERE status = 'PENDING'
          AND (targetWorkerId IS NULL OR targetWorkerId = :workerId)
        ORDER BY
          CASE WHEN targetWorkerId = :workerId THEN 0 ELSE 1 END ASC,
          offerId ASC,
          createdAt ASC
        LIMIT 1
    """)
    /**
     * After pinned jobs, ascending offerId groups jobs for the same bundle together. Ties go
     * oldest first.
     */
    suspend fun getNextPendingJobByOffer(workerId: String): JobQueueEntity?

    @Query("SELECT * FROM job_queue ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<JobQueueEntity>>

    @Query("SELECT * FROM job_queue ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<JobQueueEntity>>

    /**
     * REPLACE overwrites an existing job with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJob(job: JobQueueEntity)

    /**
     * Completed jobs are skipped, so a receipt already consumed cannot match again.
     */
    @Query("SELECT * FROM job_queue WHERE receipt = :receipt AND status != 'COMPLETED' LIMIT 1")
    suspend fun getJobByReceipt(receipt: String): JobQueueEntity?

    @Query("""
        UPDATE job_queue
        SET status = :status,
            assignedWorkerId = :workerId,
            startedAt = :time,
            retryCount = retryCount + 1
        WHERE id = :jobId AND status = 'PENDING'
    """)
    /**
     * Returns the number of rows changed: 0 when the job is missing or no longer PENDING. Each
     * successful assignment increments retryCount.
     */
    suspend fun assignJob(jobId: String, workerId: String, status: String, time: Long): Int

    @Query("UPDATE job_queue SET status = :status, completedAt = :time WHERE id = :jobId")
    suspend fun completeJob(jobId: String, status: String, time: Long)

    @Query("UPDATE job_queue SET status = 'CANCELLED', completedAt = :time WHERE id = :jobId")
    suspend fun cancelJob(jobId: String, time: Long)

    @Query("DELETE FROM job_queue WHERE id = :jobId")
    suspend fun deleteJob(jobId: String)

    /**
     * Targets and retryCount are kept, so a pinned job stays pinned after reset.
     */
    @Query("UPDATE job_queue SET status = 'PENDING', assignedWorkerId = NULL, startedAt = NULL, completedAt = NULL WHERE id = :jobId")
    suspend fun resetJob(jobId: String)

    /** Reset job to PENDING and permanently clear pinned targets. */
    @Query("UPDATE job_queue SET status = 'PENDING', assignedWorkerId = NULL, startedAt = NULL, completedAt = NULL, targetWorkerId = NULL WHERE id = :jobId")
    suspend fun resetJobClearingTarget(jobId: String)

    @Query("UPDATE job_queue SET rawMessage = :rawMessage WHERE id = :jobId")
    suspend fun updateJobRawMessage(jobId: String, rawMessage: String)

    /** Update only the status field. */
    @Query("UPDATE job_queue SET status = :status WHERE id = :jobId")
    suspend fun updateJobStatusOnly(jobId: String, status: String)

    // Reset jobs stuck in ASSIGNED status older than cutoff time
    @Query("""
        UPDATE job_queue
        SET status = 'PENDING',
            assignedWorkerId = NULL,
            startedAt = NULL,
            completedAt = NULL
        WHERE status = 'ASSIGNED'
        AND startedAt < :cutoffTime
    """)
    /**
     * Only ASSIGNED rows are reset; CONFIRMING_RECEIPT rows are left alone. Rows with a NULL
     * startedAt never satisfy the comparison.
     */
    suspend fun resetStaleAssignedJobs(cutoffTime: Long): Int

    /**
     * The window is on createdAt, so a job created before since but completed after it is not
     * counted.
     */
    @Query("SELECT COUNT(*) FROM job_queue WHERE createdAt > :since AND status = 'COMPLETED'")
    fun observeCompletedCountSince(since: Long): Flow<Int>

    @Query("SELECT COUNT(*) FROM job_queue WHERE createdAt > :since AND status = :status")
    fun observeJobCountByStatusSince(status: String, since: Long): Flow<Int>

    @Query("DELETE FROM job_queue")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM job_queue")
    suspend fun count(): Int

    // ==================== LEADER-SIDE WORKER MONITOR QUERIES ====================

    @Query("SELECT * FROM job_queue WHERE assignedWorkerId = :workerId ORDER BY createdAt DESC LIMIT :limit")
    suspend fun getRecentJobsForWorker(workerId: String, limit: Int): List<JobQueueEntity>

    @Query("SELECT * FROM job_queue WHERE assignedWorkerId = :workerId ORDER BY createdAt DESC")
    suspend fun getJobsForWorker(workerId: String): List<JobQueueEntity>

    // ==================== LEADER-SIDE STALE JOB CLEANUP ====================

    /** Reset ASSIGNED/CONFIRMING_RECEIPT jobs for a worker whose heartbeat is older than cutoff. */
    @Query("""
        UPDATE job_queue SET status = 'PENDING', assignedWorkerId = NULL, startedAt = NULL, completedAt = NULL
        WHERE assignedWorkerId IN (
            SELECT id FROM worker_devices
            WHERE status = 'ONLINE' AND last_seen < :heartbeatCutoff
        ) AND status IN ('ASSIGNED', 'CONFIRMING_RECEIPT')
    """)
    /**
     * Only jobs held by ONLINE workers with an old heartbeat are reset. Pins are kept, so these
     * jobs still wait for the same worker.
     */
    suspend fun resetJobsForStaleWorkers(heartbeatCutoff: Long): Int

    /** Reset stale ASSIGNED/CONFIRMING_RECEIPT jobs AND clear targetWorkerId for re-routing to alternate workers. */
    @Query("""
        UPDATE job_queue SET status = 'PENDING', assignedWorkerId = NULL, startedAt = NULL, completedAt = NULL, targetWorkerId = NULL
        WHERE assignedWorkerId IN (
            SELECT id FROM worker_devices
            WHERE status = 'ONLINE' AND last_seen < :cutoffTime
        ) AND status IN ('ASSIGNED', 'CONFIRMING_RECEIPT')
    """)
    /**
     * Same predicate as resetJobsForStaleWorkers, but it also drops targetWorkerId so any worker
     * can take the job.
     */
    suspend fun clearTargetWorkerForOfflineWorkers(cutoffTime: Long): Int

    /** Unpin jobs from unpaired workers — clears targetWorkerId so they route to any worker. */
    @Query("""
        UPDATE job_queue SET targetWorkerId = NULL
        WHERE status = 'PENDING' AND targetWorkerId IS NOT NULL
        AND targetWorkerId NOT IN (SELECT id FROM worker_devices WHERE status = 'ONLINE')
    """)
    /**
     * Jobs pinned to a worker that is missing or not ONLINE become unpinned.
     */
    suspend fun clearTargetWorkerForDeletedWorkers(): Int

    /** Expire PENDING jobs that have been waiting longer than cutoff time. */
    @Query("""
        UPDATE job_queue SET status = 'EXPIRED', completedAt = :now
        WHERE status = 'PENDING' AND createdAt < :cutoffTime
    """)
    /**
     * Age counts from createdAt, not from the last reset. Setting completedAt lets the purge
     * measure from expiry.
     */
    suspend fun expireUnmatchedJobs(cutoffTime: Long, now: Long = System.currentTimeMillis()): Int

    /** Expire RETRYING jobs sitting in retry queues longer than cutoff time. */
    @Query("""
        UPDATE job_queue SET status = 'EXPIRED', completedAt = :now
        WHERE status = 'RETRYING' AND createdAt < :cutoffTime
    """)
    suspend fun expireRetryingJobs(cutoffTime: Long, now: Long = System.currentTimeMillis()): Int

    /** Get worker IDs with stale ASSIGNED/CONFIRMING_RECEIPT jobs. */
    @Query("""
        SELECT DISTINCT assignedWorkerId FROM job_queue
        WHERE status IN ('ASSIGNED', 'CONFIRMING_RECEIPT') AND assignedWorkerId IS NOT NULL
        AND assignedWorkerId IN (
            SELECT id FROM worker_devices WHERE status = 'ONLINE' AND last_seen < :heartbeatCutoff
        )
    """)
    suspend fun getAssignedJobIdsForStaleWorkers(heartbeatCutoff: Long): List<String>

    /** Get job IDs + worker IDs for stale ASSIGNED/CONFIRMING_RECEIPT jobs. */
    @Query("""
        SELECT id, assignedWorkerId FROM job_queue
        WHERE status IN ('ASSIGNED', 'CONFIRMING_RECEIPT') AND assignedWorkerId IS NOT NULL AND startedAt < :cutoffTime
    """)
    /**
     * Unlike getStaleAssignedJobCount, this also includes CONFIRMING_RECEIPT.
     */
    suspend fun getStaleAssignedJobIds(cutoffTime: Long): List<com.quabevel.bingwanext.data.sync.CleanupJobRef>

    /** Count stale ASSIGNED jobs older than cutoff time. */
    @Query("SELECT COUNT(*) FROM job_queue WHERE status = 'ASSIGNED' AND startedAt < :cutoffTime")
    suspend fun getStaleAssignedJobCount(cutoffTime: Long): Int

    /** Get count of jobs currently in a given status (e.g. PENDING = online queue depth). */
    @Query("SELECT COUNT(*) FROM job_queue WHERE status = :status")
    suspend fun getJobCountByStatus(status: String): Int

    /**
     * Delete terminal-status jobs older than [cutoffTime]. Terminal statuses: COMPLETED, CANCELLED, EXPIRED.
     */
    @Query("""
        DELETE FROM job_queue
        WHERE status IN ('COMPLETED', 'CANCELLED', 'EXPIRED')
          AND COALESCE(completedAt, createdAt) < :cutoffTime
    """)
    /**
     * When completedAt is NULL, createdAt is used instead. A job created at 100 with no
     * completedAt is purged once cutoffTime exceeds 100.
     */
    suspend fun purgeTerminalJobsOlderThan(cutoffTime: Long): Int

    /**
     * Return the IDs that would be purged by [purgeTerminalJobsOlderThan].
     */
    @Query("""
        SELECT id FROM job_queue
        WHERE status IN ('COMPLETED', 'CANCELLED', 'EXPIRED')
          AND COALESCE(completedAt, createdAt) < :cutoffTime
    """)
    /**
     * This predicate must stay identical to purgeTerminalJobsOlderThan so the IDs match what gets
     * deleted.
     */
    suspend fun getTerminalJobIdsOlderThan(cutoffTime: Long): List<String>
}
