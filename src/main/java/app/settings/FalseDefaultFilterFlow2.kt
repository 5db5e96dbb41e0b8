package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class FalseDefaultFilterFlow2(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits one Boolean per upstream Preferences value, in upstream order.
        upstream.collect(FalseDefaultFilterCollector(collector))
    }
}
