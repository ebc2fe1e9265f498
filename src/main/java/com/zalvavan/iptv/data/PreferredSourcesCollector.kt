package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class PreferredSourcesCollector<T>(
    private val collector: FlowCollector<Map<String, String>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as androidx.datastore.preferences.core.Preferences
        // An absent key passes null, so decodePreferred must accept null.
        collector.emit(decodePreferred(prefs[SettingsStore.Keys.preferredSources]))
    }
}
