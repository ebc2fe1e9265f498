/*
 * Maps catalog entries to rows marked saved when their channel key appears in the saved keys, then
 * sorts them. The result is recomputed whenever either flow emits.
 */
package com.zalvavan.iptv.data

import com.zalvavan.iptv.model.CatalogRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

fun observeProjectCatalog(
    catalog: Flow<List<CatalogListEntry>>,
    keys: Flow<List<String>>,
    comparator: Comparator<CatalogRow>,
): Flow<List<CatalogRow>> = combine(catalog, keys) { entries, savedKeys ->
    val savedSet = savedKeys.toSet()
    // Mapping and sorting run on the Default dispatcher rather than the collector's context.
    withContext(Dispatchers.Default) {
        // Each lookup uses the set built once per emission, not the raw key list.
        entries.map { entry ->
            CatalogRow(
                channelKey = entry.channelKey,
                displayName = entry.displayName,
                category = entry.category,
                logo = entry.logo,
                bestQuality = entry.qualityLabel,
                count = entry.total,
                saved = savedSet.contains(entry.channelKey),
            )
        }.sortedWith(comparator)
    }
}
