package app.cloud

import android.content.Context
import app.autoreply.OfferRepository
import app.diagnostics.AppLogger
import app.settings.AppSettings
import com.quabevel.bingwanext.data.local.DatabaseProvider
import com.quabevel.bingwanext.server.JobQueueManager
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import subscription.CloudSubscriptionState
import subscription.SubscriptionManager2

/**
 * Keeps the device connected to the cloud relay over a WebSocket and reports
 * held jobs back to the local job server.
 */
class CloudDispatchClient(
  private val fleetId: String,
  private val context: Context,
  private val jobQueueManager: JobQueueManager,
) {

  companion object {
    private const val TAG = "CloudDispatchClient"
  }

  /**
   * SupervisorJob lets one failing launched task fail without cancelling the other tasks on this
   * scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /** Token used to authenticate requests. */
  @Volatile private var token: String? = null

  @Volatile private var relayUrl: String? = null

  /**
   * Bump whenever the relay socket is torn down and rebuilt. Callbacks from a
   * closed socket can arrive after a replacement is created; checking this value
   * keeps their status from overwriting the new connection.
   */
  @Volatile private var generation = 0

  /** Cleared once the relay accepts a connection. */
  @Volatile private var refreshNeeded = false
  /** Consecutive-failure counter, reset once a connection has stayed up. */
  internal var reconnectAttempts = 0
  @Volatile private var syncWatermark: Long = 0L
  @Volatile private var customerSyncWatermark: Long = 0L
  @Volatile private var cloudDispatchEnabled: Boolean? = null
  @Volatile private var tokenRetryInFlight = false
  /** Close code and reason recorded in onClosing, consumed when the socket closes or fails. */
  @Volatile private var lastStatus: Int? = null
  @Volatile private var pendingTag: String? = null
  @Volatile private var connectionStable = false
  @Volatile private var connectedAt: Long = 0L
  @Volatile private var lastSubscriptionState: CloudSubscriptionState? = null

  private fun loadSyncState() {
    scope.launch {
      val settings = AppSettings(context)
      val db = DatabaseProvider.get(context)
      cloudDispatchEnabled = settings.cloudDispatchEnabledFlow().first()
      lastSubscriptionState = SubscriptionManager2.fetchState(context)
      // Resumes offer sync from the later of the newest local row and the stored watermark.
      syncWatermark = max(db.offerDao().getMaxUpdatedAt(), OfferRepository.storedSyncWatermark(context))
      // An empty customer table starts the customer sync from 0.
      customerSyncWatermark = db.customerDao().getMaxLastSeen() ?: 0L
    }
  }

  private fun releaseHoldOnTtl(jobId: String) {
    scope.launch {
      try {
        jobQueueManager.releaseHold(jobId, "CLOUD", "ready-busy-hold-ttl")
      } catch (e: Exception) {
        // Release failures are ignored.
      }
    }
  }

  private fun releaseHoldWithoutPayload(jobId: String) {
    scope.launch {
      try {
        jobQueueManager.releaseHold(jobId, "CLOUD", "ready-busy-hold-no-payload")
      } catch (e: Exception) {
        // Release failures are ignored.
      }
    }
  }

  private fun launchCatchUpPush(target: String) {
    scope.launch {
      try {
        pushCatchUp(target)
      } catch (e: Exception) {
        AppLogger.warning(TAG, "Catch-up push failed for " + target + ": " + e.message, null, "NETWORK")
      }
    }
  }

  private fun createListener(gen: Int) = object : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      if (gen != generation) return
      AppLogger.info(TAG, "Connected to relay server (gen=$gen)", "NETWORK")
      refreshNeeded = false
      connectedAt = System.currentTimeMillis()
      onConnected()
      // reconnectAttempts resets only after 5s of uptime on this same generation, so a socket that
      // drops sooner keeps counting failures.
      scope.launch {
        delay(5000L)
        if (gen == generation && isRunningFor()) {
          connectionStable = true
          reconnectAttempts = 0
          AppLogger.info(TAG, "Relay connection stable (5s uptime)", "NETWORK")
        }
      }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      if (gen != generation) return
      handleMessage(text)
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      if (gen == generation) {
        lastStatus = code
        pendingTag = reason
      }
      // Answers the peer's close with a normal close so onClosed follows; a failure here is
      // ignored.
      try {
        webSocket.close(1000, null)
      } catch (e: Exception) {
      }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
      if (gen == generation) {
        val closeStatus = lastStatus
        val closeTag = pendingTag
        lastStatus = null
        pendingTag = null
        // The code recorded in onClosing is checked before the final code. When either one needs a
        // fresh token, the token refresh reopens the socket and no reconnect is scheduled.
        if (!handleTokenRefusal(closeStatus, closeTag, null) && !handleTokenRefusal(code, reason, null)) {
          val uptime = System.currentTimeMillis() - connectedAt
          AppLogger.warning(
            TAG,
            "Relay connection closed: " + code + " " + reason + " (uptime " + uptime + "ms, gen=" + gen + ")",
            null,
            "NETWORK"
          )
          scheduleReconnect()
        }
      }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      if (gen == generation) {
        val responseCode = response?.code
        val closeStatus = lastStatus
        val closeTag = pendingTag
        // The second check passes no close status, so only the HTTP response code can trigger a
        // refresh there.
        if (!handleTokenRefusal(closeStatus, closeTag, responseCode) &&
          !handleTokenRefusal(null, t.message, responseCode)
        ) {
          val uptime = System.currentTimeMillis() - connectedAt
          AppLogger.error(
            TAG,
            "Relay connection failed: " + t.message + " (uptime " + uptime + "ms, gen=" + gen + ")",
            null,
            "NETWORK"
          )
          scheduleReconnect()
        }
      }
    }
  }

  private fun handleTokenRefusal(
    localStatus: Int?,
    localTag: String?,
    responseCode: Int?,
  ): Boolean {
    // An HTTP response code takes precedence over the WebSocket close status. A status with no
    // category returns false, so the caller reconnects normally.
    val status = responseCode ?: localStatus
    val category = failureCategoryForHttpStatus(status) ?: return false
    if (!category.requiresFreshToken) return false
    refreshNeeded = true
    // Only one refresh runs at a time. Later refusals still report as handled so they don't
    // schedule a parallel reconnect.
    if (tokenRetryInFlight) return true
    tokenRetryInFlight = true
    // Captured so a socket rebuilt during the fetch is not replaced by this refresh.
    val gen = generation
    scope.launch {
      val resolved = TokenResolver.fetchAndStore(fleetId)
      token = resolved.token
      relayUrl = resolved.relayUrl
      tokenRetryInFlight = false
      // Clears the recorded close info so it is not read again after the refresh.
      lastStatus = null
      pendingTag = null
      connectionStable = false
      if (isRunningFor() && gen == generation) {
        openSocketFor(gen)
      }
    }
    return true
  }
}
