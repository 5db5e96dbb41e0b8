/*
 * Follows an app update end to end: UpdateChecker finds a newer version published in the back
 * office's app_versions rows, the inbox shows it, and UpdateActivity downloads the file from
 * FileHost and checks it. setUp publishes a 64 KiB file together with its SHA-256 and registers
 * fake package info, so the installed app and the downloaded archive share a signer and the
 * archive carries version code 431. The happy path ends with verified.apk written and an install
 * intent started. The refusal test breaks the hash, removes it, then changes the installed signer,
 * and each time expects the matching refusal message with no file kept and nothing started.
 */
package com.quabevel.bingwanext.notification

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.res.ResourceIds
import com.quabevel.bingwanext.ui.NotificationsActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.hosts.BackOffice
import stubs.hosts.FileHost
import subscription.UpdateChecker
import java.io.File
import java.security.MessageDigest

/** The update: found by UpdateChecker, opened from the inbox, downloaded and verified by UpdateActivity. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backOffice: BackOffice
    private lateinit var files: FileHost
    /**
     * Deterministic content whose SHA-256 is published below; a repeating pattern modulo 251.
     */
    private val apk = ByteArray(64 * 1024) { (it % 251).toByte() }
    /**
     * Where UpdateActivity keeps a file that has passed verification.
     */
    private val verified get() = File(context.filesDir, "updates/verified.apk")

    /**
     * A SigningInfo holding one 256-byte signature filled with key, so the same key means the same
     * signer.
     */
    private fun signedBy(key: Byte) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(256) { key }))) }

    @Before
    fun setUp() {
        backOffice = BackOffice("test-key").startFor(context)
        files = FileHost().startSecure().apply { put("/bingwa-4.0.26.apk", apk) }
        // Points the app's update host setting at loopback, where FileHost serves.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("update_hosts", "127.0.0.1").commit()
        // This installation, and the package the downloaded file holds: the next version, same signer.
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy(7)
        // The package manager reports this info for updates/pending.apk, the path the download is
        // checked at: same package, version code 431 and signer 7.
        packages.setPackageArchiveInfo(File(context.filesDir, "updates/pending.apk").path, PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = 431
            signingInfo = signedBy(7)
        })
        // Lowercase hex SHA-256 of the exact bytes FileHost serves.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        backOffice.rows("app_versions").add(JSONObject().put("version", "4.0.26").put("changelog", "Faster sales").put("url", "${files.url}/bingwa-4.0.26.apk")
            .put("is_active", true).put("sha256", sha256).put("size_bytes", apk.size).put("version_code", 431).put("rollout_percent", 100)
            .put("target_agent_ids", JSONArray()).put("created_at", "2026-12-01T00:00:00Z"))
    }

    @After
    fun tearDown() {
        files.stop()
        backOffice.stop()
    }

    /**
     * Pumps the main looper every 20 ms until the condition holds, failing with
     * IllegalStateException after 15 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun tapUpdate(screen: UpdateActivity) {
        screen.findViewById<android.view.View>(ResourceIds.update_button).performClick()
    }

    @Test
    fun aNewerVersionIsFoundDownloadedVerifiedAndHandedToTheInstaller() {
        // Opening the inbox once starts the update check; the wait ends when an app_update entry
        // lands in the store.
        Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        waitFor { InAppNotificationStore.getNotifications(context).any { it.type == "app_update" } }

        // A second inbox is built so its list includes the update entry, the only one at position
        // 0.
        val inbox = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = inbox.findViewById<RecyclerView>(ResourceIds.recyclerNotifications)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(inbox).nextStartedActivity
        assertEquals("4.0.26", opened.getStringExtra("version"))

        val screen = Robolectric.buildActivity(UpdateActivity::class.java, opened).setup().get()
        tapUpdate(screen)
        // Download and verification run off the main thread; the wait ends once the screen has
        // started an activity.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        val install = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets an APK view intent, and the kept file is byte for byte the published
        // one.
        assertArrayEquals(apk, verified.readBytes())
    }

    @Test
    fun aTamperedFileOrAnotherSignerIsRefused() {
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, Intent(context, UpdateActivity::class.java).putExtra("version", "4.0.26")).setup().get()
        val message = screen.findViewById<android.widget.TextView>(ResourceIds.message_text)

        // Changing one byte at index 100 makes the downloaded hash differ from the published one.
        files.put("/bingwa-4.0.26.apk", apk.copyOf().also { it[100] = (it[100] + 1).toByte() })
        tapUpdate(screen)
        waitFor { message.text.startsWith("Update refused") }
        assertEquals("Update refused: hash_mismatch", message.text.toString())

        files.put("/bingwa-4.0.26.apk", apk)
        val published = backOffice.rows("app_versions").single()
        val sha256 = published.getString("sha256")
        // An empty published hash is refused as missing_hash, and the real value is put back for
        // the next step.
        published.put("sha256", "")
        tapUpdate(screen)
        waitFor { message.text.toString() == "Update refused: missing_hash" }
        published.put("sha256", sha256)

        // Now the installation is signed by 9 while the archive stays signed by 7, so the signer
        // check fails even though the hash matches.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy(9)
        tapUpdate(screen)
        waitFor { message.text.toString() == "Update refused: wrong_signer" }
        // None of the three refusals leaves verified.apk behind or starts an installer.
        assertFalse(verified.exists())
        assertNull(shadowOf(screen).nextStartedActivity)
    }
}
