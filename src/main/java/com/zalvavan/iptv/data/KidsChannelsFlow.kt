/*
 * Exposes the kids channel set from a preferences flow, emitting one set per preferences snapshot
 * and an empty set when unset.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KidsChannelsFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(KidsChannelsCollector(collector))
    }
}
