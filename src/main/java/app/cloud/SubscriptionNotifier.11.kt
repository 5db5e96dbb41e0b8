package app.cloud

import android.content.Context
import app.offer.window.OfferWindowValidator
import com.quabevel.bingwanext.data.local.entity.SubscriptionEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import subscription.TrustedClock

// This file shows part of the SubscriptionNotifier class. This part holds a companion helper that
// writes an offer time window into a JSON body, and the sync routine that claims pending fleet
// subscriptions for this device. Members used here but declared in other parts:
//   fun parseTimestamp(s: String): Long?
class SubscriptionNotifier(private val context: Context) {

    companion object {
        fun putWindow(body: JSONObject, startMinutes: Int?, endMinutes: Int?) {
            val hasWindow = OfferWindowValidator.hasWindow(startMinutes, endMinutes)
            // Each key is written with JSONObject.NULL rather than left out, so the body always
            // clears both window fields when there is no window.
            body.put("window_start_minutes", if (hasWindow) startMinutes else JSONObject.NULL)
            body.put("window_end_minutes", if (hasWindow) endMinutes else JSONObject.NULL)
        }
    }

    private val database by lazy { AppDatabase.getDatabase(context) }
    private val dateFormat = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault())

    /**
     * Polls for fleet subscriptions assigned to this device and claims them.
     * Claiming creates or extends a local subscription entry so the agent can use it.
     *
     * @return Number of subscriptions claimed.
     */
    suspend fun syncSubscriptions(): Int = withContext(Dispatchers.IO) {
        if (!SupabaseClient.isConfigured) {
            return@withContext 0
        }

        try {
            val deviceId = DeviceInfoProvider.getAndroidId(context)
            val agentEmail = DeviceInfoProvider.getAgentContactId(context) ?: return@withContext 0
            // A bare contact ID gets a local-domain suffix, so it can be compared with the row's
            // email.
            val normalizedAgentEmail = if (agentEmail.contains("@")) agentEmail else "$agentEmail@agent.local"

            // Pending subscriptions assigned to this device
            val pending = SupabaseClient.fetchRows(
                table = "fleet_subscriptions",
                query = "select=*&target_device_id=eq.$deviceId&status=eq.pending"
            ) ?: return@withContext 0

            if (pending.length() == 0) return@withContext 0

            val subscriptionDao = database.subscriptionDao()
            val existingRefs = mutableSetOf<String>()

            // Payment references already claimed on this device
            val claimedRows = SupabaseClient.fetchRows(
                table = "fleet_subscriptions",
                query = "select=payment_reference&target_device_id=eq.$deviceId&status=eq.claimed"
            )
            // If this fetch returns null, no earlier claims are known, and duplicates are caught
            // only within this batch.
            claimedRows?.let { arr ->
                for (i in 0 until arr.length()) {
                    val ref = arr.getJSONObject(i).optString("payment_reference", "")
                    if (ref.isNotBlank()) existingRefs.add(ref)
                }
            }

            var activatedCount = 0
            for (i in 0 until pending.length()) {
                val sub = pending.getJSONObject(i)
                val id = sub.getString("id")
                val planName = sub.getString("plan_type")
                val targetEmail = sub.optString("email", "")

                // Reject subscriptions addressed to another agent
                if (targetEmail.isNotBlank() && !targetEmail.equals(normalizedAgentEmail, ignoreCase = true)) {
                    val blockData = JSONObject().apply { put("status", "rejected") }
                    SupabaseClient.patchWhereMinimal("fleet_subscriptions", blockData, "id=eq.$id")
                    continue
                }

                val amount = sub.optInt("amount_kes", 0)
                val endDateStr = sub.optString("end_date")
                val startDateStr = sub.optString("start_date")
                val tasks = sub.optInt("remaining_tasks", 0)
                val totalTasks = sub.optInt("total_tasks", 0)
                // The fallback applies only when the key is absent. A present but empty reference
                // stays blank, so the duplicate check below never matches it.
                val paymentRef = sub.optString("payment_reference", "FLEET_${System.currentTimeMillis()}")

                // Check for duplicates before processing
                if (paymentRef.isNotBlank() && paymentRef in existingRefs) {
                    val dup = JSONObject().apply { put("status", "duplicate") }
                    SupabaseClient.patchWhereMinimal("fleet_subscriptions", dup, "id=eq.$id")
                    continue
                }

                val nowMillis = TrustedClock.now()
                val startDate = parseTimestamp(startDateStr) ?: nowMillis
                // A missing or unparsable end date defaults to one day ahead: 24*60*60*1000 =
                // 86,400,000 ms.
                val endDate = parseTimestamp(endDateStr) ?: nowMillis + 24 * 60 * 60 * 1000L

                // Mark expired subscriptions
                if (endDate < nowMillis) {
                    val expired = JSONObject().apply { put("status", "expired") }
                    SupabaseClient.patchWhereMinimal("fleet_subscriptions", expired, "id=eq.$id")
                    continue
                }

                // Only non-Go plans with no tasks extend by time. Go plans and plans carrying
                // tasks go to the task branch.
                val isTillUsed = !planName.equals("Go", ignoreCase = true) && totalTasks <= 0

                if (isTillUsed) {
                    val existingActive = subscriptionDao.getAllActiveSubscriptions(nowMillis)
                        .find { it.planType == planName }
                    if (existingActive != null) {
                        // The extension is measured from the existing entry's end, not from now.
                        // For example, a 7-day row on an entry ending in 2 days leaves it ending
                        // in 9 days.
                        val durationMillis = endDate - startDate
                        val newEndDate = existingActive.endDate + durationMillis
                        subscriptionDao.update(
                            existingActive.copy(
                                endDate = newEndDate,
                                amount = existingActive.amount + amount
                            )
                        )
                        val addedHours = durationMillis / (1000 * 60 * 60)
                    } else {
                        val entity = SubscriptionEntity(
                            planType = planName,
                            amount = amount,
                            startDate = startDate,
                            endDate = endDate,
                            status = "ACTIVE",
                            transactionId = paymentRef,
                            smsContent = "FLEET",
                            remainingTasks = 0,
                            totalTasks = 0
                        )
                        subscriptionDao.insert(entity)
                    }
                } else {
                    // Consumption-based plan (Go) or fixed deals
                    // Check if one already exists
                    val existingActive = subscriptionDao.getAllActiveSubscriptions(nowMillis)
                        .find { it.planType.equals("Go", ignoreCase = true) }

                    // Any active Go entry takes these tasks, whatever this row's plan name, and
                    // keeps the later of the two end dates.
                    if (existingActive != null) {
                        // Stack/Increment
                        subscriptionDao.update(
                            existingActive.copy(
                                remainingTasks = existingActive.remainingTasks + totalTasks,
                                totalTasks = existingActive.totalTasks + totalTasks,
                                amount = existingActive.amount + amount,
                                endDate = maxOf(existingActive.endDate, endDate)
                            )
                        )
                    } else {
                        val entity = SubscriptionEntity(
                            planType = planName,
                            amount = amount,
                            startDate = startDate,
                            endDate = endDate,
                            status = "ACTIVE",
                            transactionId = paymentRef,
                            smsContent = "FLEET",
                            remainingTasks = tasks,
                            totalTasks = totalTasks
                        )
                        subscriptionDao.insert(entity)
                    }
                }

                // Acknowledge claim to DB
                val data = JSONObject().apply {
                    put("status", "claimed")
                    // This timestamp uses the device clock and default locale, not the trusted
                    // clock.
                    put("claimed_at", dateFormat.format(Date()))
                }
                SupabaseClient.patchWhereMinimal("fleet_subscriptions", data, "id=eq.$id")

                if (paymentRef.isNotBlank()) {
                    // Adding the reference here makes a second pending row with the same reference
                    // in this batch get marked duplicate.
                    existingRefs.add(paymentRef)
                }

                activatedCount++
            }

            activatedCount
        } catch (e: Exception) {
            e.message
            0
        }
    }

}
