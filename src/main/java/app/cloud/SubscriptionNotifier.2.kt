package app.cloud

import android.content.Context
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import app.diagnostics.AnomalyReporter
import schedule.TimeWindowRules
import subscription.TrustedClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Syncs the subscriptions of this device with the backend.
 */
class SubscriptionNotifier(
	private val context: Context,
	private val database: AppDatabase
) {

	private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
		timeZone = TimeZone.getTimeZone("UTC")
	}
	private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
		timeZone = TimeZone.getTimeZone("UTC")
	}

	companion object {
		/**
		 * Writes the time window to [json]; both fields are null when the window is not valid.
		 */
		fun putWindowMinutes(json: JSONObject, startMinutes: Int?, endMinutes: Int?) {
			val isValid = TimeWindowRules.isValid(startMinutes, endMinutes)
			json.put("window_start_minutes", if (!isValid) JSONObject.NULL else startMinutes)
			json.put("window_end_minutes", if (!isValid) JSONObject.NULL else endMinutes)
		}
	}

	suspend fun pushFleetSubscription(
		sub: SubscriptionEntity,
		targetDeviceIds: List<String>
	): Int = withContext(Dispatchers.IO) {
		if (!SupabaseClient.isConfigured) return@withContext 0
		val sourceDeviceId = DeviceInfoProvider.getAndroidId(context)
		// A contact id without "@" is sent as an email address ending in "@agent.local". Without
		// any contact id, no device is pushed.
		val email = (DeviceInfoProvider.getAgentContactId(context) ?: return@withContext 0).let {
			if (!it.contains("@")) "$it@agent.local" else it
		}
		val failedDevices = mutableListOf<String>()
		// The sending device is never a target, so it is also left out of the total used for the
		// anomaly report.
		val filteredDevices = targetDeviceIds.filter { it != sourceDeviceId }
		val totalDevices = filteredDevices.size
		
		var succeededCount = 0
		for (deviceId in filteredDevices) {
			var retryCount = 0
			val maxRetries = 2
			var success = false
			while (!success) {
				try {
					// The plan length is kept but restarted from the trusted clock, so a 30-day
					// subscription bought earlier is sent as starting today and ending 30 days
					// from now. Both dates are UTC calendar dates.
					val duration = sub.endDate - sub.startDate
					val now = TrustedClock.now()
					val startDate = dateFormat.format(Date(now))
					val endDate = dateFormat.format(Date(now + duration))
					val amount = sub.amount
					val transactionId = sub.transactionId
					// Without a payment reference the device cannot be checked for duplicates
					if (transactionId.isBlank()) {
						failedDevices.add(deviceId)
						// This leaves only this device's retry loop, with no retry.
						break
					}
					val checkResult = SupabaseClient.fetchRows("fleet_subscriptions", "select=id&target_device_id=eq.$deviceId&payment_reference=eq.$transactionId") as JSONArray?
					if (checkResult == null) {
						failedDevices.add(deviceId)
						break
					}
					// An existing row with the same device and payment reference counts as
					// delivered, so running the push again does not insert duplicates.
					if (checkResult.length() > 0) {
						// Device already has this subscription
						succeededCount++
						success = true
					} else {
						val json = JSONObject().apply {
							put("target_device_id", deviceId)
							put("source_device_id", sourceDeviceId)
							put("email", email)
							put("plan_type", sub.planType.trim())
							put("amount_kes", amount)
							put("start_date", startDate)
							put("end_date", endDate)
							put("remaining_tasks", sub.remainingTasks)
							put("total_tasks", sub.totalTasks)
							put("payment_reference", transactionId)
							put("status", "pending")
						}
						val result = SupabaseClient.insertRow("fleet_subscriptions", json)
						if (result) {
							succeededCount++
							success = true
							try {
								val fcmToken = DeviceStore.findFcmToken(deviceId)
								if (!fcmToken.isNullOrBlank()) {
									val pushBody = JSONObject().apply {
										put("target", fcmToken)
										put("targetType", "token")
										put("targetName", deviceId)
										put("title", "Subscription Activated")
										put("body", "A ${sub.planType} subscription has been added to this device.")
										put("type", "fleet_subscription")
									}
									SupabaseClient.invokeFunctionBody("send-push", pushBody)
								}
							} catch (e: Exception) {
								// A failed push does not undo the queued subscription
							}
						} else {
							// With maxRetries = 2, a device waits 500 ms, then 1000 ms, and is
							// marked failed on the third failure. Setting success only ends the
							// loop here.
							retryCount++
							if (retryCount <= maxRetries) delay(retryCount * 500L) else { failedDevices.add(deviceId); success = true }
						}
					}
				} catch (e: Exception) {
					retryCount++
					if (retryCount <= maxRetries) delay(retryCount * 500L) else { failedDevices.add(deviceId); success = true }
				}
			}
		}
		
		// An empty target list gives 0/0 and reports nothing.
		if (succeededCount != totalDevices) {
			val failureDetails = "Fleet subscription push incomplete: $succeededCount/$totalDevices succeeded. Failed devices: $failedDevices"
			AnomalyReporter.reportError(
				category = AnomalyCategory.SYNC,
				message = failureDetails,
				metadata = mapOf(
					"failedDevices" to failedDevices
				)
			)
		}
		succeededCount
	}
}
