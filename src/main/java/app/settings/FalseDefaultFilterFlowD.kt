package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class FalseDefaultFilterFlowD(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream Preferences yields exactly one sim2RunUssd Boolean.
        upstream.collect(FalseDefaultFilterCollectorD(collector))
    }
}
