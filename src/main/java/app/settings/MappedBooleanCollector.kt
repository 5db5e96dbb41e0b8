/*
 * Maps each Preferences snapshot to its retryInvalidNumber value and forwards it downstream,
 * emitting false when the key is absent.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MappedBooleanCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.retryInvalidNumber] ?: false)
    }
}
