// Stand-in for the NTP time servers (time.google.com, time.cloudflare.com, pool.ntp.org) that
// subscription.TrustedClock asks: an SNTP responder on 127.0.0.1 (UDP) that answers each client
// request with a server reply stamped with this machine's clock. startFor(context) points the app's
// ntp_servers setting at it.
package stubs.hosts

import android.content.Context
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class TimeServer : Thread("TimeServer") {

    private val socket = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    fun startFor(context: Context): TimeServer {
        isDaemon = true
        start()
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("ntp_servers", "127.0.0.1:${socket.localPort}").commit()
        return this
    }

    override fun run() {
        val request = ByteArray(48)
        while (!socket.isClosed) {
            val packet = DatagramPacket(request, request.size)
            try {
                socket.receive(packet)
            } catch (e: IOException) {
                return
            }
            if (packet.length < 48 || request[0].toInt() and 7 != 3) continue // client mode only
            val now = System.currentTimeMillis()
            val reply = ByteArray(48)
            reply[0] = (request[0].toInt() and 0x38 or 4).toByte() // no leap warning, the client's version, server mode
            reply[1] = 1 // stratum 1: a reference clock
            System.arraycopy(request, 40, reply, 24, 8) // originate = the client's transmit time
            putTimestamp(reply, 32, now) // receive
            putTimestamp(reply, 40, now) // transmit
            socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    /** NTP time: seconds since 1900 and a 32-bit binary fraction, big-endian. */
    private fun putTimestamp(buffer: ByteArray, offset: Int, epochMs: Long) {
        val seconds = epochMs / 1000 + 2208988800L
        val fraction = (epochMs % 1000) * 0x100000000L / 1000
        for (i in 0..3) {
            buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
            buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    fun close() = socket.close()
}
