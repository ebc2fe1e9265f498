/*
 * Holds the playback settings that PlayerViewModel combines from several settings flows into one
 * value.
 */
package com.zalvavan.iptv.ui

internal data class PlaybackGate(
    val kidsOn: Boolean,
    val allowed: Set<String>,
    val preferred: Map<String, String>,
    val stable: Set<String>,
    val lowSpeed: Boolean,
    val simpleMode: Boolean,
    val cache: Map<String, Int>,
)
