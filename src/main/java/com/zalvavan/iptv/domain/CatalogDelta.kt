/*
 * Pairs the ids to delete with the items to insert or update.
 */
package com.zalvavan.iptv.domain

data class CatalogDelta<T>(
    val removeIds: List<String>,
    val upserts: List<T>,
) {
    val changed: Boolean get() = removeIds.isNotEmpty() || upserts.isNotEmpty()
}
