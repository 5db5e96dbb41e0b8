package subscription

import android.content.Context
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

/**
 * Provides the current time derived from an NTP baseline plus the
 * SystemClock.elapsedRealtime delta, so changing the device clock does not
 * affect it once synced. Falls back to System.currentTimeMillis when no
 * baseline is available.
 *
 * Usage:
 *   TrustedClock.syncWithNtp(context)
 *   val now = TrustedClock.now()
 */
object TrustedClock {

    // NTP servers to query (tried in order); the setting "ntp_servers" (comma-separated host[:port])
    // replaces them
    private val NTP_SERVERS = listOf(
        "time.google.com",
        "time.cloudflare.com",
        "pool.ntp.org"
    )

    private fun servers(context: Context): List<String> =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("ntp_servers", null)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: NTP_SERVERS

    /** Query a single NTP server packet and return the trusted world time in epoch ms. */
    private fun queryNtp(server: String): Long {
        // The socket is created outside try, so finally can always close it once it exists.
        val socket = DatagramSocket()
        // receive throws after 5 s without a reply, which makes syncWithNtp move on to the next
        // server.
        socket.soTimeout = NTP_TIMEOUT_MS

        try {
            val address = InetAddress.getByName(server.substringBefore(':'))
            // 48 bytes is the NTP header size. The same buffer is reused for the reply,
            // overwriting the request.
            val buffer = ByteArray(NTP_PACKET_SIZE)

            // NTP request: LI=0, VN=3, Mode=3 (client)
            buffer[0] = 0x1B

            val request = DatagramPacket(buffer, buffer.size, address, server.substringAfter(':', "123").toInt())
            val requestTime = System.currentTimeMillis()
            socket.send(request)

            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTime = System.currentTimeMillis()

            // Transmit timestamp from server: seconds at offset 40, fraction at offset 44.
            val serverTimeSec = readUnsignedInt(buffer, 40)
            val serverTimeFraction = readUnsignedInt(buffer, 44)
            // NTP counts seconds from 1900, so subtracting the 1900-to-1970 offset gives Unix
            // time. The fraction is in units of 2^-32 s, so 0x80000000 adds 500 ms.
            val ntpTimeMs = (serverTimeSec - NTP_UNIX_EPOCH_DIFF) * 1000 +
                           (serverTimeFraction * 1000) / 0x100000000L

            // Adjust for round-trip latency (half the RTT)
            val roundTripMs = responseTime - requestTime
            // A round trip of 80 ms adds 40 ms, assuming the reply took half of it.
            return ntpTimeMs + roundTripMs / 2
        } finally {
            socket.close()
        }
    }

    /**
     * Reads big-endian. Masking each byte with 0xFF stops sign extension, and Long holds values
     * above Int.MAX_VALUE.
     */
    private fun readUnsignedInt(buffer: ByteArray, offset: Int): Long =
        ((buffer[offset].toLong() and 0xFF) shl 24) or
        ((buffer[offset + 1].toLong() and 0xFF) shl 16) or
        ((buffer[offset + 2].toLong() and 0xFF) shl 8) or
        (buffer[offset + 3].toLong() and 0xFF)

    private fun saveSyncState(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_WALL_MS, System.currentTimeMillis())
            .putLong(KEY_LAST_ELAPSED_MS, SystemClock.elapsedRealtime())
            .apply()
    }

    /** Returns true if the device clock appears to have been manually changed since last sync. */
    fun isClockTampered(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastWallMs    = prefs.getLong(KEY_LAST_WALL_MS, 0L)
        val lastElapsedMs = prefs.getLong(KEY_LAST_ELAPSED_MS, 0L)

        // On first use there is no prior record — never flag a cold start as tampered
        if (lastWallMs == 0L || lastElapsedMs == 0L) {
            saveSyncState(context)
            return false
        }

        val currentWallMs    = System.currentTimeMillis()
        val currentElapsedMs = SystemClock.elapsedRealtime()

        // Device was rebooted (elapsed counter reset) — safe, not tampering
        if (currentElapsedMs < lastElapsedMs) {
            saveSyncState(context)
            return false
        }

        val wallDelta    = currentWallMs    - lastWallMs     // expect ~real elapsed time
        val elapsedDelta = currentElapsedMs - lastElapsedMs  // device-guaranteed real time

        // 2 h of elapsed time with only 30 min of wall time gives a 90 min gap, which is over the
        // 1 h limit. A wall clock jump back of 2 min also flags.
        val tampered = wallDelta < -CLOCK_REWIND_TOLERANCE_MS ||
                       (elapsedDelta - wallDelta) > CLOCK_DRIFT_TOLERANCE_MS

        // State is saved on every check, so each call compares against the previous call, not
        // against the last sync.
        saveSyncState(context)
        return tampered
    }

    /**
     * Restores the baseline after an app restart. Stored zeros leave now() on the device clock.
     */
    fun loadSyncState(context: Context) {
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        syncedWallClockMs = p.getLong(KEY_NTP_TIME_MS, 0L)
        syncedElapsedMs   = p.getLong(KEY_ELAPSED_MS, 0L)
    }

    /**
     * Volatile, so a baseline written by syncWithNtp on one thread is seen by now() on another.
     */
    @Volatile
    private var syncedWallClockMs: Long = 0L
    @Volatile
    private var syncedElapsedMs: Long   = 0L

    /** True if an NTP baseline is available and elapsed realtime has not reset since it was taken. */
    fun isSynced(): Boolean =
        syncedWallClockMs > 0L && syncedElapsedMs > 0L &&
        SystemClock.elapsedRealtime() >= syncedElapsedMs  // elapsed hasn't reset

    /**
     * Returns the current time as trusted world time (epoch ms).
     * If synced:  derived from SystemClock.elapsedRealtime delta off NTP baseline
     *             (immune to clock changes)
     * If not synced: falls back to System.currentTimeMillis()
     */
    fun now(): Long {
        if (syncedWallClockMs > 0L && syncedElapsedMs > 0L) {
            val currentElapsed = SystemClock.elapsedRealtime()
            // Guard: elapsed realtime has not reset since the baseline was taken
            if (currentElapsed >= syncedElapsedMs) {
                // With a baseline of 1,000,000 taken at elapsed 5,000, this returns 1,060,000 at
                // elapsed 65,000.
                return syncedWallClockMs + (currentElapsed - syncedElapsedMs)
            }
        }
        // Fallback when not synced or the device rebooted since sync
        return System.currentTimeMillis()
    }

    // Persist the last known trusted time so it survives app restarts
    private const val PREFS_NAME       = "trusted_time"
    private const val KEY_NTP_TIME_MS   = "ntp_time_ms"
    private const val KEY_ELAPSED_MS    = "elapsed_at_sync_ms"
    private const val KEY_LAST_WALL_MS  = "last_wall_clock_ms"
    private const val KEY_LAST_ELAPSED_MS = "last_elapsed_ms"

    // If wall clock jumps backward > 1 minute, device time was changed
    private const val CLOCK_REWIND_TOLERANCE_MS  = 60_000L
    // If wall clock falls more than 1 hour behind elapsed realtime, time was changed
    private const val CLOCK_DRIFT_TOLERANCE_MS   = 3_600_000L
    private const val NTP_TIMEOUT_MS             = 5_000
    private const val NTP_PACKET_SIZE            = 48
    private const val NTP_UNIX_EPOCH_DIFF        = 2208988800L

    /** Query NTP servers and store the trusted time baseline. */
    suspend fun syncWithNtp(context: Context): Boolean {
        // Servers are tried in order. The first one returning a positive time wins, and the rest
        // are skipped.
        for (server in servers(context)) {
            try {
                val ntpTime = queryNtp(server)
                if (ntpTime > 0) {
                    val elapsed = SystemClock.elapsedRealtime()
                    syncedWallClockMs = ntpTime
                    syncedElapsedMs   = elapsed
                    // Resetting the tamper record here makes the next isClockTampered check
                    // measure from this sync.
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putLong(KEY_NTP_TIME_MS, ntpTime)
                        .putLong(KEY_ELAPSED_MS, elapsed)
                        .putLong(KEY_LAST_WALL_MS, System.currentTimeMillis())
                        .putLong(KEY_LAST_ELAPSED_MS, elapsed)
                        .apply()
                    Date(ntpTime).toString()
                    return true
                }
            } catch (e: Exception) {
                e.message
            }
        }
        // Returning false leaves any earlier baseline in place.
        return false
    }

}
