/*
 * Converts each Preferences snapshot into a map by passing the low-speed strikes entry, or null
 * when unset, to decodeCache.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LowSpeedStrikesCollector(
    private val collector: FlowCollector<Map<String, Int>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(decodeCache(value[SettingsStore.Keys.lowSpeedStrikes]))
    }
}
