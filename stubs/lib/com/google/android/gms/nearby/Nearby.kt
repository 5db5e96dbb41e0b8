// Stand-in for Google Play services Nearby (com.google.android.gms:play-services-nearby), which the
// package registry doesn't serve: the entry point to the in-process Connections stand-in.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient.InProcess()
}
