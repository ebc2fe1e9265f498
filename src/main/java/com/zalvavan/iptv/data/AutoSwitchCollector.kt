/*
 * Maps each Preferences snapshot to the auto-switch flag, emitting true whenever the key has never
 * been stored.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoSwitchCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.autoSwitch] ?: true)
    }
}
