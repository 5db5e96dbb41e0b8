/*
 * Gathers app and device details as strings for the support report, and a pass/fail verdict based
 * on memory and free storage. The two methods are independent, and each reads system state again
 * on every call.
 */
package app.health

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.util.TimeZone

/**
 * Device facts and a short health verdict for the support report.
 */
class HealthChecker(private val context: Context) {

    data class HealthStatus(val isHealthy: Boolean, val issues: List<String>)

    fun collectDeviceInfo(): Map<String, String> {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        /**
         * The version code is read as a long on API 28 and later, and as the older int otherwise.
         * A null versionName shows as "?".
         */
        return mapOf(
            "app_version" to (info.versionName ?: "?"),
            "app_version_code" to (if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()).toString(),
            "android_version" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "device_manufacturer" to Build.MANUFACTURER,
            "device_model" to Build.MODEL,
            "device_brand" to Build.BRAND,
            "cpu_abi" to Build.SUPPORTED_ABIS.joinToString(),
            "timezone" to TimeZone.getDefault().id
        )
    }

    // Unhealthy while the system reports low memory or less than 100 MB of app storage is free.
    fun checkHealth(): HealthStatus {
        val issues = mutableListOf<String>()
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memInfo)
        if (memInfo.lowMemory) issues += "Low memory"
        // The threshold is 100 × 1,048,576 = 104,857,600 free bytes on the data partition.
        if (StatFs(Environment.getDataDirectory().path).availableBytes < 100L * 1048576) issues += "Low storage"
        // The device counts as healthy exactly when no issue was recorded.
        return HealthStatus(issues.isEmpty(), issues)
    }
}
