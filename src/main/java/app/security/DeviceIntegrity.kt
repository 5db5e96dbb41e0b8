/*
 * Runs four independent checks in a fixed order, each adding at most one Issue, so a Result lists
 * zero to four issues and isSecure holds only for an empty list.
 */
package app.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File

/** What the device shows of being rooted, a test build, an emulator or debuggable; only reported, never blocking. */
object DeviceIntegrity {

    enum class Issue { ROOT_BINARY, TEST_KEYS, EMULATOR, DEBUGGABLE }

    class Result(val issues: List<Issue>) {
        val isSecure: Boolean get() = issues.isEmpty()
    }

    private val SU_PATHS = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su", "/data/local/bin/su")

    fun checkDeviceIntegrity(context: Context): Result = Result(buildList {
        if (SU_PATHS.any { File(it).exists() }) add(Issue.ROOT_BINARY)
        // A null Build.TAGS adds nothing, since null == true is false.
        if (Build.TAGS?.contains("test-keys") == true) add(Issue.TEST_KEYS)
        if (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE in setOf("goldfish", "ranchu")) add(Issue.EMULATOR)
        // The flag read is the app's own manifest flag, not a device setting.
        if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) add(Issue.DEBUGGABLE)
    })
}
