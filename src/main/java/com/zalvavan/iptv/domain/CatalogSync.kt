/*
 * Diffs the stored items against fresh ones by a caller-supplied id.
 */
package com.zalvavan.iptv.domain

object CatalogSync {
    fun <T> delta(existing: List<T>, fresh: List<T>, id: (T) -> String): CatalogDelta<T> {
        val existingById = existing.associateBy(id)
        val freshIds = fresh.mapTo(HashSet(), id)
        // Items equal to their stored copy are not upserted; all others, including new ids, are.
        return CatalogDelta(
            removeIds = existingById.keys.filterNot(freshIds::contains),
            upserts = fresh.filterNot { existingById[id(it)] == it },
        )
    }
}
