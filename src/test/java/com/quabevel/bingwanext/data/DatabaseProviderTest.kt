/*
 * Opens the app database through DatabaseProvider in two ways: on a new install, and from a
 * hand-built version-2 file that Room must carry through every migration up to version 60. The
 * fresh test checks the version and the seeded auto-reply templates. The upgrade test writes
 * old-schema rows with plain SQLite, then reads them back through the current DAOs and checks what
 * the migrations derived from them and left behind. Both tests run under a plain Application so
 * nothing opens the database before the test does, and forgetProviderInstance resets the
 * provider's singleton and file after each test.
 */
package com.quabevel.bingwanext.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.data.local.entity.TemplateType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's database as DatabaseProvider opens it: new, and upgraded from version 2 through the
 * migration chain; Room checks the schema against the entities on open.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // a plain application: the app's start would open the database first
class DatabaseProviderTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun closeProvider() = forgetProviderInstance()

    @Test
    fun freshInstallOpensAtVersion60WithSeededTemplates() = runBlocking {
        val db = DatabaseProvider.get(context)
        // The SQLite user_version Room stamps after creation or migration.
        assertEquals(60, db.openHelper.writableDatabase.version)
        // A new database comes with nine templates, exactly one of them an active SUCCESS
        // template.
        assertEquals(9, db.autoReplyTemplateDao().getAll().size)
        assertEquals("Successful Purchase", db.autoReplyTemplateDao().getActiveTemplatesByType(TemplateType.SUCCESS).single().title)
    }

    @Test
    fun version2DatabaseUpgradesTo60AndKeepsItsRows() = runBlocking {
        // Builds the old database at the same path DatabaseProvider opens, holding only the two
        // version-2 tables; mkdirs is needed because the databases directory may not exist yet.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("quabevel_next.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE offers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, ussdTemplate TEXT NOT NULL, priceCents INTEGER NOT NULL, category TEXT NOT NULL, deliveryMethod TEXT NOT NULL, description TEXT, priority INTEGER NOT NULL, isActive INTEGER NOT NULL, successCount INTEGER NOT NULL, failureCount INTEGER NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)")
            it.execSQL("CREATE TABLE parsed_messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, receipt TEXT, amountCents INTEGER, msisdn TEXT, raw TEXT NOT NULL, receivedAt INTEGER NOT NULL, ussdDialedAt INTEGER, ussdCompletedAt INTEGER, status TEXT NOT NULL, errorType TEXT, errorMessage TEXT, retryCount INTEGER NOT NULL, nextRetryAt INTEGER, offerId INTEGER)")
            // Offer 7 is priced at 9900 cents, and the payment inserted next refers to it by
            // offerId.
            it.execSQL("INSERT INTO offers VALUES (7, 'Daily 1GB', '*180*1#', 9900, 'DATA', 'EXPRESS', NULL, 1, 1, 0, 0, 1, 1)")
            it.execSQL("INSERT INTO parsed_messages (receipt, amountCents, msisdn, raw, receivedAt, status, retryCount, offerId) VALUES ('RCP1', 9900, '254712345678', 'paid', 5, 'SUCCESS', 0, 7)")
            // Marking the file as version 2 makes Room run the migration chain from 2 to 60 when
            // the provider opens it.
            it.version = 2
        }
        val db = DatabaseProvider.get(context)
        val sqlite = db.openHelper.writableDatabase
        assertEquals(60, sqlite.version)
        assertEquals("Daily 1GB", db.offerDao().getById(7)!!.name)
        // The upgraded database holds a customer for the payment's msisdn whose total spend equals
        // that payment's 9900 cents, so the migrations build customers from existing payments.
        assertEquals(9900L, db.customerDao().getByPhone("254712345678")!!.totalSpentCents)
        assertEquals(7L, db.parsedMessageDao().getByReceipt("RCP1")!!.offerId)
        // No table named offers_new may remain once the upgrade is done.
        sqlite.query("SELECT name FROM sqlite_master WHERE name = 'offers_new'").use { assertFalse(it.moveToFirst()) }
        // Upgraded installs also have templates, here an active BLACKLISTED one.
        assertTrue(db.autoReplyTemplateDao().getActiveTemplatesByType(TemplateType.BLACKLISTED).isNotEmpty())
    }

    private fun forgetProviderInstance() {
        val field = DatabaseProvider::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(DatabaseProvider) as AppDatabase?)?.close()
        field.set(DatabaseProvider, null)
        context.deleteDatabase("quabevel_next.db")
    }
}
