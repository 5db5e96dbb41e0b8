package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class TrueDefaultFilterFlowB(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Maps each upstream Preferences to workmanagerEnabled, defaulting to true.
        upstream.collect(TrueDefaultFilterCollectorB(collector))
    }
}
