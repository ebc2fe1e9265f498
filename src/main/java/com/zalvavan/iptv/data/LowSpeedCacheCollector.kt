package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class LowSpeedCacheCollector<T>(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as androidx.datastore.preferences.core.Preferences
        // Throws ClassCastException unless every upstream value is a Preferences instance.
        collector.emit(decodeCache(prefs[SettingsStore.Keys.lowSpeedCache]))
    }
}
