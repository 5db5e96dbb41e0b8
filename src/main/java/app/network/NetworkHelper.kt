package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import okhttp3.OkHttpClient
import java.net.DatagramSocket
import java.util.concurrent.TimeUnit

/**
 * Helper to force network requests through WiFi.
 * 
 * For UDP: bind socket directly to WiFi network.
 * For HTTP: use the WiFi network's SocketFactory.
 */
object NetworkHelper {
    
    /**
     * Find the WiFi network.
     */
    fun findWifiNetwork(context: Context): Network? {
        // Any exception is treated the same as having no WiFi, so this returns null.
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // Returns the first network reporting a WiFi transport, in the order allNetworks lists
            // them. Networks whose capabilities are null are skipped.
            for (network in cm.allNetworks) {
                val caps = cm.getNetworkCapabilities(network)
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                    return network
                }
            }
            
            null
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Bind a UDP socket to WiFi.
     */
    fun bindSocketToNetwork(context: Context, socket: DatagramSocket): Boolean {
        return try {
            val wifiNetwork = findWifiNetwork(context)
            if (wifiNetwork != null) {
                wifiNetwork.bindSocket(socket)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // A bind failure also returns false, so callers cannot tell it apart from having no
            // WiFi network.
            false
        }
    }
    
    /**
     * Where discovery datagrams go: the setting `discovery_broadcast_address` in `app_settings`,
     * by default the limited broadcast address of the local network.
     */
    fun broadcastAddress(context: Context): java.net.InetAddress = java.net.InetAddress.getByName(
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("discovery_broadcast_address", null) ?: "255.255.255.255")

    /**
     * Get the SocketFactory for WiFi network.
     * This can be used with OkHttp to force HTTP through WiFi.
     */
    fun getNetworkSocketFactory(context: Context): javax.net.SocketFactory? {
        val wifiNetwork = findWifiNetwork(context)
        return wifiNetwork?.socketFactory
    }
    
    /**
     * Create an OkHttpClient configured to use WiFi.
     * When a WiFi network is found, all HTTP traffic is forced through it.
     */
    fun createHttpClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        
        // The network is resolved once, here. The built client keeps this WiFi factory for its
        // whole life, and with no WiFi it uses default routing.
        val socketFactory = getNetworkSocketFactory(context)
        if (socketFactory != null) {
            builder.socketFactory(socketFactory)
        }
        
        return builder.build()
    }
}
