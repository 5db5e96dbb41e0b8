package app.settings

import a1.Preferences
import h7.FlowCollector

class TrueDefaultFilterCollectorB(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing workmanagerEnabled key reads as true.
        downstream.emit(value[AppSettings.workmanagerEnabled] ?: true)
    }
}
