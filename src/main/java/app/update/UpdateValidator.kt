package app.update

import android.content.Context
import com.google.firebase.FirebaseApp
import java.net.URI
import java.security.MessageDigest

/**
 * Safety gates for a downloaded update: download URL, sha256, size,
 * package, version, signer, rollout percentage and campaign targets.
 * All checks are pure functions, apart from reading the trusted-host setting.
 */
internal object UpdateValidator {

    /**
     * The only hosts an APK may be downloaded from, over HTTPS: the setting `update_hosts`
     * (comma-separated) of the app's `app_settings`, by default the app's download hosts.
     */
    private val trustedHosts: Set<String>
        get() = try {
            FirebaseApp.getInstance().applicationContext
                .getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("update_hosts", null)
        } catch (e: IllegalStateException) {
            null // Firebase not initialised yet: no context to read the setting from
        }?.split(',')?.map { it.trim().lowercase() }?.toSet()
            ?: setOf("downloads.example", "storage.example")

    /** True only when [url] is an absolute https URL on a trusted host
     * with no userinfo; any path is allowed. */
    fun isTrustedHttpsUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = try {
            java.net.URI(url.trim())
        } catch (_: Exception) {
            return false
        }
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        // A URL carrying userinfo is rejected even when its host is trusted.
        if (uri.userInfo != null) return false
        // Host is null for an opaque or unparsable authority. Lowercasing lets "Downloads.Example"
        // match.
        val host = uri.host?.lowercase() ?: return false
        return host in trustedHosts
    }

    /** Resolve a possible redirect [url] (absolute or relative) against
     * [current]; null when the result is not a trusted https target. */
    fun resolveUrl(current: String, url: String?): String? {
        if (url.isNullOrBlank()) return null
        val resolved = if (url.startsWith("https://") || url.startsWith("http://")) {
            url
        } else {
            try {
                java.net.URI(current).resolve(url).toString()
            } catch (_: Exception) {
                return null
            }
        }
        return resolved.takeIf { isTrustedHttpsUrl(it) }
    }

    /** True when this device falls inside the rollout [rolloutPercent]
     * (0 = nobody, 100 = everybody). Buckets come from a one-way hash of
     * [deviceId] so the cohort is stable per device. */
    fun isInRollout(deviceId: String, rolloutPercent: Int): Boolean {
        // Out-of-range values act as 0 or 100.
        val percent = rolloutPercent.coerceIn(0, 100)
        if (percent >= 100) return true
        if (percent <= 0) return false
        // Buckets are 0..99, so 30 admits buckets 0..29, about 30% of devices.
        return deviceBucket(deviceId) < percent
    }

    /** Stable, pseudo-uniform bucket in 0..99 for [deviceId] — SHA-256
     * first four bytes mod 100. */
    fun deviceBucket(deviceId: String): Int {
        // Kotlin's toByteArray encodes as UTF-8, so the bucket does not depend on the platform
        // charset.
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray())
        // Big-endian unsigned 32-bit value held in a Long, so it is never negative. For example,
        // bytes 00 00 01 2D give 301, which is bucket 1.
        val n = (0 until 4).fold(0L) { acc, i -> acc shl 8 or (digest[i].toLong() and 0xFF) }
        return (n % 100).toInt()
    }

    /** True when this device is targeted by a campaign: an empty [targets]
     * list means everyone, otherwise [campaignId] must be listed. */
    fun isAllowedTarget(campaignId: String?, targets: List<String>): Boolean {
        // Blank entries are dropped, so a list of only blanks admits everyone.
        val normalized = targets.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (normalized.isEmpty()) return true
        val id = campaignId?.trim()?.lowercase().orEmpty()
        // A null or blank campaign id never matches a non-empty list.
        if (id.isEmpty()) return false
        return id in normalized
    }

    /**
     * Verify an already-downloaded file against the manifest. When
     * [requireHash] is set a missing hash fails as well. Returns null when
     * the file matches, otherwise a short reason key.
     */
    fun checkDownloadedFile(
        expectedSha256: String?,
        actualSha256: String,
        expectedSize: Long?,
        actualSize: Long,
        requireHash: Boolean = false,
    ): String? {
        // A negative expected size counts as unknown. Size is checked before the hash.
        if (expectedSize != null && expectedSize >= 0 && expectedSize != actualSize) {
            return "size_mismatch"
        }
        if (expectedSha256.isNullOrBlank()) {
            return if (requireHash) "missing_hash" else null
        }
        // Case-insensitive, so uppercase hex from the manifest matches.
        if (!expectedSha256.equals(actualSha256, ignoreCase = true)) {
            return "hash_mismatch"
        }
        return null
    }

    /**
     * Compare a downloaded APK with this app and its installed copy.
     * Returns null when [packageName] is this app's package, [signerSha256]
     * matches the installed signer and [versionCode] is newer than the
     * installed one; otherwise a short reason key.
     */
    fun checkPackageSignerVersion(
        packageName: String?,
        versionCode: Long,
        signerSha256: String?,
        ourPackage: String,
        installedVersionCode: Long,
        installedSignerSha256: String?,
    ): String? {
        if (packageName != ourPackage) return "wrong_package"
        // A missing signer on either side fails instead of two nulls comparing equal.
        if (signerSha256.isNullOrBlank() || installedSignerSha256.isNullOrBlank()) {
            return "wrong_signer"
        }
        if (!signerSha256.equals(installedSignerSha256, ignoreCase = true)) {
            return "wrong_signer"
        }
        // An equal version fails; only a strictly newer one passes.
        if (versionCode <= installedVersionCode) return "version_not_newer"
        return null
    }

    fun isNullOrBlank(value: String?): Boolean = value.isNullOrBlank()
}
