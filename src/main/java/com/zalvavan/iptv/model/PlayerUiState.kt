/*
 * Immutable player-screen state: the channel, its candidate sources and the selected one, the
 * channel list, a retry count and mode flags.
 */
package com.zalvavan.iptv.model

/**
 * Every field has a default, so the no-argument form is an empty state with blank key, no sources,
 * null current, and zero retry and cacheMs.
 */
data class PlayerUiState(
    val channelKey: String = "",
    val channelName: String = "",
    val favorite: Boolean = false,
    val sources: List<PlayableSource> = emptyList(),
    val current: PlayableSource? = null,
    val channels: List<PlayerChannel> = emptyList(),
    val channelKeys: List<String> = emptyList(),
    val retry: Int = 0,
    val missing: Boolean = false,
    val blocked: Boolean = false,
    val simpleMode: Boolean = false,
    val kidsMode: Boolean = false,
    val cacheMs: Int = 0
)
