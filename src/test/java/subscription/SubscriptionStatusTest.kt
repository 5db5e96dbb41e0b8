/*
 * Checks how SubscriptionManager2 turns stored subscriptions and promotions into a status, a
 * payment target for each consumed task and an active flag, all measured on TrustedClock. Each
 * test writes rows through SubscriptionRepository and the DAOs of the database that
 * DatabaseProvider hands out. It then reads the outcome back through SubscriptionManager2 and the
 * same DAOs. TrustedClock state is loaded before each test, and after it the provider's database
 * is closed and its cached instance dropped, so every test starts from a new database.
 */
package subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.autoreply.SubscriptionRepository
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.PromotionEntity
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.hosts.TimeServer
import java.time.Duration

/** The licence rules: what the held subscriptions and promotions allow, on the trusted clock. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionStatusTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = DatabaseProvider.get(context)
    private val hour = 3_600_000L

    @Before
    fun startLikeTheApp() = TrustedClock.loadSyncState(context)

    @After
    fun closeProvider() {
        db.close()
        // Sets DatabaseProvider's private instance field to null by reflection, so the next test's
        // DatabaseProvider.get builds a new database instead of returning the one just closed.
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    }

    /** A subscription as the payment manager records one. */
    private suspend fun hold(planType: String, hours: Long, tasks: Int = 0): Long =
        SubscriptionRepository(db.subscriptionDao()).saveSubscription(
            SubscriptionEntity(planType = planType, startDate = TrustedClock.now(), endDate = TrustedClock.now() + hours * hour, remainingTasks = tasks, totalTasks = tasks)
        )

    private suspend fun status() = SubscriptionManager2.resolveStatus(context)

    @Test
    fun tokensAreUsedBeforeTasksAndUnlimitedPlansAreNeverCounted() = runBlocking {
        assertEquals(SubscriptionStatus.NONE, status())
        assertFalse(SubscriptionManager2.isSubscriptionActive(context))

        hold("Daily", 12) // unlimited, ending within a day
        assertEquals(SubscriptionStatus.EXPIRING_SOON, status())
        assertTrue(SubscriptionManager2.isSubscriptionActive(context))
        // An unlimited plan is charged to no target: consumeTask gives NoneTarget and no task
        // count is touched.
        assertEquals(PaymentTarget.NoneTarget, SubscriptionManager2.consumeTask(context))
        SubscriptionRepository(db.subscriptionDao()).expireAllActiveSubscriptions() // the user cancels
        assertEquals(SubscriptionStatus.NONE, status())

        val go = hold("Go Plan", 24, tasks = 12)
        db.promotionDao().insertAll(listOf(PromotionEntity("r1", "p1", "Launch", "TOKEN", 5, 1, TrustedClock.now() + 24 * hour, "active")))
        assertEquals(SubscriptionStatus.LOW_TASKS, status()) // the promotion decides while it has value
        val token = SubscriptionManager2.consumeTask(context)
        // The promotion's token is spent before the Go Plan's tasks, and the target carries the
        // redemption id r1 so the token can be given back later.
        assertEquals(PaymentTarget.PromoTarget("r1"), token)
        assertEquals(SubscriptionStatus.ACTIVE, status()) // token spent: the 12 tasks decide
        assertEquals(PaymentTarget.SubscriptionTarget(go), SubscriptionManager2.consumeTask(context))
        // Only the second consume touched the plan: 12 tasks less one leaves 11.
        assertEquals(11, db.subscriptionDao().getActiveSubscriptionSync(TrustedClock.now())!!.remainingTasks)
        SubscriptionManager2.applyConsumeResult(context, token) // a failed sale gives its token back
        // The promotion starts with one token, and spending it drops the status to the plan's
        // tasks; handing the PromoTarget back to applyConsumeResult restores remainingValue to 1.
        assertEquals(1, db.promotionDao().getActivePromotionsSync(TrustedClock.now()).single().remainingValue)
    }

    @Test
    fun theTrustedClockIgnoresTheDeviceClockAndATamperedOneRefusesAnUnvalidatedSubscription() = runBlocking {
        val timeServer = TimeServer().startFor(context)
        try {
            // The server is closed in finally so it stops even when the sync throws. The sync must
            // succeed, since the later clock checks measure from the synced time.
            assertTrue(TrustedClock.syncWithNtp(context))
        } finally {
            timeServer.close()
        }
        val synced = TrustedClock.now()
        val id = hold("Monthly", 720)
        assertTrue(SubscriptionManager2.isSubscriptionActive(context))

        // Two hours pass while the device clock stands still: it was set back.
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        // TrustedClock.now moves with the two simulated hours since the sync and does not read the
        // device clock.
        assertEquals(2 * hour, TrustedClock.now() - synced)
        assertFalse(SubscriptionManager2.isSubscriptionActive(context)) // never validated by the server

        db.subscriptionDao().updateLastValidatedAt(id, TrustedClock.now())
        ShadowSystemClock.advanceBy(Duration.ofHours(2))
        assertTrue(SubscriptionManager2.isSubscriptionActive(context))
        ShadowSystemClock.advanceBy(Duration.ofHours(169)) // a week and more since the server last saw it
        // Validation was stamped 2 + 169 = 171 hours before this check, which is past a week of
        // 168 hours; at 2 hours the subscription still counted as active.
        assertFalse(SubscriptionManager2.isSubscriptionActive(context))
    }
}
