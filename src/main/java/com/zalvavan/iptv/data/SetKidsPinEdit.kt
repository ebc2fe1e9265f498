/*
 * Stores the given string under the kidsPin key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setKidsPinEdit(value: String, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.kidsPin] = value
}
