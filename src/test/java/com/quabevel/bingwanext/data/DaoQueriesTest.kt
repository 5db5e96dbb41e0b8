/*
 * Exercises the Room DAOs on the database that DatabaseProvider opens under Robolectric, with one
 * test each for subscriptions and promotion tokens, the worker job queue, chat session expiry and
 * anomaly cleanup. Each test writes rows whose timestamps sit a set number of hours from `now`,
 * then checks which rows the time-bounded queries return and what the atomic counter updates
 * report. All tests share the database through DatabaseProvider's single instance, so the @After
 * step closes it, clears that instance by reflection and deletes the file, letting the next test
 * start empty.
 */
package com.quabevel.bingwanext.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.AnomalyEntity
import com.quabevel.bingwanext.data.local.entity.ChatSessionEntity
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import com.quabevel.bingwanext.data.local.entity.PromotionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The queries the licence gate, the job queue, auto-replies and the chat shop rest on. */
@RunWith(RobolectricTestRunner::class)
class DaoQueriesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db: AppDatabase = DatabaseProvider.get(context)
    /**
     * Read once per test instance, so every row and every query in a test is measured against the
     * same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * One hour in milliseconds, the unit the validity windows below are offset by.
     */
    private val hour = 3_600_000L

    @After
    fun closeProvider() {
        db.close()
        // DatabaseProvider holds its database in a private field named instance; clearing it keeps
        // the next test's get from finding the database closed just above.
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
        // Deleting the file keeps one test's rows out of the next test.
        context.deleteDatabase("quabevel_next.db")
    }

    @Test
    fun subscriptionsAndTokensAreFoundWhileActiveAndCountDownToZero() = runBlocking {
        val subs = db.subscriptionDao()
        // This subscription's window spans `now` and it holds one task; the next one ended an hour
        // ago, so only this one counts as active at `now`.
        val id = subs.insert(SubscriptionEntity(planType = "Go Plan", startDate = now - hour, endDate = now + hour, remainingTasks = 1, totalTasks = 1))
        subs.insert(SubscriptionEntity(planType = "Daily", startDate = now - 2 * hour, endDate = now - hour))
        assertEquals(id, subs.getActiveSubscriptionSync(now)!!.id)
        assertEquals(listOf(id), subs.getAllActiveSubscriptions(now).map { it.id })
        // Two hours on, this window has ended as well, so no subscription is active.
        assertNull(subs.getActiveSubscriptionSync(now + 2 * hour))
        // The test expects the counter calls to report changed rows: the first decrement takes
        // remainingTasks from 1 to 0 and reports 1, the second finds nothing to take and reports
        // 0, and the increment then reports 1.
        assertEquals(1, subs.atomicDecrementTasks(id))
        assertEquals(0, subs.atomicDecrementTasks(id))
        assertEquals(1, subs.atomicIncrementTasks(id))

        val promos = db.promotionDao()
        // r1 is valid for another hour with a value of 1; r2 expired an hour ago, so only r1 is
        // active.
        promos.insertAll(listOf(
            PromotionEntity("r1", "p1", "Launch", "TOKEN", 1, 1, now + hour, "active"),
            PromotionEntity("r2", "p1", "Old", "TOKEN", 5, 5, now - hour, "active")
        ))
        assertEquals(listOf("r1"), promos.getActivePromotionsSync(now).map { it.id })
        assertEquals(1, promos.atomicDecrementValue("r1"))
        assertEquals(0, promos.atomicDecrementValue("r1"))
        // r1, the row the decrements changed, is the one reported dirty; r2, never touched, is
        // not.
        assertEquals(listOf("r1"), promos.getDirtyPromotions().map { it.id })
    }

    @Test
    fun workersClaimPendingJobsOnceAndStaleWorkersReleaseThem() = runBlocking {
        // w1 was seen just now and w2 an hour ago, which makes only w2 stale against the cutoff
        // used below.
        db.workerDao().insertWorker(WorkerDeviceEntity("w1", "Phone 1", "10.0.0.2", status = "ONLINE", lastSeen = now))
        db.workerDao().insertWorker(WorkerDeviceEntity("w2", "Phone 2", "10.0.0.3", status = "ONLINE", lastSeen = now - hour))
        val jobs = db.jobQueueDao()
        jobs.insertJob(JobQueueEntity("old", "USSD", payload = "{}", createdAt = now - 2, receipt = "R1"))
        jobs.insertJob(JobQueueEntity("new", "USSD", payload = "{}", createdAt = now - 1))
        // pinned is the oldest job, but its target is w2, so w1 never receives it.
        jobs.insertJob(JobQueueEntity("pinned", "USSD", payload = "{}", createdAt = now - 3, targetWorkerId = "w2"))

        // w1 gets the oldest untargeted job, which is marked ASSIGNED to w1 and can also be found
        // by its receipt.
        val first = jobs.findAndAssignNextJob("w1", "AUTOMATIC")!!
        assertEquals("old" to "w1", first.id to jobs.getJobById("old")!!.assignedWorkerId)
        assertEquals("ASSIGNED", jobs.getJobByReceipt("R1")!!.status)
        assertEquals("new", jobs.findAndAssignNextJob("w1", "AUTOMATIC")!!.id)
        // Once old and new are claimed and pinned belongs to w2, w1 has nothing left to claim.
        assertNull(jobs.findAndAssignNextJob("w1", "AUTOMATIC"))
        assertEquals("pinned", jobs.findAndAssignNextJob("w2", "AUTOMATIC")!!.id)

        // With a cutoff of one minute ago, only w2 is stale, so only its job goes back to PENDING;
        // w1's two jobs stay assigned because w1 was seen just now.
        assertEquals(1, jobs.resetJobsForStaleWorkers(now - 60_000))
        assertEquals("PENDING", jobs.getJobById("pinned")!!.status)
        // w2 still exists and is ONLINE, so no job loses its target; once w2 is marked OFFLINE,
        // pinned's target is cleared, meaning the query treats an offline worker like a deleted
        // one.
        assertEquals(0, jobs.clearTargetWorkerForDeletedWorkers())
        db.workerDao().updateWorkerStatus("w2", "OFFLINE", now)
        assertEquals(1, jobs.clearTargetWorkerForDeletedWorkers())
    }

    @Test
    fun chatSessionsStayActiveUntilTheyExpire() = runBlocking {
        val sessions = db.chatSessionDao()
        // The session expires one hour from now.
        sessions.insert(ChatSessionEntity(customerMsisdn = "254700000001", state = ChatSessionEntity.STATE_AWAITING_PHONE, expiresAt = now + hour))
        assertNotNull(sessions.getActiveSession("254700000001", now))
        // Sweeping two hours ahead expires the one session; the lookup afterwards at `now` still
        // finds nothing, so the expiry is stored on the row and not only compared against
        // expiresAt.
        assertEquals(1, sessions.expireStaleSessions(now + 2 * hour))
        assertNull(sessions.getActiveSession("254700000001", now))
    }

    @Test
    fun anomalyOverflowCleanupAlsoRemovesUnsyncedRows() = runBlocking {
        val anomalies = db.anomalyDao()
        // This anomaly is five days old; the next one uses the entity's default createdAt.
        anomalies.insert(AnomalyEntity(severity = "ERROR", category = "JOB", message = "old", createdAt = now - 5 * 24 * hour))
        anomalies.insert(AnomalyEntity(severity = "ERROR", category = "JOB", message = "new"))
        // A three-day cutoff deletes only the five-day-old row, even though it was never synced,
        // and leaves one unsynced row.
        assertEquals(1, anomalies.deleteOlderThan(now - 3 * 24 * hour))
        assertEquals(1, anomalies.getUnsyncedCount())
    }
}
