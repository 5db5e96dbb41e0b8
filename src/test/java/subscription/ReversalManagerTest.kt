/*
 * Checks that a reversal notice for a paid sale marks the sale REVERSED, cancels the USSD job
 * queued for its receipt and makes ReversalGuard block that receipt, and that a repeated notice
 * reports no change. The database singleton is opened when the test class is built and is closed
 * and cleared afterwards.
 */
package subscription

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.autoreply.TransactionRepository
import app.sms.parser.ReversalNotice
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.JobQueueEntity
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReversalManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val db = DatabaseProvider.get(context)

    @After
    fun closeProvider() {
        // Closing and nulling the provider's instance lets the next test open a fresh database.
        db.close()
        DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(DatabaseProvider, null)
    }

    @Test
    fun aReversedSaleIsLatchedOnceItsQueuedJobCancelledAndItsReceiptBlocked() = runBlocking {
        // Sets up a test WorkManager that runs work on the calling thread before the repository
        // saves the sale.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val raw = "TJK1AB2CD3 Confirmed. Ksh99.00 received from JANE WANJIRU 254712345678"
        val id = TransactionRepository(context).saveMessage(ParsedMessageEntity(receipt = "TJK1AB2CD3", amountCents = 9900,
            msisdn = "254712345678", customerName = "JANE WANJIRU", raw = raw))
        db.jobQueueDao().insertJob(JobQueueEntity(id = "job-1", type = "USSD", payload = "{}", receipt = "TJK1AB2CD3"))
        val notice = ReversalNotice("TJK1AB2CD3", 9900, "JANE WANJIRU", null, "TJK1AB2CD3 confirmed. Reversal of transaction ...")

        // True means this notice applied the reversal.
        assertTrue(ReversalManager.processReversal(context, notice))
        assertFalse(ReversalManager.processReversal(context, notice, "MIRROR")) // a second notice changes nothing
        assertEquals("REVERSED", db.parsedMessageDao().getById(id)!!.status)
        assertEquals("CANCELLED", db.jobQueueDao().getJobByReceipt("TJK1AB2CD3")!!.status)
        // Only the reversed receipt is blocked; an unrelated receipt passes.
        assertTrue(ReversalGuard.isBlocked(db, "TJK1AB2CD3", "test"))
        assertFalse(ReversalGuard.isBlocked(db, "TJK9ZZ9ZZ9", "test"))
    }
}
