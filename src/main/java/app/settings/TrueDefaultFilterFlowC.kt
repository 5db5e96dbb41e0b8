package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class TrueDefaultFilterFlowC(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream Preferences yields exactly one sim1RunUssd Boolean.
        upstream.collect(TrueDefaultFilterCollectorC(collector))
    }
}
