/*
 * Writes a selection of catalog entries into storage channel by channel and reports how many
 * distinct channels it covered. For each channel key, the entries are deduplicated by stream URL,
 * sorted and trimmed, then the channel row is inserted or refreshed from the first candidate. Only
 * streams the project lacks are then added as sources. Two private job wrappers each forward a
 * single call to the repository.
 */
package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.SourceReplacer

/**
 * Saves the selected catalog entries grouped by channel: creates or updates each channel,
 * then adds up to 12 of its distinct streams as sources that the project does not have yet.
 * Returns the number of distinct channels in the selection.
 */
internal class SaveChannelsCount(
    private val selected: List<CatalogEntity>,
    private val repository: IptvRepository,
    private val projectId: String,
) {
    suspend operator fun invoke(): Int {
        selected.groupBy { it.channelKey }.forEach { (channelKey, entries) ->
            val candidates = entries
                .distinctBy { it.streamUrl }
                .sortedWith(QualityRankDescendingComparator())
                .take(SourceReplacer.MAX_PER_CHANNEL)
            // Groups from groupBy are never empty, and the first sorted candidate supplies the
            // name, category and logo for both the insert and the update.
            val first = candidates.first()
            val existing = repository.channelDao.get(channelKey)
            if (existing == null) {
                repository.channelDao.insert(
                    ChannelEntity(
                        channelKey,
                        first.displayName,
                        first.category,
                        first.logo,
                        false,
                        null,
                        System.currentTimeMillis(),
                    ),
                )
            } else {
                // A null catalog logo keeps the stored logo, while the name and category are
                // always overwritten.
                repository.channelDao.update(
                    existing.copy(
                        displayName = first.displayName,
                        category = first.category,
                        logo = first.logo ?: existing.logo,
                    ),
                )
            }
            val existingSources = repository.sourceDao.forChannel(channelKey)
            // Only this project's URLs count as present, so a URL saved under another project is
            // still inserted here; for example, candidates {a, b} against existing {a} insert only
            // b.
            val existingUrls = existingSources
                .filter { it.projectId == projectId }
                .map { it.streamUrl }
                .toSet()
            val newSources = candidates
                .filterNot { it.streamUrl in existingUrls }
                .map { it.toSource() }
            if (newSources.isNotEmpty()) {
                repository.sourceDao.insertAll(newSources)
            }
        }
        // Counts every distinct key in the selection, including channels that gained no new
        // source.
        return selected.map { it.channelKey }.distinct().size
    }
}

private class RefreshMissingLogosJob(private val repository: IptvRepository) {
    suspend operator fun invoke() {
        repository.refreshMissingLogos()
    }
}

private class ProbeSavedSourcesJob(private val repository: IptvRepository) {
    suspend operator fun invoke() {
        repository.probeSavedSources()
    }
}
