/*
 * Stores the given flag under the kidsMode key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setKidsModeEdit(value: Boolean, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.kidsMode] = value
}
