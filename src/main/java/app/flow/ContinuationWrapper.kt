package app.flow

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Wraps a [Continuation] so the collected value can be delivered in a different
 * context while still delegating to the original caller.
 */
internal class ContinuationWrapper(
    private val delegate: Continuation<Any?>,
    override val context: CoroutineContext
) : Continuation<Any?>, CoroutineStackFrame {

    /**
     * Exposes the delegate as the caller frame so stack walks continue into the original caller.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    /**
     * This wrapper has no frame of its own to report.
     */
    override fun getStackTraceElement(): StackTraceElement? = null

    override fun resumeWith(result: Result<Any?>) {
        delegate.resumeWith(result)
    }
}
