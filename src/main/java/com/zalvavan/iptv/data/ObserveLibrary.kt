/*
 * Joins the channel and source lists into sorted library rows and recomputes them whenever either
 * flow emits. Sources are grouped by channel key once per emission. Channels rejected by
 * LiveChannels.keep are dropped, and each remaining channel is summarised from only its own
 * sources.
 */
package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.LiveChannels
import com.zalvavan.iptv.model.LibraryChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

fun observeLibrary(
    channels: Flow<List<ChannelEntity>>,
    sources: Flow<List<SourceEntity>>,
    comparator: Comparator<LibraryChannel>,
): Flow<List<LibraryChannel>> = combine(channels, sources) { allChannels, allSources ->
    val sourcesByChannel = allSources.groupBy { it.channelKey }
    // The filter runs before mapping, so excluded channels are never summarised and never reach
    // the comparator.
    allChannels
        .filter { LiveChannels.keep(it.category, it.channelKey) }
        .map { channel ->
            val channelSources = sourcesByChannel[channel.channelKey] ?: emptyList()
            // Prefer the best working source, otherwise fall back to the best of all.
            val best = channelSources.filter { !it.failed }.maxByOrNull { it.qualityRank }
                ?: channelSources.maxByOrNull { it.qualityRank }
            // A channel with no sources gets a null best, so its label is "—" and both counts are
            // zero. The channel's own logo takes precedence over the chosen source's logo.
            LibraryChannel(
                channelKey = channel.channelKey,
                displayName = channel.displayName,
                category = channel.category,
                logo = channel.logo ?: best?.logo,
                favorite = channel.favorite,
                lastPlayedAt = channel.lastPlayedAt,
                bestQualityLabel = best?.qualityLabel ?: "—",
                sourceCount = channelSources.size,
                failedCount = channelSources.count { it.failed },
            )
        }
        .sortedWith(comparator)
}
