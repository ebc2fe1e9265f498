/*
 * Builds the player screen state from the current selection, channel library, stored sources,
 * projects and playback gate settings. It first works out the buffer length and any pinned source,
 * then applies the kids-mode allowlist. Next it turns the selected channel's sources into playable
 * entries ordered by orderSources, and lets pickPlayableSource choose the current one from that
 * list.
 */
package com.zalvavan.iptv.ui

import com.zalvavan.iptv.data.ProjectEntity
import com.zalvavan.iptv.data.SourceEntity
import com.zalvavan.iptv.model.LibraryChannel
import com.zalvavan.iptv.model.PlayableSource
import com.zalvavan.iptv.model.PlayerChannel
import com.zalvavan.iptv.model.PlayerUiState
import com.zalvavan.iptv.player.DecoderLimits

internal fun buildPlayerUiState(
    selection: Selection,
    library: List<LibraryChannel>,
    sources: List<SourceEntity>,
    projects: List<ProjectEntity>,
    gate: PlaybackGate,
): PlayerUiState {
    val key = selection.key
    val selectedId = selection.selectedId
    val retry = selection.retry
    // Destructuring follows PlaybackGate's component order, so reordering its properties would
    // silently swap these values.
    val (kidsModeEnabled, allowed, preferred, stable, lowSpeed, simpleUiEnabled, storedBufferMs) = gate
    // 仅低速模式使用缓冲时长：本次会话的值优先，否则取已保存的值。
    val bufferMs = if (!lowSpeed) {
        0
    } else if (selection.ignoreStoredCache) {
        // Stored values are skipped here, so a session value of 0 with 3000 stored gives a buffer
        // of 0.
        selection.sessionCacheMs.takeIf { it > 0 } ?: 0
    } else {
        // For example, session 0 with 3000 stored for this key gives 3000, while session 1500
        // gives 1500.
        selection.sessionCacheMs.takeIf { it > 0 } ?: storedBufferMs[key] ?: 0
    }
    // A source is pinned only in low-speed mode with a positive buffer; otherwise null is passed
    // down.
    val pinnedSourceId = if (bufferMs > 0) preferred[key] else null
    val visible = if (kidsModeEnabled) library.filter { it.channelKey in allowed } else library
    // A blocked channel gets no sources but keeps its key in the state.
    val blocked = kidsModeEnabled && key !in allowed
    // Sources whose project is not listed fall back to showing the raw projectId.
    val projectNames = projects.associate { it.id to it.name }
    // The lookup uses the full library rather than the visible list, so a blocked channel still
    // gets its name and favorite flag.
    val channel = library.firstOrNull { it.channelKey == key }
    val channelSources =
        if (blocked) {
            emptyList()
        } else {
            orderSources(
                sources.filter { it.channelKey == key }.map { source ->
                    PlayableSource(
                        id = source.id,
                        projectName = projectNames[source.projectId] ?: source.projectId,
                        qualityLabel = source.qualityLabel,
                        qualityRank = source.qualityRank,
                        failed = source.failed,
                        streamUrl = source.streamUrl,
                        userAgent = source.userAgent,
                        referer = source.referer,
                    )
                },
                preferred[key],
                stable,
                lowSpeed,
                pinnedSourceId,
                DecoderLimits::canAutoStart,
            )
        }
    // The selected id takes part in the choice alongside the preferred and pinned sources.
    val currentSource =
        pickPlayableSource(
            channelSources,
            selectedId,
            preferred[key],
            lowSpeed,
            pinnedSourceId,
            DecoderLimits::canAutoStart,
        )
    // missing stays false for an empty library and for a blocked channel.
    return PlayerUiState(
        channelKey = key,
        channelName = channel?.displayName ?: "频道",
        favorite = channel?.favorite == true,
        sources = channelSources,
        currentSource,
        channels = visible.map { PlayerChannel(it.channelKey, it.displayName) },
        channelKeys = visible.map { it.channelKey },
        retry = retry,
        missing = !blocked && channel == null && library.isNotEmpty(),
        blocked = blocked,
        simpleMode = simpleUiEnabled,
        kidsMode = kidsModeEnabled,
        cacheMs = bufferMs,
    )
}
