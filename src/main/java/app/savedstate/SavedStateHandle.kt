package app.savedstate

import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.MutableStateFlow
import savedstate.f_2
import savedstate.j_2

/**
 * Simple container for saved state values and exposed providers/flows.
 */
class SavedStateHandle(initialState: Map<String, Any> = emptyMap()) {
    /** Backing storage for saved key/value pairs. */
    private val state: MutableMap<String, Any?> = initialState.toMutableMap()
    /** Registered saved state providers keyed by key. */
    private val providers: MutableMap<String, f_2.b_2> = mutableMapOf()
    /** State flows updated whenever a value is written. */
    private val liveDatas: MutableMap<String, MutableStateFlow<Any?>> = mutableMapOf()

    /** State flows whose current values are written back before saving. */
    private val restoredLiveDatas: MutableMap<String, MutableStateFlow<Any?>> = mutableMapOf()

    /** Writes a value into the handle and updates any observers. */
    fun putValue(key: String, value: Any?) {
        // A key without an observing flow is still stored, and is written into the saved bundle.
        state[key] = value
        liveDatas[key]?.value = value
        restoredLiveDatas[key]?.value = value
    }

    /** Provider that serializes all current values into a Bundle. */
    private val provider = f_2.b_2 {
        // Persist the most recent flow values before saving.
        restoredLiveDatas.toMap().forEach { (key, liveData) ->
            putValue(key, liveData.value)
        }
        // Runs after the flow write-back, so a provider's value wins for a key held by both;
        // iterating a copy tolerates map changes made during the loop.
        providers.toMap().forEach { (key, provider) ->
            putValue(key, provider.a())
        }

        // Null values are kept; bundleOf throws IllegalArgumentException for a value type a Bundle
        // cannot hold.
        val bundle = bundleOf(*state.map { (key, value) -> key to value }.toTypedArray())
        j_2.a(bundle)
        bundle
    }

    /** Provider interface exposing Bundle saving. */
    val savedStateProvider: f_2.b_2 get() = provider
}
