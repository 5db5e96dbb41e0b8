package app.settings

import a1.Preferences
import h7.FlowCollector

class FalseDefaultFilterCollectorB(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the sim1 key, a missing sim2ReceivePayments key defaults to false.
        downstream.emit(value[AppSettings.sim2ReceivePayments] ?: false)
    }
}
