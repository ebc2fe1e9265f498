/*
 * Describes a feed by id, name and URL list; it is enabled unless set otherwise.
 */
package com.zalvavan.iptv.data

data class SeedFeed(
    val id: String,
    val name: String,
    val urls: List<String>,
    val enabled: Boolean = true
)
