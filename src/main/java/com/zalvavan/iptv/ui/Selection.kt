package com.zalvavan.iptv.ui

// Transient per-channel selection state: the channel key, the selected source id,
// a retry counter and the session's live cache size in milliseconds.
internal data class Selection(
    val key: String,
    val selectedId: String?,
    val retry: Int,
    val sessionCacheMs: Int,
    val ignoreStoredCache: Boolean = false,
)
