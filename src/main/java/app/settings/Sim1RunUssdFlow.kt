/*
 * Turns a Preferences flow into the sim1RunUssd Boolean flow; the mapping and its default live in
 * Sim1RunUssdCollector.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class Sim1RunUssdFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream Preferences yields exactly one sim1RunUssd Boolean.
        upstream.collect(Sim1RunUssdCollector(collector))
    }
}
