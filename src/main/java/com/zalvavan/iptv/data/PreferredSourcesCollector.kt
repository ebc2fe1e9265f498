/*
 * Converts each Preferences snapshot into a string map by passing the preferred-sources entry, or
 * null when unset, to decodePreferred.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PreferredSourcesCollector(
    private val collector: FlowCollector<Map<String, String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(decodePreferred(value[SettingsStore.Keys.preferredSources]))
    }
}
