/*
 * Immutable library screen state whose defaults give an empty, non-refreshing view filtered to
 * Categories.ALL with no error; produce updated states through copy().
 */
package com.zalvavan.iptv.model

import com.zalvavan.iptv.domain.Categories

data class LibraryUiState(
    val channels: List<LibraryChannel> = emptyList(),
    val recent: List<LibraryChannel> = emptyList(),
    val query: String = "",
    val filter: String = Categories.ALL,
    val refreshing: Boolean = false,
    val kidsMode: Boolean = false,
    val programNumbers: Map<String, Int> = emptyMap(),
    val lastChannelKey: String? = null,
    val lastError: String? = null,
)
