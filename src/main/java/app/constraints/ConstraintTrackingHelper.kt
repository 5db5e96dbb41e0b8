/*
 * Completes a worker's settable future with either a failure or a retry result and returns whether
 * this call set it.
 */
package app.constraints

import androidx.work.ListenableWorker
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.Logger

/**
 * Log tag for constraint-tracking work, built with the WorkManager logger prefix.
 */
val TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr")

/** Sets [future] to the worker result [ListenableWorker.Result.failure]. */
fun isSuccessful(future: SettableFuture<ListenableWorker.Result>): Boolean = checkSuccess(future)

/** Sets [future] to the worker result [ListenableWorker.Result.retry]. */
fun isFailedResult(future: SettableFuture<ListenableWorker.Result>): Boolean = checkFailure(future)

private fun checkSuccess(future: SettableFuture<ListenableWorker.Result>): Boolean {
    // set returns false if the future already holds a value, so a second completion has no effect.
    return future.set(ListenableWorker.Result.failure())
}

private fun checkFailure(future: SettableFuture<ListenableWorker.Result>): Boolean {
    return future.set(ListenableWorker.Result.retry())
}
