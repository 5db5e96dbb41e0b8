package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class FalseDefaultFilterFlowC(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Maps each upstream Preferences to workmanagerUnmeteredOnly, defaulting to false.
        upstream.collect(FalseDefaultFilterCollectorC(collector))
    }
}
