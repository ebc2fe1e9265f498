/*
 * Records one channel's preferred source id: the decoded preferredSources map gets that entry
 * added or overwritten, then is saved as a JSON object string.
 */
package com.zalvavan.iptv.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

private suspend fun setPreferredSourceEdit(
    channelKey: String,
    sourceId: String,
    preferences: MutablePreferences,
) {
    val next = decodePreferred(preferences[SettingsStore.Keys.preferredSources]).toMutableMap()
    next[channelKey] = sourceId
    preferences[SettingsStore.Keys.preferredSources] = JSONObject(next).toString()
}
