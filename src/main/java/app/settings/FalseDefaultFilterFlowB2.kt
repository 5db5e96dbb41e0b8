package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class FalseDefaultFilterFlowB2(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated equal values are passed on as they are, not filtered out.
        upstream.collect(FalseDefaultFilterCollectorB(collector))
    }
}
