/*
 * Emits STEP_TIMEOUT_SECONDS from each Preferences snapshot to the wrapped Int collector, or 10
 * when the key is absent.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StepTimeoutSecondsCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettings.STEP_TIMEOUT_SECONDS] ?: 10)
    }
}
