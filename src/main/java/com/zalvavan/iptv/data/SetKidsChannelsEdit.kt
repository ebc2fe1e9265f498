/*
 * Stores the given string set under the kidsChannels key, replacing the previously saved set.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setKidsChannelsEdit(value: Set<String>, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.kidsChannels] = value.toSet()
}
