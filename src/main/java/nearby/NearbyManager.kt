/*
 * Wraps the Nearby Connections client so one device can advertise itself while another discovers
 * it, connects and receives text messages, both using the P2P_STAR strategy. Advertising and
 * discovery each keep their own listener and running flag. One shared connection lifecycle
 * callback accepts every incoming connection and, once a connection succeeds, routes it to
 * whichever listener is set. The advertising side collects its connected endpoints in a set, while
 * the discovering side keeps a single remote endpoint and stops discovery once it connects. Byte
 * payloads are decoded as UTF-8 and handed to both listeners, and stopAll resets all of this
 * state.
 */
package nearby

import android.content.Context
import android.os.Build
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

/**
 * Provides a thin wrapper over the Google Nearby Connections API.
 */
class NearbyManager(private val context: Context) {
    private val connectionsClient: ConnectionsClient = Nearby.getConnectionsClient(context)
    /**
     * Holds the endpoints that connected while an advertising listener was set, in insertion
     * order; onDisconnected uses it so it reports only endpoints it had announced.
     */
    private val connectedEndpoints = linkedSetOf<String>()
    /**
     * A single instance serves both advertising and outgoing connection requests, so connection
     * results from both roles arrive in the same handler.
     */
    private val lifecycleCallback = ConnectionLifecycle()
    private val payloadCallback = PayloadListener()

    /**
     * Set only in task success listeners and cleared by the stop and failure paths; the stop
     * methods read it to skip the client call when nothing is running.
     */
    private var advertising = false
    private var discovering = false
    private var connectionCallback: ConnectionListener? = null
    private var discoveryCallback: DiscoveryListener? = null
    /**
     * The one endpoint the discovering side is connected to; it is cleared when that endpoint
     * disconnects or in stopAll.
     */
    private var remoteEndpointId: String? = null

    interface ConnectionListener {
        fun onEndpointConnected(endpointId: String)
        fun onEndpointDisconnected(endpointId: String)
        fun onMessageReceived(endpointId: String, message: String) {}
        fun onError(exception: Exception)
    }

    interface DiscoveryListener {
        fun onDiscoveryStarted()
        fun onEndpointFound(ip: String?, port: String, serverPort: Int)
        fun onEndpointLost(endpointId: String)
        fun onEndpointConnected(endpointId: String) {}
        fun onEndpointDisconnected(endpointId: String)
        fun onMessageReceived(endpointId: String, message: String) {}
        fun onError(exception: Exception)
    }

    /**
     * Restarts advertising if it is already running. serverInfo becomes the endpoint name that
     * EndpointDiscovery splits on "|", and it needs at least three fields there to be reported.
     */
    fun startAdvertising(serverInfo: String, callback: ConnectionListener) {
        if (advertising) stopAdvertising()
        connectionCallback = callback
        val options = AdvertisingOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
        connectionsClient.startAdvertising(
            serverInfo,
            SERVICE_ID,
            lifecycleCallback,
            options,
        ).addOnSuccessListener {
            advertising = true
        }.addOnFailureListener {
            onAdvertisingFailed(callback, it)
        }
    }

    /**
     * When filterIp is non-null, endpoints whose first name field differs are dropped.
     * onDiscoveryStarted fires only after the client's task succeeds.
     */
    fun startDiscovery(filterIp: String?, callback: DiscoveryListener) {
        if (discovering) stopDiscovery()
        discoveryCallback = callback
        val options = DiscoveryOptions.Builder().setStrategy(Strategy.P2P_STAR).build()
        connectionsClient.startDiscovery(
            SERVICE_ID,
            EndpointDiscovery(filterIp, callback),
            options,
        ).addOnSuccessListener {
            discovering = true
            callback.onDiscoveryStarted()
        }.addOnFailureListener {
            onDiscoveryFailed(callback, it)
        }
    }

    /**
     * Stops both roles, drops every connection and clears both listeners, so later connection
     * events and payloads reach no one.
     */
    fun stopAll() {
        stopAdvertising()
        stopDiscovery()
        connectionsClient.stopAllEndpoints()
        connectedEndpoints.clear()
        remoteEndpointId = null
        connectionCallback = null
        discoveryCallback = null
    }

    fun isDiscovering(): Boolean = discovering

    fun stopAdvertising() {
        if (advertising) {
            connectionsClient.stopAdvertising()
            advertising = false
        }
    }

    fun stopDiscovery() {
        if (discovering) {
            connectionsClient.stopDiscovery()
            discovering = false
        }
    }

    private fun onAdvertisingFailed(callback: ConnectionListener, exception: Exception) {
        advertising = false
        callback.onError(exception)
    }

    private fun onDiscoveryFailed(callback: DiscoveryListener, exception: Exception) {
        discovering = false
        callback.onError(exception)
    }

    private inner class ConnectionLifecycle : ConnectionLifecycleCallback() {
        /**
         * Accepts every initiated connection without inspecting connectionInfo, and routes its
         * payloads to payloadCallback.
         */
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            connectionsClient.acceptConnection(endpointId, payloadCallback)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // Non-OK results are ignored. If both listeners are set, both are notified. The
            // discovering side also stops discovery, because it keeps only one remote endpoint.
            if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                if (connectionCallback != null) {
                    connectedEndpoints += endpointId
                    connectionCallback?.onEndpointConnected(endpointId)
                }
                if (discoveryCallback != null) {
                    remoteEndpointId = endpointId
                    stopDiscovery()
                    discoveryCallback?.onEndpointConnected(endpointId)
                }
            }
        }

        override fun onDisconnected(endpointId: String) {
            // remove returns false for endpoints that were never recorded, so the advertising
            // listener hears only about disconnects it saw connect.
            if (connectedEndpoints.remove(endpointId)) {
                connectionCallback?.onEndpointDisconnected(endpointId)
            }
            if (remoteEndpointId == endpointId) {
                remoteEndpointId = null
                discoveryCallback?.onEndpointDisconnected(endpointId)
            }
        }
    }

    private inner class PayloadListener : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Only BYTES payloads are decoded; file and stream payloads are dropped.
            if (payload.type == Payload.Type.BYTES) {
                val message = payload.asBytes()?.toString(Charsets.UTF_8)
                if (message != null) {
                    connectionCallback?.onMessageReceived(endpointId, message)
                    discoveryCallback?.onMessageReceived(endpointId, message)
                }
            }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            // Transfer progress is not tracked.
        }
    }

    private inner class EndpointDiscovery(
        private val filterIp: String?,
        private val callback: DiscoveryListener,
    ) : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // Endpoint name has the form "ip|contact|serverPort"
            val parts = info.endpointName.split("|")
            // For example, the name "a|b|7" gives ip "a", port "b" and serverPort 7, while "a|b"
            // or "a|b|x" leaves serverPort null and the endpoint is skipped.
            val ip = parts.getOrNull(0)
            val port = parts.getOrNull(1)
            val serverPort = parts.getOrNull(2)?.toIntOrNull()

            // A null ip passes this filter.
            if (filterIp != null && ip != null && filterIp != ip) {
                return
            }
            if (port != null && serverPort != null) {
                callback.onEndpointFound(ip, port, serverPort)
                // The manufacturer and model of this device become the name the advertiser sees in
                // the request.
                val localName = "${Build.MANUFACTURER} ${Build.MODEL}"
                // The outcome of the connection arrives through the shared lifecycleCallback; only
                // a failure to send the request reaches the listener here.
                connectionsClient.requestConnection(localName, endpointId, lifecycleCallback)
                    .addOnSuccessListener { }
                    .addOnFailureListener { callback.onError(it) }
            }
        }

        /**
         * Forwarded without applying filterIp, so lost events can arrive for endpoints that were
         * never reported as found.
         */
        override fun onEndpointLost(endpointId: String) {
            callback.onEndpointLost(endpointId)
        }
    }

    companion object {
        private const val SERVICE_ID = "com.quabevel.bingwanext"
    }
}
