/*
 * Wraps an untyped flow as a string flow; each collection routes upstream values through
 * PreferenceStringFlowCollector.
 */
package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PreferenceStringFlow(private val upstream: Flow<Any?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PreferenceStringFlowCollector(collector))
    }
}
