package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class StableSourcesCollector<T>(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as androidx.datastore.preferences.core.Preferences
        // An unset key emits an empty set rather than null.
        collector.emit(prefs[SettingsStore.Keys.stableSources] ?: emptySet())
    }
}
