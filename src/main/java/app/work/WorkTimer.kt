package app.work

import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

/**
 * Timer that stops work after a fixed timeout.
 */
class WorkTimer @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val timeoutMillis: Long = TimeUnit.MINUTES.toMillis(90)
) {
    /** Per-token runnables for cancellation. */
    private val runnables: MutableMap<StartStopToken, Runnable> = mutableMapOf()

    /** Cancels a previously scheduled timeout for the token. */
    fun cancelTimer(token: StartStopToken) {
        // Removing under the lock hands the runnable to one caller only, so it is cancelled at
        // most once.
        val runnable = synchronized(lock) { runnables.remove(token) }
        if (runnable != null) {
            runnableScheduler.cancel(runnable)
        }
    }

    /** Starts a timeout for the token. */
    fun startTimer(token: StartStopToken) {
        val runnable = Runnable { stopWork(token) }
        // A second start for the same token overwrites the entry; cancelTimer then reaches only
        // the newest runnable.
        synchronized(lock) { runnables[token] = runnable }
        // The default timeout is 90 minutes, 5,400,000 ms.
        runnableScheduler.scheduleWithDelay(
            timeoutMillis,
            runnable
        )
    }

    /** Asks the launcher to stop the work for the token. */
    private fun stopWork(token: StartStopToken) {
        launcher.stopWork(
            token,
            3
        )
    }

    /** Lock for synchronized access to [runnables]. */
    private val lock = Any()
}
