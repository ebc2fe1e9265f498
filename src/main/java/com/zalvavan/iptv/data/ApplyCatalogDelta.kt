/*
 * Applies a catalog delta: removals first, then upserted rows.
 */
package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.CatalogDelta

internal suspend fun IptvRepository.applyCatalogDelta(delta: CatalogDelta<CatalogEntity>) {
    // Ids are deleted 400 per call.
    delta.removeIds.chunked(400).forEach { catalogDao.deleteIds(it) }
    if (delta.upserts.isNotEmpty()) catalogDao.insertAll(delta.upserts)
}
