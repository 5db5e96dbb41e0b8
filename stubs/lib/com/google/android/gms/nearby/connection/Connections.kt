// Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby),
// which the package registry doesn't serve. Endpoints of this process find each other: advertisers
// are reported to discoverers of the same service id, a requested connection is initiated on both
// sides and established once both accept it. Only the members the app calls.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class Strategy private constructor(private val name: String) {
    override fun toString() = name
    companion object { @JvmField val P2P_STAR = Strategy("P2P_STAR") }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder { private var strategy = Strategy.P2P_STAR
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = AdvertisingOptions(strategy) }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder { private var strategy = Strategy.P2P_STAR
        fun setStrategy(strategy: Strategy) = apply { this.strategy = strategy }
        fun build() = DiscoveryOptions(strategy) }
}

object ConnectionsStatusCodes { const val STATUS_OK = 0 }

class ConnectionInfo(val endpointName: String)
class ConnectionResolution(val status: Status)
class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)
class PayloadTransferUpdate

class Payload private constructor(val type: Int, private val bytes: ByteArray?) {
    fun asBytes(): ByteArray? = bytes
    object Type { const val BYTES = 1 }
    companion object { @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(Type.BYTES, bytes) }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

interface ConnectionsClient {
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void>
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void>
    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void>
    fun stopAdvertising()
    fun stopDiscovery()
    fun stopAllEndpoints()

    /** One endpoint of this process. */
    class InProcess : ConnectionsClient {
        private val id = UUID.randomUUID().toString().take(4)
        private var advertised: Pair<String, String>? = null // service id, name
        private var lifecycle: ConnectionLifecycleCallback? = null
        private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
        private val peers = mutableMapOf<String, InProcess>() // initiated or connected
        private val accepted = mutableSetOf<String>()

        override fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
            advertised = serviceId to name
            lifecycle = callback
            // Endpoint-found callbacks run at once on the caller's thread, while Nearby delivers
            // its callbacks later on the main thread.
            synchronized(all) { all.add(this); all.toList() }.forEach { it.report(this) }
            return Tasks.forResult(null)
        }

        override fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
            discovery = serviceId to callback
            synchronized(all) { all.add(this); all.toList() }.forEach { report(it) }
            return Tasks.forResult(null)
        }

        private fun report(advertiser: InProcess) {
            val (serviceId, name) = advertiser.advertised ?: return
            val (wanted, callback) = discovery ?: return
            // The strategies in the options are never compared, unlike Nearby, where advertiser
            // and discoverer must use the same strategy to find each other.
            if (advertiser !== this && serviceId == wanted) callback.onEndpointFound(advertiser.id, DiscoveredEndpointInfo(serviceId, name))
        }

        override fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
            val remote = synchronized(all) { all.firstOrNull { it.id == endpointId && it.advertised != null } }
                ?: return Tasks.forException(IllegalStateException("Endpoint $endpointId not found"))
            lifecycle = callback
            peers[endpointId] = remote
            remote.peers[id] = this
            remote.lifecycle?.onConnectionInitiated(id, ConnectionInfo(name))
            callback.onConnectionInitiated(endpointId, ConnectionInfo(remote.advertised!!.second))
            return Tasks.forResult(null)
        }

        // The payload callback is never stored or called, and there is no sendPayload, so no
        // payload ever arrives, unlike Nearby.
        override fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
            val remote = peers[endpointId] ?: return Tasks.forException(IllegalStateException("No pending connection to $endpointId"))
            accepted.add(endpointId)
            if (id in remote.accepted) {
                remote.lifecycle?.onConnectionResult(id, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK)))
                lifecycle?.onConnectionResult(endpointId, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK)))
            }
            return Tasks.forResult(null)
        }

        override fun stopAdvertising() { advertised = null; leaveIfIdle() }

        override fun stopDiscovery() { discovery = null; leaveIfIdle() }

        // Advertising and discovery keep running after this call, whereas Nearby's
        // stopAllEndpoints also stops them.
        override fun stopAllEndpoints() {
            peers.forEach { (remoteId, remote) ->
                remote.peers.remove(id); remote.accepted.remove(id)
                remote.lifecycle?.onDisconnected(id)
            }
            peers.clear(); accepted.clear()
        }

        private fun leaveIfIdle() { if (advertised == null && discovery == null) synchronized(all) { all.remove(this) } }

        private companion object { val all = mutableListOf<InProcess>() }
    }
}
