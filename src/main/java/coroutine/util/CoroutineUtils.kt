@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package coroutine.util

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates an unintercepted coroutine for a suspend lambda with a receiver; the
 * block starts running when the returned continuation is resumed.
 */
fun <R, T> (suspend R.() -> T).createCoroutine(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    // The probed completion is the one the new coroutine reports to, so debug probes can track it.
    val probeCompletion = probeCoroutineCreated(completion)
    // Suspend lambdas built on BaseContinuationImpl build a fresh state machine for this receiver
    // and completion.
    if (this is BaseContinuationImpl) {
        // Compiler-generated lambdas can create their own state machine directly.
        return (this as BaseContinuationImpl).create(receiver, probeCompletion)
    }
    val context = probeCompletion.context
    // RestrictedContinuationImpl only accepts an empty context, so an empty context takes this
    // branch.
    if (context === EmptyCoroutineContext) {
        return object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
            private var label = 0

            override fun invokeSuspend(result: Result<Any?>): Any? =
                when (label) {
                    // On the first resume, a failure passed in is rethrown before the block runs.
                    // Otherwise the block starts with this continuation as its own.
                    0 -> {
                        label = 1
                        result.getOrThrow()
                        (this@createCoroutine as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                    }
                    // The block suspended and is now resumed with its final value, which goes on
                    // to the completion.
                    1 -> {
                        label = 2
                        result.getOrThrow()
                    }
                    else -> error("This coroutine had already completed")
                }
        }
    }
    // A non-empty context needs ContinuationImpl so that intercepted() can find its dispatcher.
    return object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
        private var label = 0

        override fun invokeSuspend(result: Result<Any?>): Any? =
            when (label) {
                0 -> {
                    label = 1
                    result.getOrThrow()
                    (this@createCoroutine as Function2<R, Continuation<Any?>, Any?>).invoke(receiver, this)
                }
                1 -> {
                    label = 2
                    result.getOrThrow()
                }
                else -> error("This coroutine had already completed")
            }
    }
}

// Wraps the completion in a continuation that only passes the result through,
// keeping the completion's context when it is not empty.
private fun <T> wrapCompletion(completion: Continuation<T>): Continuation<T> {
    val context = completion.context
    if (context === EmptyCoroutineContext) {
        return object : RestrictedContinuationImpl(completion as Continuation<Any?>) {
            override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
        } as Continuation<T>
    }
    return object : ContinuationImpl(completion as Continuation<Any?>, context) {
        override fun invokeSuspend(result: Result<Any?>): Any? = result.getOrThrow()
    } as Continuation<T>
}

/** Returns the intercepted form of this continuation, or the continuation itself when it cannot be intercepted. */
fun <T> Continuation<T>.intercept(): Continuation<T> =
    (this as? ContinuationImpl)?.intercepted() as Continuation<T>? ?: this

/** Invokes the block with a wrapped completion; returns its result or the suspension marker. */
fun <R, T> (suspend R.() -> T).runCoroutine(receiver: R, completion: Continuation<T>): Any? {
    // Runs the block at once on the calling thread with no interception. It returns the value, or
    // the suspension marker if the block suspends.
    val wrappedCompletion = wrapCompletion(probeCoroutineCreated(completion))
    return (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, wrappedCompletion)
}
