/*
 * Emits only the workmanagerEnabled value downstream, one Boolean per Preferences snapshot, and
 * WorkManagerEnabledFlow installs one per collection.
 */
package app.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WorkManagerEnabledCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing workmanagerEnabled key reads as true.
        downstream.emit(value[AppSettings.WORKMANAGER_ENABLED] ?: true)
    }
}
