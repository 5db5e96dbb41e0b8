/*
 * Turns each Preferences snapshot into its AppSettings.SIM1_RUN_USSD value and emits it
 * downstream, so a missing key is emitted as true.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class Sim1RunUssdCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppSettings.SIM1_RUN_USSD] ?: true)
    }
}
