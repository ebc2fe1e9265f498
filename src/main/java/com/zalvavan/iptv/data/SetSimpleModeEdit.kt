/*
 * Stores the given flag under the simpleMode key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setSimpleModeEdit(value: Boolean, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.simpleMode] = value
}
