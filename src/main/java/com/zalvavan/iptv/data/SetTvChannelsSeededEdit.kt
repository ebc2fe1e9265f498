/*
 * Stores the given flag under the tvChannelsSeeded key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setTvChannelsSeededEdit(value: Boolean, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.tvChannelsSeeded] = value
}
