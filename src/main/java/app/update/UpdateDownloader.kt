/*
 * Downloads an update APK into the app's updates directory and accepts it only after every check
 * passes. prepareUpdate runs on the IO dispatcher: downloadToFile writes pending.apk through a
 * manual redirect loop. The file's size and SHA-256, the archive's version code, and its package,
 * signer and version against the installed app are then checked through UpdateValidator, and
 * finally the manifest hash must be present. Any failure deletes pending.apk and returns a Checked
 * with a reason key; success moves the file to verified.apk.
 */
package app.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Shared update file download and verification logic.
 * Only a file that passed every check ends up as verified.apk.
 */
object UpdateDownloader {

    /**
     * Redirects are turned off so downloadToFile sees each 3xx response and can check every
     * Location hop itself; the read timeout limits each wait between reads, not the whole
     * download.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)               /* manual loop below, trusted-host check at every hop */
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Values read from the downloaded archive; a file the package manager cannot parse gives a
     * null package and signer with version 0, which then fails as wrong_package.
     */
    private data class Archive(
        val packageName: String?,
        val versionCode: Long,
        val signerSha256: String?,
    )

    /**
     * In every path of prepareUpdate exactly one field is set: failures carry only a reason key,
     * success carries only the file.
     */
    data class Checked(
        val file: File?,
        val problem: String?,
    )

    /**
     * Download file to updates dir and perform verification steps.
     * Ok -> pending becomes validated verified.apk.
     * Fail -> pending deleted and Checked with problem.
     */
    suspend fun prepareUpdate(
        context: Context,
        downloadUrl: String,
        expectedSha256: String?,
        expectedSize: Long?,
        expectedVersionCode: Long?
    ): Checked = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "updates").apply { mkdirs() }
        val pendingApk = File(dir, "pending.apk")
        val verifiedApk = File(dir, "verified.apk")

        // Removes any leftover from an earlier run, so a failed download leaves no old pending
        // file behind.
        pendingApk.delete()

        if (!downloadToFile(downloadUrl, pendingApk)) {
            pendingApk.delete()
            return@withContext Checked(null, "download_failed")
        }

        // Size and hash are checked before the package manager is asked to parse the file.
        val actualHash = computeFileSha256(pendingApk)
        // With requireHash false, a manifest without a hash passes here on size alone; it is
        // refused after the package checks below.
        val hashProblem = UpdateValidator.checkDownloadedFile(
            expectedSha256 = expectedSha256,
            actualSha256 = actualHash,
            expectedSize = expectedSize,
            actualSize = pendingApk.length(),
            requireHash = false
        )

        if (hashProblem != null) {
            pendingApk.delete()
            return@withContext Checked(null, hashProblem)
        }

        val archiveInfo = readArchiveInfo(context, pendingApk)

        // A null expected version skips this check; otherwise the archive must match exactly, so
        // expecting 42 and receiving 43 fails here even though 43 is newer.
        if (expectedVersionCode != null && expectedVersionCode != archiveInfo.versionCode) {
            pendingApk.delete()
            return@withContext Checked(null, "version_code_mismatch")
        }

        val ourPackage = context.packageName
        // The package name, signer digest and a strictly higher version are compared against the
        // running app's own package info.
        val packageAndSignerProblem = UpdateValidator.checkPackageSignerVersion(
            packageName = archiveInfo.packageName,
            versionCode = archiveInfo.versionCode,
            signerSha256 = archiveInfo.signerSha256,
            ourPackage = ourPackage,
            installedVersionCode = getInstalledVersionCode(context),
            installedSignerSha256 = getInstalledSignerSha256(context)
        )
        if (packageAndSignerProblem != null) {
            pendingApk.delete()
            return@withContext Checked(null, packageAndSignerProblem)
        }

        if (UpdateValidator.isNullOrBlank(expectedSha256)) {
            pendingApk.delete()
            return@withContext Checked(null, "missing_hash")
        }

        // Removing the old verified.apk first lets the rename take its name; if the rename still
        // fails, copy then delete keeps the same end state.
        if (verifiedApk.exists()) verifiedApk.delete()
        if (!pendingApk.renameTo(verifiedApk)) {
            pendingApk.copyTo(verifiedApk, overwrite = true)
            pendingApk.delete()
        }
        Checked(verifiedApk, null)
    }

    /** Download url to destination file. Return true on success. Follows up to five hops. */
    private fun downloadToFile(url: String, destination: File): Boolean {
        var current = url
        // At most five requests are made, so four redirects can be followed; a fifth 3xx ends the
        // loop and returns false.
        repeat(5) {
            // Checked on every hop, including the first URL given by the caller.
            if (!UpdateValidator.isTrustedHttpsUrl(current)) return false
            val request = Request.Builder().url(current)
                .header("User-Agent", "UpdateClient/4.0.25")
                .build()
            // A network error is thrown from execute and is not caught here, so it propagates out
            // of prepareUpdate.
            val response = client.newCall(request).execute()
            response.use {
                if (it.code in 300..399) {
                    val next = UpdateValidator.resolveUrl(current, it.header("Location"))
                        ?: return false
                    current = next
                    return@repeat
                }
                if (!it.isSuccessful) return false
                val body = it.body ?: return false
                // The body is streamed straight into the file; its hash is computed later by
                // reading the file back.
                destination.outputStream().use { output -> body.byteStream().copyTo(output) }
                return true
            }
        }
        return false
    }

    private fun getInstalledVersionCode(context: Context): Long =
        getVersionCodeOf(context.packageManager.getPackageInfo(context.packageName, getSignatureFlags()))

    private fun getInstalledSignerSha256(context: Context): String? =
        getSignerSha256(context.packageManager.getPackageInfo(context.packageName, getSignatureFlags()))

    private fun readArchiveInfo(context: Context, apk: File): Archive {
        // getPackageArchiveInfo returns null when the file is not a readable package.
        val info = context.packageManager.getPackageArchiveInfo(apk.absolutePath, getSignatureFlags())
            ?: return Archive(packageName = null, versionCode = 0L, signerSha256 = null)
        return Archive(info.packageName, getVersionCodeOf(info), getSignerSha256(info))
    }

    private fun getVersionCodeOf(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    private fun getSignatureFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    /**
     * Only the first signer is used; its certificate bytes are hashed and rendered as lowercase
     * hex, so 32 digest bytes become 64 characters.
     */
    private fun getSignerSha256(info: PackageInfo): String? {
        val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION") info.signatures?.firstOrNull()
        } ?: return null
        return MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Reads in 8 KiB chunks so the APK is never held whole in memory; the lowercase hex result is
     * compared ignoring case by checkDownloadedFile.
     */
    fun computeFileSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
