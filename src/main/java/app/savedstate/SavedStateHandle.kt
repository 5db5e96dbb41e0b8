package app.savedstate

import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.savedstate.SavedStateRegistry

/**
 * Simple container for saved state values and exposed providers/flows.
 */
class SavedStateHandle(initialState: Map<String, Any> = emptyMap()) {
    /** Backing storage for saved key/value pairs. */
    private val state: MutableMap<String, Any?> = initialState.toMutableMap()
    /** Registered saved state providers keyed by key. */
    private val providers: MutableMap<String, SavedStateRegistry.SavedStateProvider> = mutableMapOf()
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
    private val provider = SavedStateRegistry.SavedStateProvider {
        // Persist the most recent flow values before saving.
        restoredLiveDatas.toMap().forEach { (key, liveData) ->
            putValue(key, liveData.value)
        }
        // Runs after the flow write-back, so a provider's value wins for a key held by both;
        // iterating a copy tolerates map changes made during the loop.
        providers.toMap().forEach { (key, provider) ->
            putValue(key, provider.saveState())
        }

        // Null values are kept; bundleOf throws IllegalArgumentException for a value type a Bundle
        // cannot hold.
        val bundle = bundleOf(*state.map { (key, value) -> key to value }.toTypedArray())
        androidx.lifecycle.SavedStateHandle.validateValue(bundle)
        bundle
    }

    /** Provider interface exposing Bundle saving. */
    val savedStateProvider: SavedStateRegistry.SavedStateProvider get() = provider
}
