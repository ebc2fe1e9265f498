package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class LowSpeedStrikesCollector<T>(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as androidx.datastore.preferences.core.Preferences
        // Strikes reuse decodeCache, so this key shares the low-speed cache encoding.
        collector.emit(decodeCache(prefs[SettingsStore.Keys.lowSpeedStrikes]))
    }
}
