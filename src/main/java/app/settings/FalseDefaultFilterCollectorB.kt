/*
 * Turns each Preferences snapshot into its AppSettings.sim2ReceivePayments value and emits it
 * downstream, so a missing key is emitted as false.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FalseDefaultFilterCollectorB(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppSettings.sim2ReceivePayments] ?: false)
    }
}
