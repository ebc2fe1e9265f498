/*
 * Adapts a Preferences flow into a flow of decoded preferred-source maps; every collection
 * re-collects upstream through a fresh PreferredSourcesCollector instance.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferredSourcesFlow(private val flow: Flow<Preferences>) : Flow<Map<String, String>> {
    override suspend fun collect(collector: FlowCollector<Map<String, String>>) {
        flow.collect(PreferredSourcesCollector(collector))
    }
}
