/*
 * Merges existing stream sources with freshly fetched ones channel by channel, leaving sources
 * whose ids are in stableIds untouched. For each channel, fresh sources are deduplicated by URL,
 * ranked by qualityRank and capped. Each fresh source then reuses the id of an unmatched old
 * replaceable source with the same stream, or gets a new id. When a channel gets no fresh sources,
 * its replaceable old ones are kept but marked failed. Streams match on path plus query, and URLs
 * without a usable path match only on the exact string.
 */
package com.zalvavan.iptv.domain

import java.net.URI

/** 按频道合并现有源与新抓取的源，稳定源保留不动 */
object SourceReplacer {
    const val MAX_PER_CHANNEL = 12

    fun replace(
        existing: List<SourceSnap>,
        fresh: List<SourceSnap>,
        stableIds: Set<String> = emptySet(),
    ): List<SourceSnap> {
        val byChannel = fresh.groupBy { it.channelKey }
        // Existing channels come first in first-seen order, followed by channels that appear only
        // in fresh.
        val channels = (existing.map { it.channelKey } + byChannel.keys).distinct()
        return channels.flatMap { key ->
            val old = existing.filter { it.channelKey == key }
            val freshForChannel = byChannel[key].orEmpty()
                .distinctBy { it.streamUrl }
                .sortedByDescending { it.qualityRank }
                .take(MAX_PER_CHANNEL)
            val preservedOld = old.filter { it.id in stableIds }
            val replaceableOld = old.filter { it.id !in stableIds }
            if (freshForChannel.isEmpty()) {
                // Unstable sources are kept and flagged failed rather than dropped.
                preservedOld + replaceableOld.map { it.copy(failed = true) }
            } else {
                val remainingOld = replaceableOld.toMutableList()
                val retained = freshForChannel.mapNotNull { new ->
                    val preserved = preservedOld.firstOrNull { sameStream(it.streamUrl, new.streamUrl) }
                    if (preserved != null) {
                        // An identical URL is dropped so the stable source is not duplicated,
                        // while the same path under a different URL is added with its own
                        // URL-based id.
                        if (preserved.streamUrl == new.streamUrl) null else {
                            new.copy(
                                id = SourceIds.of(new.projectId, new.streamUrl),
                                failed = false,
                            )
                        }
                    } else {
                        val matching = remainingOld.indexOfFirst { sameStream(it.streamUrl, new.streamUrl) }
                        // removeAt lets each old id be reused at most once, and replaceable old
                        // sources left unmatched are absent from the result.
                        val id = if (matching >= 0) remainingOld.removeAt(matching).id else SourceIds.of(new.projectId, new.streamUrl)
                        new.copy(id = id, failed = false)
                    }
                }
                preservedOld + retained
            }
        }
    }

    /** 比较 path + query；左侧无法取得路径时按完整字符串比较 */
    private fun sameStream(left: String, right: String): Boolean {
        // For example, udp URLs yield no path, so they match only on the exact string.
        val leftPath = streamPath(left) ?: return left == right
        val rightPath = streamPath(right) ?: return false
        return leftPath == rightPath
    }

    private fun streamPath(url: String): String? {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme == "rtp" || scheme == "udp" || scheme == "rtsp") return null
        val path = uri.rawPath.orEmpty()
        if (path.isBlank() || path == "/") return null
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return path + query
    }
}
