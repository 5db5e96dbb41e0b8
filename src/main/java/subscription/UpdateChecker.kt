package subscription

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.cloud.SubscriptionNotifier
import com.quabevel.bingwanext.notification.InAppNotificationStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Looks for a newer app version each time the app comes to the foreground: the back office's
 * latest version, when its roll-out admits this device ([SubscriptionNotifier.fetchLatestVersion]),
 * becomes an `app_update` entry of the in-app inbox, which opens the update screen. Entries for
 * versions no longer newer than the running one are dropped.
 */
object UpdateChecker {

    fun registerLifecycle(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var startedActivities = 0

            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) check(app)
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun check(context: Context) = CoroutineScope(Dispatchers.IO).launch {
        val current = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return@launch
        InAppNotificationStore.removeObsoleteUpdates(context, current)
        val latest = SubscriptionNotifier(context).fetchLatestVersion() ?: return@launch
        if (InAppNotificationStore.compareVersions(latest.version, current) <= 0) return@launch
        InAppNotificationStore.addNotification(
            context,
            InAppNotificationStore.InAppNotification(
                id = "app_update_${latest.version}",
                title = "Update available",
                message = "Version ${latest.version} is ready to install.",
                type = "app_update",
                url = latest.downloadUrl,
                version = latest.version,
                changeLog = latest.changelog
            )
        )
    }
}
