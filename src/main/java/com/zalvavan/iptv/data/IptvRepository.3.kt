package com.zalvavan.iptv.data

import androidx.room.withTransaction
import com.zalvavan.iptv.domain.CatalogSync
import com.zalvavan.iptv.domain.LiveChannels
import com.zalvavan.iptv.domain.M3uParser
import com.zalvavan.iptv.domain.SourceReplacer
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class IptvRepository @Inject constructor(
    private val database: AppDatabase,
    internal val projectDao: ProjectDao,
    internal val feedDao: FeedDao,
    internal val catalogDao: CatalogDao,
    internal val channelDao: ChannelDao,
    internal val sourceDao: SourceDao,
    internal val settings: SettingsStore,
    private val fetcher: PlaylistFetcher,
    private val locks: RefreshLocks
) {
    private val validators = FeedValidators()
    private val _refreshing = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Refreshes one project: takes the project's lock, fetches and parses each enabled feed,
     * applies catalog and source changes in transactions, records the outcome on the project
     * and releases the lock again.
     */
    suspend fun refreshProject(projectId: String, probeAfter: Boolean): Unit = withContext(Dispatchers.IO) {
        // Returns before the try block, so a refresh that never took the lock never releases it,
        // even if another run for this project holds it.
        if (!locks.tryAcquire(projectId)) return@withContext
        _refreshing.update { it + projectId }
        try {
            // Returning inside the try still runs the finally block, which clears the refreshing
            // flag and releases the lock.
            val project = projectDao.get(projectId) ?: return@withContext
            if (!project.enabled) return@withContext

            val feeds = feedDao.forProject(projectId).filter { it.enabled }
            if (feeds.isEmpty()) {
                projectDao.update(project.copy(lastError = "没有启用的播放列表"))
                return@withContext
            }

            val errors = mutableListOf<String>()
            val touched = linkedSetOf<String>()
            var succeeded = 0
            var catalogChanged = false

            for (feed in feeds) {
                try {
                    val fetched = try {
                        fetcher.fetch(feed.urls.lines(), validators::apply)
                    } catch (fetchError: Exception) {
                        // Fall back to the bundled playlist, if there is one for this feed.
                        bundledFetch(feed) ?: throw fetchError
                    }

                    // An unchanged feed skips parsing and leaves its catalog rows alone, but still
                    // counts as a success.
                    if (!fetched.unchanged) {
                        val channels = M3uParser.parse(fetched.body)
                            .filter { LiveChannels.keep(it.category, it.channelKey) }
                        // An empty result fails this feed instead of producing a delta that
                        // removes every one of its catalog rows.
                        if (channels.isEmpty()) throw IllegalStateException("没有可用频道")

                        val incoming = channels.map { it.toCatalog(projectId, feed.id) }
                        val existing = catalogDao.forFeed(feed.id)
                        val delta = CatalogSync.delta(existing, incoming) { it.id }
                        if (delta.changed) {
                            touched += delta.upserts.map { it.channelKey }
                            val removedIds = delta.removeIds.toSet()
                            // The delta only carries removed ids, so the keys of removed rows are
                            // looked up in the rows read before the update.
                            touched += existing.filter { it.id in removedIds }.map { it.channelKey }
                            database.withTransaction { applyDelta(delta) }
                            catalogChanged = true
                        }
                    }
                    // The stamp is stored only after this feed has been handled, so a body that
                    // fails to parse is not recorded as the current version.
                    if (fetched.url.isNotBlank()) {
                        validators.put(
                            fetched.url,
                            PlaylistStamp(fetched.etag, fetched.modified, fetched.digest)
                        )
                    }
                    succeeded++
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so the per-feed error handling does not swallow it.
                    throw cause
                } catch (cause: Exception) {
                    errors += "${feed.name}: ${cause.message ?: "失败"}"
                }
            }

            // If every feed failed, lastSyncedAt is left as it was.
            if (succeeded == 0) {
                projectDao.update(project.copy(lastError = errors.joinToString("；").shorten()))
                return@withContext
            }
            if (!catalogChanged) {
                projectDao.update(
                    project.copy(
                        lastSyncedAt = System.currentTimeMillis(),
                        lastError = if (errors.isEmpty()) null else errors.joinToString("；").shorten()
                    )
                )
                return@withContext
            }

            // Replace the project's saved sources with matches from the refreshed catalog
            // for the channels that are saved.
            val catalog = catalogDao.forProject(projectId)
            val savedChannels = channelDao.all().map { it.channelKey }.toSet()
            val stable = settings.stableSources.first()
            val oldSources = sourceDao.forProject(projectId).map { it.toSnap() }
            val newChannels = catalog
                .filter { it.channelKey in savedChannels }
                .map { it.toSnap() }
            val replacements = SourceReplacer.replace(oldSources, newChannels, stable)

            // Clearing and reinserting sources in one transaction keeps the project from being
            // seen with no sources.
            database.withTransaction {
                sourceDao.clearForProject(projectId)
                // firstNotNullOf throws if every row for a key has a blank name. That rolls back
                // the transaction, and the error is recorded as lastError below.
                catalog.filter { it.channelKey in touched }.groupBy { it.channelKey }.forEach { (key, rows) ->
                    channelDao.put(
                        ChannelEntity(
                            channelKey = key,
                            displayName = rows.firstNotNullOf { it.name.takeIf { n -> n.isNotBlank() } }
                        )
                    )
                }
                if (replacements.isNotEmpty()) sourceDao.insertAll(replacements)
                // This runs after the puts, so newly added channels are counted too.
                val unmatched = channelDao.all().count { channel ->
                    catalog.none { it.channelKey == channel.channelKey } &&
                        replacements.none { it.channelKey == channel.channelKey }
                }
                projectDao.update(
                    project.copy(
                        lastSyncedAt = System.currentTimeMillis(),
                        lastError = when {
                            // Feed errors take precedence over the unmatched-channel message.
                            errors.isNotEmpty() -> errors.joinToString("；").shorten()
                            unmatched > 0 -> "$unmatched 个频道当前源码没有匹配结果"
                            else -> null
                        }
                    )
                )
            }

            snapshot()
            if (probeAfter) probeSavedSources()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            projectDao.get(projectId)?.let { current ->
                projectDao.update(current.copy(lastError = (cause.message ?: "更新失败").shorten()))
            }
        } finally {
            validators.flush()
            _refreshing.update { it - projectId }
            locks.release(projectId)
        }
    }

}
