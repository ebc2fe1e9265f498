/*
 * Adapts a Preferences flow into a flow of stable-source sets; every collection re-collects
 * upstream through a fresh StableSourcesCollector.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StableSourcesFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(StableSourcesCollector(collector))
    }
}
