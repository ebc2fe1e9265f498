package com.zalvavan.iptv.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONObject

/**
 * The delegate keeps one DataStore per process for the "settings" file, because two instances on
 * the same file fail at runtime.
 */
internal val Context.settingsDataStore by preferencesDataStore(name = "settings")

// Malformed JSON yields an empty map; blank keys and values are skipped
private fun decodePreferredLenient(raw: String?): Map<String, String> {
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching {
        val obj = JSONObject(raw)
        buildMap {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString gives a non-string value as its text, so a number like 5 is kept as
                // "5".
                val value = obj.optString(key)
                if (key.isNotBlank() && value.isNotBlank()) {
                    put(key, value)
                }
            }
        }
    }.getOrElse {
        emptyMap()
    }
}

/**
 * Zero or negative counts written here are dropped again by decodeCacheLenient.
 */
private fun encodeCacheLenient(values: Map<String, Int>): String {
    val obj = JSONObject()
    values.forEach { (key, value) ->
        obj.put(key, value)
    }
    return obj.toString()
}

// Malformed JSON yields an empty map; only positive values are kept
private fun decodeCacheLenient(raw: String?): Map<String, Int> {
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching {
        val obj = JSONObject(raw)
        buildMap {
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optInt gives 0 for non-numeric values, which the positive check drops; 2.7
                // becomes 2.
                val value = obj.optInt(key)
                if (key.isNotBlank() && value > 0) {
                    put(key, value)
                }
            }
        }
    }.getOrElse {
        emptyMap()
    }
}
