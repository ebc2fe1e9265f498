/*
 * Stores the given flag under the autoSwitch key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setAutoSwitchEdit(value: Boolean, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.autoSwitch] = value
}
