/*
 * Updates one channel's cache milliseconds by decoding the stored lowSpeedCache map, adding or
 * overwriting that entry, and re-encoding it.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setLowSpeedCacheEdit(
    channelKey: String,
    cacheMs: Int,
    preferences: MutablePreferences,
) {
    val next = decodeCache(preferences[SettingsStore.Keys.lowSpeedCache]).toMutableMap()
    next[channelKey] = cacheMs
    preferences[SettingsStore.Keys.lowSpeedCache] = encodeCache(next)
}
