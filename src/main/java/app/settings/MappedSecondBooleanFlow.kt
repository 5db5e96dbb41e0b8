/*
 * Exposes a Preferences flow as a Boolean flow of retryAlreadyRecommended, collecting upstream
 * through a new MappedSecondBooleanCollector on each collect.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedSecondBooleanFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MappedSecondBooleanCollector(collector))
    }
}
