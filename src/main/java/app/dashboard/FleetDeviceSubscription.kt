/*
 * Holds one device's status and subscription details as a value with generated equality.
 */
package app.dashboard

data class FleetDeviceSubscription(
    val deviceId: String,
    val deviceName: String,
    val isServer: Boolean,
    val isOnline: Boolean,
    val planName: String,
    val tasksRemaining: Int,
    val planExpiry: Long,
    val subscriptionStatus: String
)
