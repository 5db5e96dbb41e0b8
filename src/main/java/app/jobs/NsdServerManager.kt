/*
 * Runs a UDP discovery responder and a broadcast announcer for this device. start records the port
 * and extra info, then launches a listener thread that binds port 8888 and answers each exact
 * discovery request with a pipe-separated identity reply sent back to the sender. announce returns
 * at once unless that listener is running, so it needs a prior start; it then broadcasts a similar
 * identity line to port 8889 from a separate socket. The running flag and the socket field are
 * shared between callers and the listener thread, and stop clears running before closing the
 * socket.
 */
package app.jobs

import android.content.Context
import android.os.Build
import app.network.NetworkHelper
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException

class NsdServerManager(private val context: Context) {
    private val tag = "NsdServerManager"
    private var thread: Thread? = null
    private var socket: DatagramSocket? = null
    @Volatile private var running = false
    private var extraInfo: String? = null
    private var servicePort = 0

    fun start(port: Int, extraInfo: String?) {
        this.extraInfo = extraInfo
        this.servicePort = port
        // Spaces become underscores, so manufacturer "Acme" and model "X 1" give "Acme_X_1".
        val serviceName = (Build.MANUFACTURER + "_" + Build.MODEL).replace(" ", "_")
        try {
            // Errors while starting are swallowed, so start always returns normally.
            restartListener(port, serviceName)
        } catch (e: Exception) {}
    }

    fun stop() {
        // Closing the socket makes a blocked receive throw SocketException, which ends the
        // listener loop.
        running = false
        try {
            socket?.close()
            socket = null
        } catch (e: Exception) {
            e.message
        }
        try {
            thread?.interrupt()
            thread = null
        } catch (e: Exception) {}
    }

    private fun restartListener(port: Int, serviceName: String) {
        // stop existing
        running = false
        // Closing the previous socket unblocks the old listener so it exits; running is then set
        // true for the new thread.
        socket?.close()
        running = true
        thread = Thread { listenForDiscovery(serviceName, port) }
        thread?.start()
    }

    private fun listenForDiscovery(serviceName: String, port: Int) {
        var ownSocket: DatagramSocket? = null
        try {
            // The field may later be replaced by another listener, so ownSocket keeps this
            // thread's socket for the finally block.
            socket = try {
                DatagramSocket(null).apply {
                    reuseAddress = true
                    // reuseAddress is set before bind so it applies to this bind on port 8888.
                    bind(InetSocketAddress(8888))
                    broadcast = true
                    ownSocket = this
                }
            } catch (e: Exception) {
                // A failed bind ends the responder; announce() keeps using its own socket.
                return
            }
            // Best-effort: bind the socket through NetworkHelper
            try {
                NetworkHelper.bindSocketToNetwork(context.applicationContext, socket!!)
            } catch (e: Exception) {
                // ignore; best-effort
                e.message
            }
            // One buffer is reused for every receive; a datagram over 1024 bytes is cut to that
            // length.
            val buf = ByteArray(1024)
            while (running) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    socket?.receive(packet)
                    // Trimming lets a request with surrounding whitespace or a trailing newline
                    // still match.
                    val msg = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                    packet.address?.toString()
                    // Any other message is ignored and the loop waits for the next datagram.
                    if (msg == "QUABEVEL_DISCOVER") {
                        // reply with server identity
                        val info = extraInfo ?: "none"
                        // Example: port 8080 and null extraInfo give
                        // "QUABEVEL_SERVER|Acme_X_1|8080|none|none".
                        val payload = "QUABEVEL_SERVER|${serviceName}|${port}|none|${info}"
                        val out = payload.toByteArray(Charsets.UTF_8)
                        // The reply goes back to the address and port the request came from.
                        val resp = DatagramPacket(out, out.size, packet.address, packet.port)
                        try {
                            socket?.send(resp)
                        } catch (se: IOException) {
                            // Rebind the socket and send the reply once more; stop listening if that fails too
                            se.message
                            try {
                                NetworkHelper.bindSocketToNetwork(context.applicationContext, socket!!)
                                socket?.send(resp)
                            } catch (ex: Exception) {
                                ex.message
                                // If stop already cleared running, the loop ends at its condition
                                // instead.
                                if (running) {
                                    socket?.close()
                                    break
                                }
                            }
                        }
                    }
                } catch (se: SocketException) {
                    // A socket error ends the listener
                    if (running) se.message
                    // This includes the exception raised when stop or a restart closes the socket.
                    break
                }
            }
        } catch (e: Exception) {
            // Any other error ends the listener
        } finally {
            // Runs on every exit path, including a bind failure and a break; closes only this thread's socket.
            ownSocket?.close()
        }
    }

    /** Broadcasts this server's identity on a background thread while the listener runs. */
    fun announce() {
        if (!running) return
        Thread { sendAnnouncement() }.start()
    }

    private fun sendAnnouncement() {
        try {
            val serviceName = (Build.MANUFACTURER + "_" + Build.MODEL).replace(" ", "_")
            // Without a non-loopback IPv4 address nothing is broadcast.
            val ip = localIpv4Address() ?: return
            // The port is the one passed to start, as in the discovery reply.
            val payload = "QUABEVEL_SERVER_ANNOUNCE|${serviceName}|${servicePort}|${ip}|${extraInfo ?: "none"}"
            // A separate ephemeral socket keeps announcements off the listener's port 8888.
            val broadcastSocket = DatagramSocket()
            try {
            broadcastSocket.broadcast = true
            try {
                NetworkHelper.bindSocketToNetwork(context.applicationContext, broadcastSocket)
            } catch (e: Exception) {
                e.message
            }
            val out = payload.toByteArray(Charsets.UTF_8)
            val broadcastAddress = NetworkHelper.broadcastAddress(context)
            // Send three times, half a second apart
            for (attempt in 0 until 3) {
                broadcastSocket.send(DatagramPacket(out, out.size, broadcastAddress, 8889))
                if (attempt < 2) {
                    Thread.sleep(500L)
                }
            }
            } finally {
                // Closed even when a send or the sleep throws.
                broadcastSocket.close()
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /** Returns the first non-loopback IPv4 address of this device, or null. */
    private fun localIpv4Address(): String? {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val addresses = interfaces.nextElement().inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    // The first match in interface enumeration order wins; IPv6 addresses are
                    // skipped.
                    if (!address.isLoopbackAddress && address is Inet4Address) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            e.message
        }
        return null
    }

    companion object
}
