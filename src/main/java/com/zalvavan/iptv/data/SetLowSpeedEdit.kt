/*
 * Stores the given flag under the lowSpeed key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setLowSpeedEdit(value: Boolean, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.lowSpeed] = value
}
