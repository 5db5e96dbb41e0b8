/*
 * Forwards the retryAlreadyRecommended value of each Preferences snapshot to the wrapped
 * collector, substituting false when the key is unset.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MappedSecondBooleanCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.retryAlreadyRecommended] ?: false)
    }
}
