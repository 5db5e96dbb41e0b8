/*
 * Finds servers on the local network in three ways at once: DNS-SD discovery of "_quabevel._tcp"
 * through NsdManager, a one-shot UDP broadcast probe to port 8888 that collects replies for about
 * two seconds, and a listener on UDP port 8889 for unsolicited announcements. All three feed one
 * discoveredServers map keyed by "host:port", and putIfAbsent on it means each endpoint reaches
 * onServerFound once per session, however many paths report it. startDiscovery first calls
 * stopDiscovery, takes a Wi-Fi multicast lock, registers the NSD listener and starts the two UDP
 * threads. stopDiscovery undoes each of these steps and clears the map.
 */
package app.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import app.cloud.DeviceInfoProvider
import app.diagnostics.AnomalyReporter
import app.network.NetworkHelper
import com.quabevel.bingwanext.data.local.entity.AnomalyCategory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets

class NsdDiscoveryManager(private val context: Context) {

    private val tag = "NsdDiscoveryManager"
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Cleared by stopDiscovery. The announcement thread compares its captured copy against this
     * field to notice that its session has ended.
     */
    @Volatile private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Shared by the NSD resolve callback and both UDP threads, which is why it is a concurrent
     * map. An entry here is what stops a second onServerFound for the same endpoint.
     */
    private val discoveredServers = java.util.concurrent.ConcurrentHashMap<String, DiscoveredServer>()
    private var multicastLock: android.net.wifi.WifiManager.MulticastLock? = null
    /**
     * Set only from NSD callbacks. stopDiscovery reads it to decide whether stopServiceDiscovery
     * must be called.
     */
    @Volatile private var discovering = false
    /**
     * Published by the announcement thread so that stopDiscovery can close it, which makes the
     * blocked receive throw.
     */
    @Volatile private var announceSocket: DatagramSocket? = null
    val isDiscovering: Boolean get() = discovering && discoveryListener != null

    /**
     * Runs on its own thread because the probe blocks in receive for up to two seconds at a time.
     */
    private fun startUdpDiscovery(onServerFound: (DiscoveredServer) -> Unit) {
        Thread {
            runUdpDiscovery(onServerFound)
        }.start()
    }

    private fun runUdpDiscovery(onServerFound: (DiscoveredServer) -> Unit) {
        var socket: java.net.DatagramSocket? = null
        try {
            socket = java.net.DatagramSocket()
            socket.broadcast = true
            NetworkHelper.bindSocketToNetwork(context.applicationContext, socket)

            val message = "QUABEVEL_DISCOVER".toByteArray(StandardCharsets.UTF_8)
            val ipAddress: InetAddress = NetworkHelper.broadcastAddress(context)
            val packet = DatagramPacket(message, message.size, ipAddress, 8888)

            socket.send(packet)

            val buffer = ByteArray(1024)
            val timeoutMs = 2000L
            // Each receive waits at most 2 s. Timeouts are swallowed and the loop re-checks the 2
            // s window, so in the worst case the probe lasts about 4 s.
            socket.soTimeout = 2000

            val startTime = System.currentTimeMillis()
            while (System.currentTimeMillis() - startTime < timeoutMs) {
                try {
                    val responsePacket = DatagramPacket(buffer, buffer.size)
                    socket.receive(responsePacket)
                    val response = String(responsePacket.data, 0, responsePacket.length, StandardCharsets.UTF_8).trim()

                    if (response.startsWith("QUABEVEL_SERVER|")) {
                        val parts = response.split("|")
                        if (parts.size >= 3) {
                            val id = parts[1]
                            val port = parts[2].toIntOrNull() ?: 8080
                            val contactId = if (parts.size >= 5 && parts[4] != "none") parts[4] else null
                            val ip = responsePacket.address.hostAddress

                            val key = "$ip:$port"
                            // The containsKey check skips known endpoints cheaply. putIfAbsent
                            // then settles a race with the other discovery paths, so only the
                            // thread that inserts the entry fires the callback.
                            if (!discoveredServers.containsKey(key)) {
                                val server = DiscoveredServer(
                                    name = id,
                                    host = ip,
                                    port = port,
                                    email = contactId
                                )
                                if (discoveredServers.putIfAbsent(key, server) != null) continue
                                onServerFound(server)

                                // Auto-stop early if the matching agent contact_id is discovered
                                val myContactId = DeviceInfoProvider.getAgentContactId(context.applicationContext)
                                // Stops collecting replies early once a reply carries the same
                                // contact id that DeviceInfoProvider returns for this device.
                                if (contactId != null && myContactId != null && contactId == myContactId) {
                                    break
                                }
                            }
                        }
                    }
                } catch (e: java.net.SocketTimeoutException) {
                    // ignore
                }
            }
        } catch (t: Exception) {
        } finally {
            socket?.close()
        }
    }

    // The master announces itself to port 8889 as QUABEVEL_SERVER_ANNOUNCE|name|port|ip|contact
    private fun startAnnouncementListener(onServerFound: (DiscoveredServer) -> Unit) {
        // Captures this session's listener so the thread can tell whether stopDiscovery or a newer
        // startDiscovery ran before its socket was published.
        val listener = discoveryListener
        Thread {
            try {
                // reuseAddress has to be set before bind, so the socket is created unbound. This
                // lets a restarted session bind 8889 again.
                val socket = DatagramSocket(null).apply { reuseAddress = true; bind(java.net.InetSocketAddress(8889)) }
                announceSocket = socket
                // If the session changed, closing here makes the first receive throw, and the
                // thread exits. Otherwise stopDiscovery is the one that closes the socket.
                if (discoveryListener !== listener) socket.close()
                val buffer = ByteArray(1024)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val parts = String(packet.data, 0, packet.length, StandardCharsets.UTF_8).trim().split("|")
                    if (parts.size < 5 || parts[0] != "QUABEVEL_SERVER_ANNOUNCE") continue
                    val server = DiscoveredServer(parts[1], parts[3], parts[2].toIntOrNull() ?: 8080, parts[4].takeIf { it != "none" })
                    if (discoveredServers.putIfAbsent("${server.host}:${server.port}", server) == null) onServerFound(server)
                }
            } catch (e: Exception) {
                // stopDiscovery closed the socket, or the port could not be bound
            }
        }.start()
    }

    /**
     * onDiscoveryStarted fires only when NSD confirms the start. onServerLost receives just the
     * NSD service name, and the UDP paths never report a loss. onDiscoveryFailed gets an NSD error
     * code or FAILURE_INTERNAL_ERROR.
     */
    fun startDiscovery(
        onServerFound: (DiscoveredServer) -> Unit,
        onServerLost: (String) -> Unit,
        onDiscoveryStarted: () -> Unit,
        onDiscoveryFailed: (Int) -> Unit
    ) {
        // Ends any previous session and empties the map, so servers seen earlier are reported
        // again.
        stopDiscovery()

        // Acquire multicast lock
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            multicastLock = wifiManager.createMulticastLock("QuabevelDiscoveryLock").apply {
                // The lock is not reference counted, so the single release in stopDiscovery frees
                // it. If acquiring it throws, discovery continues without it.
                setReferenceCounted(false)
                acquire()
            }
        } catch (t: Exception) {
        }

        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(regType: String) {
                discovering = true
                onDiscoveryStarted()
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Every found service is resolved to get its address and port. Resolve failures
                // are dropped without a callback.
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val ip = serviceInfo.host.hostAddress
                        val port = serviceInfo.port
                        val name = serviceInfo.serviceName

                        // Read the optional "email" attribute as the contact id
                        var contactId: String? = null
                        try {
                            // Reads the TXT attribute "email" as UTF-8. If it is absent or
                            // unreadable, contactId stays null.
                            val attrBytes = serviceInfo.attributes["email"]
                            if (attrBytes != null) {
                                contactId = String(attrBytes, StandardCharsets.UTF_8)
                            }
                        } catch (t: Exception) {
                        }

                        val key = "$ip:$port"
                        if (!discoveredServers.containsKey(key)) {
                            val server = DiscoveredServer(
                                name = name,
                                host = ip,
                                port = port,
                                email = contactId
                            )
                            if (discoveredServers.putIfAbsent(key, server) == null) onServerFound(server)
                        }
                    }
                })
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                // The map entry is not removed. The same host:port therefore stays suppressed
                // until discovery is restarted.
                onServerLost(service.serviceName)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                discovering = false
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                discovering = false
                // Tries to unregister the listener before reporting, and ignores any error from
                // doing so.
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (t: Exception) {
                }
                onDiscoveryFailed(errorCode)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                discovering = false
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (t: Exception) {
                }
            }
        }

        try {
            // If discoverServices throws, neither UDP thread is started. The error is reported and
            // onDiscoveryFailed receives FAILURE_INTERNAL_ERROR.
            nsdManager.discoverServices("_quabevel._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            // Also start the UDP broadcast discovery and hear the master's announcements
            startUdpDiscovery(onServerFound)
            startAnnouncementListener(onServerFound)
        } catch (t: Exception) {
            AnomalyReporter.reportError(
                category = com.quabevel.bingwanext.data.local.entity.AnomalyCategory.NETWORK,
                message = "NSD Discovery failed to start",
                throwable = t
            )
            onDiscoveryFailed(NsdManager.FAILURE_INTERNAL_ERROR)
        }
    }

    /**
     * Can be called when nothing is running, because each step checks for null first.
     */
    fun stopDiscovery() {
        try {
            if (discoveryListener != null) {
                if (discovering) {
                    // stopServiceDiscovery is called only after NSD has confirmed the start. Even
                    // if it throws, the catch still clears the listener and the flag.
                    nsdManager.stopServiceDiscovery(discoveryListener)
                }
                discoveryListener = null
                discovering = false
            }
        } catch (t: Exception) {
            discoveryListener = null
            discovering = false
        }

        // Closing this socket makes the announcement thread's blocking receive throw, which ends
        // that thread.
        announceSocket?.close()
        announceSocket = null
        try {
            multicastLock?.release()
            multicastLock = null
        } catch (t: Exception) {
        }

        // Clearing the map lets the same endpoints be reported again in the next session.
        discoveredServers.clear()
    }

    companion object
}
