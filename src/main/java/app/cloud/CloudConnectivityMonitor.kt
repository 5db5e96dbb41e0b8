/*
 * Tracks whether the default network has validated internet access for one role and reports each
 * change three ways: through the shared state flows, through a high-priority notification and
 * through the optional callback. start() reads the current state, registers a default-network
 * callback and schedules a poll every 5000 ms. Callback events and poll results are all handled on
 * the main-looper handler and checked against the `online` field, so a state that was already
 * recorded is not reported again. stop() unregisters everything, dismisses the notification and
 * sets the role's flow back to true.
 */
package app.cloud

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.diagnostics.AppLogger
import app.res.AppDrawables
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A role equal to "server" selects the server flow and notification id, and any other value
 * selects the worker ones. onStatusChanged gets true when the connection is restored and false
 * when it is lost; inside start() it runs on the caller's thread, and elsewhere on the main
 * thread.
 */
internal class CloudConnectivityMonitor(
    private val context: Context,
    private val role: String,
    private val onStatusChanged: ((Boolean) -> Unit)?
) {
    companion object {
        private const val CHANNEL_ID = "QuabevelConnectivityWarning"
        private const val SERVER_NOTIFICATION_ID = 3001
        private const val WORKER_NOTIFICATION_ID = 3002
        private const val POLL_INTERVAL_MS = 5000L
        /**
         * These flows live in the companion, so every instance with the same role writes to the
         * same flow. They start as true, and their value outlives any single monitor.
         */
        private val _serverOnline = MutableStateFlow(true)
        val serverOnline: StateFlow<Boolean> = _serverOnline.asStateFlow()
        private val _workerOnline = MutableStateFlow(true)
        val workerOnline: StateFlow<Boolean> = _workerOnline.asStateFlow()
    }

    /**
     * This is null before start() and after stop(). In those states hasActiveInternet() returns
     * true.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var started = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last state that was reported. Every handler compares against it, so only a real
     * transition logs, notifies and invokes the callback.
     */
    @Volatile private var online = true

    private val pollRunnable = object : Runnable {
        override fun run() {
            // Once stop() has cleared started, this ends the self-rescheduling loop.
            if (!started) return
            val isOnline = hasActiveInternet()
            // Example: online is true and the poll finds no validated network, so the second
            // branch runs, raises the notification and sets online to false. Later polls with the
            // same result change nothing until validation comes back.
            if (isOnline && !online) {
                online = true
                AppLogger.info(
                    "CloudConnectivityMonitor",
                    "Internet restored (${role}) via poll — cloud relay reachable",
                    category = "NETWORK"
                )
                cancelNoInternetNotification()
                updateStateFlow(true)
                onStatusChanged?.invoke(true)
            } else if (!isOnline && online) {
                online = false
                AppLogger.warning(
                    "CloudConnectivityMonitor",
                    "Internet lost (${role}) via poll — cloud relay UNREACHABLE",
                    category = "NETWORK"
                )
                showNoInternetNotification()
                updateStateFlow(false)
                onStatusChanged?.invoke(false)
            }
            // The poll reschedules itself on every run while the monitor is started, whether or
            // not a transition happened.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    private fun hasActiveInternet(): Boolean {
        // With no manager the device counts as online, so a monitor that is not running never
        // reports a loss. A network needs both INTERNET and VALIDATED; a network that is connected
        // but not validated counts as offline.
        val cm = connectivityManager ?: return true
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and later. On older versions the notification
        // is posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Cloud Mode Connectivity",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Warns when internet is unavailable in Cloud Mode"
            }
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(channel)
        }
    }

    fun start() {
        // Repeated calls while the monitor is running do nothing.
        if (started) return
        started = true
        createNotificationChannel()
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The initial state always updates the flow. Only an offline start raises the notification
        // and invokes the callback, because every listener starts out assuming online.
        online = hasActiveInternet()
        updateStateFlow(online)
        if (!online) {
            showNoInternetNotification()
            onStatusChanged?.invoke(false)
        }

        // Follows changes of the default network
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Posting to the main handler puts network events in order with the poll, which
                // runs on the same looper.
                handler.post {
                    if (!online) {
                        online = true
                        AppLogger.info(
                            "CloudConnectivityMonitor",
                            "Internet restored (${role}) via onAvailable — cloud relay reachable",
                            category = "NETWORK"
                        )
                        cancelNoInternetNotification()
                        updateStateFlow(true)
                        onStatusChanged?.invoke(true)
                    }
                }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                capabilities: android.net.NetworkCapabilities
            ) {
                // Only a validated network counts as a restore here. Losing validation without a
                // lost network is left for the poll to detect.
                if (capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    handler.post {
                        if (!online) {
                            online = true
                            AppLogger.info(
                                "CloudConnectivityMonitor",
                                "Internet restored (${role}) via onCapabilitiesChanged(validated) — cloud relay reachable",
                                category = "NETWORK"
                            )
                            cancelNoInternetNotification()
                            updateStateFlow(true)
                            onStatusChanged?.invoke(true)
                        }
                    }
                }
            }

            override fun onLost(network: Network) {
                handler.post {
                    // Unlike the restore handlers, this also checks started, so a loss delivered
                    // after stop() does not raise the notification again.
                    if (started && online) {
                        online = false
                        AppLogger.warning(
                            "CloudConnectivityMonitor",
                            "Internet lost (${role}) via onLost — cloud relay UNREACHABLE",
                            category = "NETWORK"
                        )
                        showNoInternetNotification()
                        updateStateFlow(false)
                        onStatusChanged?.invoke(false)
                    }
                }
            }
        }

        try {
            // If registration throws, the error is logged and the monitor keeps going on the poll
            // alone.
            connectivityManager?.registerDefaultNetworkCallback(networkCallback!!)
            AppLogger.info(
                "CloudConnectivityMonitor",
                "Cloud connectivity monitor started for ${role} (current: ${if (online) "online" else "OFFLINE"})",
                category = "NETWORK"
            )
        } catch (e: Exception) {
            AppLogger.error(
                "CloudConnectivityMonitor",
                "Failed to register default network callback: ${e.message}",
                e,
                category = "NETWORK"
            )
        }

        // Also re-check connectivity periodically
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS)
    }

    fun stop() {
        if (!started) return
        started = false
        // Removes any poll that is still pending, so no new cycle starts after stop.
        handler.removeCallbacks(pollRunnable)
        try {
            networkCallback?.let { cb ->
                connectivityManager?.unregisterNetworkCallback(cb)
            }
        } catch (e: Exception) {
            AppLogger.warning(
                "CloudConnectivityMonitor",
                "Error unregistering connectivity callback: ${e.message}",
                category = "NETWORK"
            )
        }
        // Clearing the manager makes hasActiveInternet() return true. The flow is then reset to
        // true, but onStatusChanged is not invoked on stop.
        networkCallback = null
        connectivityManager = null
        cancelNoInternetNotification()
        updateStateFlow(true)
        AppLogger.info(
            "CloudConnectivityMonitor",
            "Cloud connectivity monitor stopped for $role",
            category = "NETWORK"
        )
    }

    private fun showNoInternetNotification() {
        // Any role other than "server" is labelled Worker.
        val roleLabel = if (role == "server") "Server" else "Worker"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("No Internet Connection")
            .setContentText("Cloud Mode ($roleLabel) requires internet to connect to the relay server")
            .setSmallIcon(AppDrawables.noInternetIcon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .build()
        // Posting under the role's fixed id replaces an earlier warning for that role instead of
        // adding a second one.
        context.getSystemService(NotificationManager::class.java)
            .notify(notificationId(), notification)
        AppLogger.warning(
            "CloudConnectivityMonitor",
            "Showing no-internet notification ($role)",
            category = "NETWORK"
        )
    }

    private fun cancelNoInternetNotification() {
        context.getSystemService(NotificationManager::class.java)
            .cancel(notificationId())
        AppLogger.info(
            "CloudConnectivityMonitor",
            "Dismissed no-internet notification ($role)",
            category = "NETWORK"
        )
    }

    private fun updateStateFlow(isOnline: Boolean) {
        // A role other than "server" writes the worker flow.
        if (role == "server") {
            _serverOnline.value = isOnline
        } else {
            _workerOnline.value = isOnline
        }
    }

    /**
     * Separate ids (3001 and 3002) let server and worker warnings appear side by side and be
     * dismissed independently.
     */
    private fun notificationId(): Int =
        if (role == "server") SERVER_NOTIFICATION_ID else WORKER_NOTIFICATION_ID
}
