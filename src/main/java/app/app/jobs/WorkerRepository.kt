/*
 * Keeps the stored records of worker devices in step with registration, heartbeats and pings.
 * registerWorker and upsertWorkerStatus both insert a row when none exists for the id.
 * upsertWorkerStatus uses the placeholder name "Unknown Worker", which a later registerWorker may
 * replace with a real name. updateHeartbeat creates that placeholder row first when the id is
 * unknown, then writes the reported metrics. countActiveWorkers counts workers against a cutoff
 * taken from the current time.
 */
package app.jobs

import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.entity.WorkerDeviceEntity
import com.quabevel.bingwanext.server.JobQueueManager
import org.json.JSONObject

class WorkerRepository(
    private val database: AppDatabase
) {

    suspend fun registerWorker(
        workerId: String,
        deviceName: String,
        ip: String,
        assignedSims: List<String>
    ): Boolean {
        return try {
            val workerDao = database.workerDao()
            val existingWorker = workerDao.getWorkerById(workerId)

            if (existingWorker != null) {
                // A known worker is set ONLINE with a fresh timestamp, but its stored IP address
                // and capabilities keep their old values.
                workerDao.updateWorkerStatus(workerId, "ONLINE", System.currentTimeMillis())
                // Only replace a placeholder or blank name with a real one
                if (!deviceName.isBlank() && deviceName != existingWorker.deviceName && (existingWorker.deviceName == "Unknown Worker" || existingWorker.deviceName.isBlank())) {
                    workerDao.updateDeviceName(workerId, deviceName)
                }
            } else {
                // Capabilities hold the list's toString, so listOf("a", "b") becomes "[a, b]", and
                // an empty list gives "[]", the same value upsertWorkerStatus stores.
                val newWorker = WorkerDeviceEntity(
                    id = workerId,
                    deviceName = deviceName,
                    ipAddress = ip,
                    status = "ONLINE",
                    lastSeen = System.currentTimeMillis(),
                    capabilities = assignedSims.toString()
                )
                workerDao.insertWorker(newWorker)
            }
            
            // Re-read the stored worker
            workerDao.getWorkerById(workerId)
            true
        } catch (e: Exception) {
            // Any failure in the steps above comes back only as false, without the cause.
            false
        }
    }

    suspend fun updateHeartbeat(workerId: String, statusJSON: JSONObject, currentStatus: String) {
        try {
            val workerDao = database.workerDao()
            val worker = workerDao.getWorkerById(workerId)
            
            // This inserts a placeholder row with the given status, so the heartbeat update below
            // has a row to write to.
            if (worker == null) {
                // Heartbeat received from a worker we don't have registered - auto heal it
                upsertWorkerStatus(
                    workerId = workerId, 
                    status = currentStatus
                )
            }

            // Keys missing from the JSON fall back to defaults that are still passed on: battery
            // -1, balance "Unknown", plan "Go Plan", and 0 for every counter and the expiry.
            val battery = statusJSON.optInt("battery_level", -1)
            val isCharging = statusJSON.optBoolean("is_charging", false)
            val lastKnownBalance = statusJSON.optString("last_known_balance", "Unknown")
            val airtimeUsedToday = statusJSON.optLong("airtime_used_today", 0)
            val commissionsToday = statusJSON.optLong("commissions_today", 0)
            val planName = statusJSON.optString("plan_name", "Go Plan")
            val tasksRemaining = statusJSON.optInt("tasks_remaining", 0)
            val planExpiry = statusJSON.optLong("plan_expiry", 0)
            val successCount = statusJSON.optInt("success_count", 0)
            val failedCount = statusJSON.optInt("failed_count", 0)
            val totalProcessed = statusJSON.optInt("total_processed", 0)

            database.workerDao().updateWorkerHeartbeat(
                workerId = workerId,
                timestamp = System.currentTimeMillis(),
                battery = battery,
                isCharging = isCharging,
                lastKnownBalance = lastKnownBalance,
                airtimeUsedToday = airtimeUsedToday,
                commissionsToday = commissionsToday,
                planName = planName,
                tasksRemaining = tasksRemaining,
                planExpiry = planExpiry,
                successCount = successCount,
                failedCount = failedCount,
                totalProcessed = totalProcessed,
                status = currentStatus
            )
        } catch (e: Exception) {
            // Heartbeat failures are ignored
        }
    }

    suspend fun pingWorker(deviceId: String, server: JobQueueManager): Int {
        // Before the ping, the worker is marked OFFLINE with a fresh timestamp, or inserted as an
        // OFFLINE placeholder. Errors from this step are not caught here.
        upsertWorkerStatus(workerId = deviceId, status = "OFFLINE")
        return server.pingDevice(deviceId)
    }

    /**
     * There is no try/catch here, so DAO errors reach the caller. Inside updateHeartbeat, that
     * method's catch absorbs them.
     */
    suspend fun upsertWorkerStatus(workerId: String, status: String) {
        val workerDao = database.workerDao()
        val worker = workerDao.getWorkerById(workerId)
        if (worker != null) {
            workerDao.updateWorkerStatus(workerId, status, System.currentTimeMillis())
        } else {
            // "Unknown Worker" is the exact name that registerWorker treats as replaceable.
            val newWorker = WorkerDeviceEntity(
                id = workerId,
                deviceName = "Unknown Worker",
                ipAddress = "0.0.0.0",
                status = status,
                lastSeen = System.currentTimeMillis(),
                capabilities = "[]"
            )
            workerDao.insertWorker(newWorker)
        }
    }

    suspend fun countActiveWorkers(): Int {
        val thresholdMs = 45_000
        val nowMs = System.currentTimeMillis()
        // The Int threshold widens to Long in the subtraction. For example, with now at 1_000_000
        // the cutoff passed is 955_000.
        return database.workerDao().getActiveWorkerCount(nowMs - thresholdMs)
    }

    companion object {
    }
}
