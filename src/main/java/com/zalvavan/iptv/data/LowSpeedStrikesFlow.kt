/*
 * Adapts a Preferences flow into a flow of decoded strike-count maps; every collection re-collects
 * upstream through a fresh LowSpeedStrikesCollector.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LowSpeedStrikesFlow(private val flow: Flow<Preferences>) : Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        flow.collect(LowSpeedStrikesCollector(collector))
    }
}
