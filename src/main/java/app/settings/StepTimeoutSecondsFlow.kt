/*
 * Turns a Preferences flow into an Int flow of STEP_TIMEOUT_SECONDS values, collecting upstream
 * through StepTimeoutSecondsCollector on each collect.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StepTimeoutSecondsFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(StepTimeoutSecondsCollector(collector))
    }
}
