package app.settings

import a1.Preferences
import h7.FlowCollector

class FalseDefaultFilterCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing autoReplyPartial key reads as false, so an unset value means disabled.
        downstream.emit(value[AppSettings.autoReplyPartial] ?: false)
    }
}
