package app.settings

import a1.Preferences
import h7.FlowCollector

class FalseDefaultFilterCollectorC(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing workmanagerUnmeteredOnly key reads as false.
        downstream.emit(value[AppSettings.workmanagerUnmeteredOnly] ?: false)
    }
}
