package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one set per preferences snapshot, repeating it when only other keys change.
 */
class KidsChannelsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key means no kids channels have been chosen yet
        collector.emit(value[SettingsStore.Keys.kidsChannels] ?: emptySet())
    }
}
