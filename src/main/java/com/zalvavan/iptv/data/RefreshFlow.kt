/*
 * Adapts a Preferences flow into a Boolean flow, routing every upstream snapshot through a new
 * RefreshCollector per collection.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RefreshFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(RefreshCollector(collector))
    }
}
