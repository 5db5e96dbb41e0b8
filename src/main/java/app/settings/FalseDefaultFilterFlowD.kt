/*
 * Exposes a Preferences flow as a Boolean flow; nothing is read until collect, which subscribes
 * upstream through a FalseDefaultFilterCollectorD wrapping the caller's collector.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FalseDefaultFilterFlowD(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FalseDefaultFilterCollectorD(collector))
    }
}
