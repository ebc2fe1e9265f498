package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class AutoSwitchCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as androidx.datastore.preferences.core.Preferences
        // An unset autoSwitch key emits true, so switching defaults to on.
        collector.emit(prefs[SettingsStore.Keys.autoSwitch] ?: true)
    }
}
