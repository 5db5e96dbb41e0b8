package app.autoreply

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Tells open screens that cached shop settings or offers changed, so they reload. */
object CacheNotifier {
    private val changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val signal: SharedFlow<Unit> = changes

    fun notifyChanged() {
        changes.tryEmit(Unit)
    }
}
