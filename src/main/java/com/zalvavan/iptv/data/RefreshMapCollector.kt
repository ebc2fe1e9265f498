package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class RefreshMapCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as androidx.datastore.preferences.core.Preferences
        // An unset refresh key emits true, so refresh defaults to on.
        collector.emit(prefs[SettingsStore.Keys.refresh] ?: true)
    }
}
