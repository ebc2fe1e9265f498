/*
 * Adapts a Preferences flow into a flow of decoded low-speed cache maps; every collection
 * re-collects upstream through a fresh LowSpeedCacheCollector.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LowSpeedCacheFlow(private val flow: Flow<Preferences>) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        flow.collect(LowSpeedCacheCollector(collector))
    }
}
