/*
 * Stores the given flag under the refresh key, replacing any earlier value.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun setRefreshOnStartEdit(value: Boolean, preferences: MutablePreferences) {
    preferences[SettingsStore.Keys.refresh] = value
}
