package com.zalvavan.iptv.data

import kotlinx.coroutines.flow.FlowCollector

class PreferenceStringFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // An unset preference (null) emits an empty string.
        collector.emit(value as? String ?: "")
    }
}
