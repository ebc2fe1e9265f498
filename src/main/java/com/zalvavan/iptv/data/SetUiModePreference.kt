/*
 * Overwrites the UI mode key of these mutable preferences with the given string.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setUiMode(value: String) {
    this[SettingsStore.Keys.uiMode] = value
}
