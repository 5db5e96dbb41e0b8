package com.quabevel.bingwanext.ussd

import android.content.Context
import android.os.PowerManager
import com.quabevel.bingwanext.data.local.AppDatabase
import com.quabevel.bingwanext.data.local.dao.ParsedMessageDao
import com.quabevel.bingwanext.data.local.dao.SubscriptionDao
import com.quabevel.bingwanext.data.local.entity.ParsedMessageEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import app.autoreply.StatisticsRepository

class UssdExecutor(
  private val context: Context,
  private val scope: CoroutineScope,
  private val database: AppDatabase,
  private val logger: StatisticsRepository,
) : UssdCallback {
  private val parsedMessageDao: ParsedMessageDao = database.parsedMessageDao()
  private val subscriptionDao: SubscriptionDao = database.subscriptionDao()

  @Volatile
  private var ashSeed: Int = 30

  /** Pending USSD result, awaited by the express path. */
  @Volatile
  private var pendingAlive: CompletableDeferred<UssdResult>? = null

  // ── Public API ─────────────────────────────────────────────────────────────

  //STEP 4 – DIAL USSD
  suspend fun dialUssd(entity: ParsedMessageEntity) {
    val appMode = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("app_mode", "STANDALONE")
      ?: "STANDALONE"

    // SERVER mode never dials. A missing setting counts as STANDALONE.
    if (appMode == "SERVER") {
      return
    }

    val accessibilityController = AccessibilityController
    accessibilityController.runWhenReady {
      // S4.1 Acquire WakeLock
      val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val wl = pm.newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
        "QuabevelYetu:UssdDial"
      )
      // The 90 s timeout covers the 5 s start wait, the 50 s session wait and the final pause. It
      // also frees the lock if the finally block never runs.
      wl.acquire(90_000L)

      try {
        // S4.2 Re-check DB status
        val fresh = parsedMessageDao.getById(entity.id)
        // A missing row gives a null status, which matches none of these, so the dial still
        // proceeds.
        if (fresh?.status == "FAILED" ||
          fresh?.status == "SUCCESS" ||
          fresh?.status == "PROCESSING" ||
          fresh?.status == "AWAITING_TOPUP"
        ) {
          accessibilityController.finishRequest(entity.id)
          return@runWhenReady
        }

        dispatchUssd(entity)

        // Status may have been settled while dispatching
        val current = parsedMessageDao.getById(entity.id)
        // dispatchUssd may already have settled the status, so the row is read again.
        if (current?.status == "SUCCESS" ||
          current?.status == "FAILED" ||
          current?.status == "RETRYING" ||
          current?.status == "AWAITING_TOPUP" ||
          current?.status == "RESCHEDULED"
        ) {
          accessibilityController.finishRequest(entity.id)
          return@runWhenReady
        }

        // Takes a snapshot of the volatile field so a concurrent clear cannot null it between the
        // check and the await.
        val sessionSnap = pendingAlive
        if (sessionSnap != null) {
          // S4.5 Wait for the pending result via timeout
          val dialTimeoutMs = (ashSeed + 15).toLong() * 1000

          try {
            withTimeout(dialTimeoutMs) {
              sessionSnap.await()
            }
          } catch (timeout: TimeoutCancellationException) {
            accessibilityController.cancelSession()
            accessibilityController.resetSession()
            val latest = parsedMessageDao.getById(entity.id)
            // Marks the row FAILED only if it is still PROCESSING, so a result written during the
            // wait is not overwritten.
            if (latest?.status == "PROCESSING") {
              parsedMessageDao.updateUssdStatus(
                entity.id,
                "FAILED",
                System.currentTimeMillis(),
                "TIMEOUT",
                "EXPRESS USSD session timed out",
                entity.retryCount,
                null,
                null
              )
              accessibilityController.finishRequest(entity.id)
            }
          } finally {
            // Cleared on every exit so a later dial does not await an already completed result.
            pendingAlive = null
          }
        } else {
          // S4.3 Wait for the USSD session to start
          val maxWait  = 5_000L
          val pollMs   = 200L
          var waited   = 0L
          // Polls every 200 ms for up to 5 s, about 25 checks.
          while (!accessibilityController.isReady()) {
            if (waited >= maxWait) break
            delay(pollMs)
            waited += pollMs
          }

          if (accessibilityController.isReady()) {
            // S4.4 Wait for the running session to finish
            val accessibilityWaitMs = ashSeed + 20
            // Holds milliseconds, not seconds: with ashSeed 30 this is (30 + 20) × 1000 = 50,000
            // ms.
            val effectiveWaitSeconds = accessibilityWaitMs.toLong() * 1000
            // The speed delay is doubled, then clamped to 400–2000 ms. For example, 150 gives 400
            // and 1500 gives 2000.
            val delayMs = (UssdSpeedSettings.getUssdSpeedDelay(context) * 2).coerceIn(400L, 2000L)

            var elapsed = 0L
            // The loop ends when the session stops being ready or when the limit is reached.
            // Elapsed can overshoot by up to one delay.
            while (accessibilityController.isReady() && elapsed < effectiveWaitSeconds) {
              delay(delayMs)
              elapsed += delayMs
            }
            if (elapsed >= effectiveWaitSeconds) {
              accessibilityController.cancelSession()
              accessibilityController.resetSession()
              parsedMessageDao.updateUssdStatus(
                entity.id,
                "FAILED",
                System.currentTimeMillis(),
                "TIMEOUT",
                "USSD session timed out",
                entity.retryCount,
                null,
                null
              )
              accessibilityController.finishRequest(entity.id)
            }
          } else {
            if (!accessibilityController.isServiceRunning()) {
              parsedMessageDao.updateUssdStatus(
                entity.id,
                "FAILED",
                System.currentTimeMillis(),
                "ACCESSIBILITY_SERVICE_UNAVAILABLE",
                "Accessibility service is not running. Please enable it in Settings > Accessibility.",
                entity.retryCount,
                null,
                null
              )
            } else {
              parsedMessageDao.updateUssdStatus(
                entity.id,
                "FAILED",
                System.currentTimeMillis(),
                "USSD_DIAL_BLOCKED",
                "USSD dial was blocked or failed to start. Check if another USSD session is active.",
                entity.retryCount,
                null,
                null
              )
            }
            accessibilityController.finishRequest(entity.id)
          }
        }

        // S4.6 Short pause before releasing the wakelock
        delay(1000L)

      } catch (e: Exception) {
        parsedMessageDao.updateUssdStatus(
          entity.id,
          "FAILED",
          System.currentTimeMillis(),
          "PROCESS_ERROR",
          e.message,
          entity.retryCount,
          null,
          null
        )
        accessibilityController.finishRequest(entity.id)
      } finally {
        // Release wakelock
        if (wl.isHeld) {
          wl.release()
        }
      }
    }
  }
}
