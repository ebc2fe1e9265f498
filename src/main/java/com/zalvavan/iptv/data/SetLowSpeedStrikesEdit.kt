package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Read-modify-write like the cache edit. Example: stored strikes {a:2} and count 0 for a leave the
 * map empty, so the key is removed.
 */
private suspend fun setLowSpeedStrikesEdit(
    count: Int,
    channelKey: String,
    preferences: MutablePreferences,
) {
    val next = decodeCache(preferences[SettingsStore.Keys.lowSpeedStrikes]).toMutableMap()
    // A non-positive count clears the channel's entry
    if (count <= 0) {
        next.remove(channelKey)
    } else {
        next[channelKey] = count
    }
    // Drop the key entirely once no channel has strikes left
    if (next.isEmpty()) {
        preferences.remove(SettingsStore.Keys.lowSpeedStrikes)
    } else {
        preferences[SettingsStore.Keys.lowSpeedStrikes] = encodeCache(next)
    }
}
