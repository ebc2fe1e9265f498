package com.zalvavan.iptv.data

import androidx.room.withTransaction
import com.zalvavan.iptv.domain.LiveChannels
import com.zalvavan.iptv.domain.M3uParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IptvRepository(
    private val projectDao: ProjectDao,
    private val feedDao: FeedDao,
    private val catalogDao: CatalogDao,
    private val channelDao: ChannelDao,
    private val favoriteDao: FavoriteDao,
    private val database: AppDatabase,
    val settings: SettingsStore,
    /** Offline seed (playlist baked into the APK); yields null when there is none. */
    private val bundledPlaylist: () -> String?,
) {
    /** Persist a channel (one channelKey, or every channel in `categories` when given). Returns count. */
    suspend fun saveChannels(
        projectId: String,
        channelKey: String?,
        feedId: String? = null,
        categories: Set<String>? = null,
    ): Int = withContext(Dispatchers.IO) {
        val all = catalogDao.forProject(projectId)
            .filter { feedId == null || it.feedId == feedId }
            .filter { LiveChannels.keep(it.category, it.channelKey) }
            .filter { channelKey == null || it.channelKey == channelKey }
            .filter { categories == null || it.category in categories }
        if (all.isEmpty()) return@withContext 0
        val n = database.withTransaction {
            for (c in all) {
                val existing = channelDao.get(c.channelKey)
                if (existing == null) {
                    channelDao.insert(
                        ChannelEntity(
                            channelKey = c.channelKey,
                            isActive = true,
                            isDeleted = false,
                            source = c.feedId,
                            savedAt = System.currentTimeMillis(),
                        ),
                    )
                } else if (!existing.isActive && !existing.isDeleted) {
                    // Soft-deleted channels are never revived. Only inactive ones are reactivated,
                    // with a fresh savedAt.
                    channelDao.update(existing.copy(isActive = true, savedAt = System.currentTimeMillis()))
                }
            }
            // Counts every matching catalog row, including channels already active or soft-deleted
            // that were left unchanged, so this is not the number of newly saved rows.
            all.size
        }
        // Runs after the transaction has finished, and only when at least one row matched.
        snapshot()
        n
    }

    /**
     * Import the bundled playlist as the catalog seed of the first "tvip" feed, replacing
     * that feed's catalog rows and updating the project's counts. Returns false when there
     * is no usable bundled playlist, feed or live channel.
     */
    private suspend fun seedFromBundled(): Boolean {
        val content = bundledPlaylist() ?: return false
        if (!PlaylistFetcher.looksLikePlaylist(content)) return false
        val tvip = feedDao.forProject("tvip").firstOrNull() ?: return false
        val channels = M3uParser.parse(content).filter { LiveChannels.keep(it.category, it.channelKey) }
        if (channels.isEmpty()) return false
        val items = channels.map { it.toCatalog("tvip", tvip.id) }
        // The delete and insert share one transaction, so the feed's rows are replaced as a whole
        // or not at all.
        database.withTransaction {
            catalogDao.deleteFeed(tvip.id)
            catalogDao.insertAll(items)
            // playlistCount counts distinct channel keys. For example, 5 items sharing 3 keys give
            // channelCount 5 and playlistCount 3.
            projectDao.get("tvip")?.let { p ->
                projectDao.update(p.copy(lastError = null, channelCount = items.size, playlistCount = items.map { ch -> ch.channelKey }.distinct().size))
            }
        }
        return true
    }

    /**
     * Serve a "tvip" feed from the playlist baked into the APK instead of the network.
     * Null for other projects or when no usable bundled playlist exists.
     */
    private fun bundledFetch(feed: FeedEntity): PlaylistFetch? {
        if (feed.projectId != "tvip") return null
        val content = bundledPlaylist() ?: return null
        if (!PlaylistFetcher.looksLikePlaylist(content)) return null
        return PlaylistFetch(
            viaSpoof = false,
            content = content,
            finalUrl = "asset://channels.m3u",
            normalizedUrl = null,
            sourceHost = null,
            contentChecksum = PlaylistFetcher.digest(content),
        )
    }

    /**
     * Save the "tvip" channels of the live categories and remove stored channels that are
     * no longer kept as live. Returns whether any live channel was saved.
     */
    private suspend fun syncLiveChannels(): Boolean {
        val saved = saveChannels("tvip", null, categories = DefaultSources.liveCategories)
        // Scans every stored channel, not only "tvip" ones, and deletes the rejected rows outright
        // rather than soft-deleting them.
        val excluded = channelDao.all().filter { !LiveChannels.keep(it.category, it.channelKey) }
        excluded.forEach { channelDao.delete(it.channelKey) }
        if (excluded.isNotEmpty()) snapshot()
        // The seeded flag stays unset when no live channel matched.
        if (saved > 0) settings.setTvChannelsSeeded(true)
        return saved > 0
    }

}
