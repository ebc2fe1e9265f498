package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StableSourcesFlow(private val flow: Flow<androidx.datastore.preferences.core.Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Emissions pass through in upstream order, one set per Preferences value.
        flow.collect(StableSourcesCollector(collector))
    }
}
