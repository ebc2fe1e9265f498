/*
 * Maps each Preferences snapshot to the stored set of stable sources, emitting an empty set when
 * the key is absent.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class StableSourcesCollector(
    private val collector: FlowCollector<Set<String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.stableSources] ?: emptySet())
    }
}
