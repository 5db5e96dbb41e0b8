package app.settings

import a1.Preferences
import h7.Flow
import h7.FlowCollector

class TrueDefaultFilterFlow2(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps its own collector, so nothing is shared between collectors.
        upstream.collect(TrueDefaultFilterCollector(collector))
    }
}
