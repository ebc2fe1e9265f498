/*
 * Keeps per-URL stamps in a map that is filled from the JSON file on the first get or put and
 * written back only by flush after a change, so unflushed puts are lost.
 */
package com.zalvavan.iptv.data

import java.io.File
import org.json.JSONObject

/** Per-URL playlist stamps (etag, modified, digest), persisted lazily as JSON in [file]. */
class FeedValidators(private val file: File) {

    /**
     * Keyed by URL and holds only stamps with a non-blank digest.
     */
    private val entries = mutableMapOf<String, PlaylistStamp>()
    /**
     * Set before reading, so a missing or unreadable file is not read again.
     */
    private var loaded = false
    private var dirty = false

    fun get(url: String): PlaylistStamp? {
        load()
        return entries[url]
    }

    fun put(url: String, stamp: PlaylistStamp) {
        // Blank URLs or digests are ignored, as load also drops entries without a digest.
        if (url.isBlank() || stamp.digest.isBlank()) return
        load()
        entries[url] = stamp
        dirty = true
    }

    fun flush() {
        // Skips the write when nothing was put since the last flush.
        if (!dirty) return
        val obj = JSONObject()
        for ((url, stamp) in entries) {
            // A null etag or modified value is stored as an empty string, which load reads back as
            // null.
            obj.put(
                url,
                JSONObject()
                    .put("etag", stamp.etag ?: "")
                    .put("modified", stamp.modified ?: "")
                    .put("digest", stamp.digest),
            )
        }
        // Creates missing parent folders, then rewrites the whole map each time.
        file.parentFile?.mkdirs()
        file.writeText(obj.toString())
        dirty = false
    }

    private fun load() {
        if (loaded) return
        loaded = true
        if (!file.isFile) return
        // A parse error is swallowed, keeping any entries read before it.
        runCatching {
            val obj = JSONObject(file.readText())
            val keys = obj.keys()
            while (keys.hasNext()) {
                val url = keys.next()
                val entry = obj.optJSONObject(url) ?: continue
                val digest = entry.optString("digest")
                if (digest.isNotBlank()) {
                    entries[url] =
                        PlaylistStamp(
                            etag = entry.optString("etag").takeIf { it.isNotBlank() },
                            modified = entry.optString("modified").takeIf { it.isNotBlank() },
                            digest = digest,
                        )
                }
            }
        }
    }
}
