@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

/**
 * Intercepts each emitted value and runs the collector body in [context],
 * using [withContextUndispatched] to keep the emission within a given coroutine context.
 */
internal class ContextPreservingCollector(
    private val collector: FlowCollector<Any?>,
    private val context: CoroutineContext
) : FlowCollector<Any?> {

    /**
     * Depends only on the fixed context, so it is computed once instead of on every emission.
     */
    private val contextState = threadContextElements(context)

    /** Forwards a value to [collector]; created once and reused for every emission. */
    private val emitRef: suspend (Any?) -> Unit = { collector.emit(it) }

    override suspend fun emit(value: Any?) {
        // Runs emitRef in context without dispatching, so emission stays on the current thread
        // while contextState's thread elements are installed.
        withContextUndispatched(context, value, contextState, emitRef)
    }
}
