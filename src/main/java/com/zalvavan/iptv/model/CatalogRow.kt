/*
 * Immutable value for one catalog entry, keyed by channelKey; logo may be null.
 */
package com.zalvavan.iptv.model

data class CatalogRow(
    val channelKey: String,
    val displayName: String,
    val category: String,
    val logo: String?,
    val bestQuality: String,
    val count: Int,
    val saved: Boolean,
)
