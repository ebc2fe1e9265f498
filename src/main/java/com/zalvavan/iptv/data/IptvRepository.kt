package com.zalvavan.iptv.data

import androidx.room.withTransaction
import com.zalvavan.iptv.domain.CatalogSync
import com.zalvavan.iptv.domain.ChannelSort
import com.zalvavan.iptv.domain.LiveChannels
import com.zalvavan.iptv.domain.LogoIndex
import com.zalvavan.iptv.domain.M3uParser
import com.zalvavan.iptv.domain.ParsedStream
import com.zalvavan.iptv.domain.SourceIds
import com.zalvavan.iptv.domain.SourceReplacer
import com.zalvavan.iptv.domain.SourceSnap
import com.zalvavan.iptv.model.CatalogRow
import com.zalvavan.iptv.model.LibraryChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 超过 180 个字符时截断并补省略号 */
internal fun String.shorten(): String =
    if (length > 180) take(180) + "…" else this

/**
 * 候选流 → CatalogEntity。主键由订阅源 id 与流地址生成。
 */
internal fun ParsedStream.toCatalog(projectId: String, feedId: String) = CatalogEntity(
    id = SourceIds.of(feedId, streamUrl),
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    displayName = displayName,
    rawName = rawName,
    category = category,
    logo = logo,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel
)

/**
 * Unlike toCatalog, the id comes from projectId, not feedId, so a snapshot is keyed by project and
 * stream URL; failed starts false.
 */
internal fun CatalogEntity.toSnap() = SourceSnap(
    id = SourceIds.of(projectId, streamUrl),
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = false
)

/**
 * Uses the same id rule as toSnap, so a catalog row maps to the matching snapshot; failed is reset
 * to false.
 */
internal fun CatalogEntity.toSource() = SourceEntity(
    id = SourceIds.of(projectId, streamUrl),
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = false
)

/**
 * Keeps the stored id and failed flag unchanged.
 */
internal fun SourceEntity.toSnap() = SourceSnap(
    id = id,
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = failed
)

/**
 * Inverse of SourceEntity.toSnap; every field, including failed, is carried over.
 */
internal fun SourceSnap.toEntity() = SourceEntity(
    id = id,
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = failed
)

class IptvRepository(
    private val database: AppDatabase,
    private val fetcher: PlaylistFetcher,
    private val archive: LibraryArchive,
    internal val settings: SettingsStore,
    private val filesDir: File,
    internal val probe: SourceProbe = SourceProbe(),
    // Channel logos persisted as files, keyed by channel key.
    private val icons: ChannelIcons = ChannelIcons(filesDir),
    private val logoCatalog: LogoCatalog = LogoCatalog(filesDir),
    private val validators: FeedValidators = FeedValidators(File(filesDir, "playlist_stamps.json")),
    private val bundledPlaylist: () -> String? = { null },
) {
    internal val projectDao = database.projectDao()
    internal val feedDao = database.feedDao()
    internal val catalogDao = database.catalogDao()
    internal val channelDao = database.channelDao()
    internal val sourceDao = database.sourceDao()
    private val locks = RefreshLocks()
    private val archiveMutex = Mutex()
    private val probeMutex = Mutex()
    private val iconGuard = Mutex()
    /**
     * Keys whose icon fetch is running; read and changed only under iconGuard.
     */
    private val iconBusy = mutableSetOf<String>()
    // Source probing runs on a single daemon background thread.
    private val probeDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "source-probe").apply {
            isDaemon = true
        }
    }.asCoroutineDispatcher()

    private val _refreshing = MutableStateFlow<Set<String>>(emptySet())
    val refreshing: StateFlow<Set<String>> = _refreshing.asStateFlow()

    fun observeLibrary(): Flow<List<LibraryChannel>> {
        val comparator = ChannelSort.comparator<LibraryChannel>(
            category = { it.category },
            key = { it.channelKey },
            name = { it.displayName },
        )
        return observeLibrary(channelDao.observe(), sourceDao.observe(), comparator)
    }

    fun observeProjects(): Flow<List<ProjectEntity>> = projectDao.observe()

    fun observeFeeds(): Flow<List<FeedEntity>> = feedDao.observe()

    fun observeCatalog(): Flow<List<CatalogEntity>> = catalogDao.observe()

    fun observeFeedCounts(): Flow<List<FeedChannelCount>> = catalogDao.observeFeedCounts()

    fun observeProjectCatalog(projectId: String, feedId: String?): Flow<List<CatalogRow>> {
        // A null feedId shows the whole project. Otherwise only that feed's rows are shown.
        val rows = if (feedId == null) catalogDao.observeProjectRows(projectId)
        else catalogDao.observeFeedRows(feedId)
        val comparator = ChannelSort.comparator<CatalogRow>(
            category = { it.category },
            key = { it.channelKey },
            name = { it.displayName },
        )
        return observeProjectCatalog(rows, sourceDao.observeSavedKeys(), comparator)
    }

    fun observeSources(): Flow<List<SourceEntity>> = sourceDao.observe()

    // Restores the library, seeds it from the bundled playlist when empty, then either
    // refreshes everything or runs the background icon and probe jobs.
    suspend fun start(refresh: Boolean, seedLiveChannels: Boolean = true) {
        syncSeed()
        restoreSavedLibrary()
        if (channelDao.all().isNotEmpty()) snapshot()
        // Re-queried after restoring, so seeding runs only when the restored library is still
        // empty.
        if (channelDao.all().isEmpty()) {
            seedFromBundled()
            syncLiveChannels()
        }
        // Checked again after seeding. If the bundled playlist added nothing, a full refresh runs
        // even when refresh is false.
        if (refresh || channelDao.all().isEmpty()) refreshAll()
        else {
            // A failing job does not cancel its sibling, and start waits here until both jobs
            // finish before syncing live channels.
            supervisorScope {
                launch { refreshMissingLogos() }
                launch { probeSavedSources() }
            }
            if (seedLiveChannels) syncLiveChannels()
        }
    }

    // Refresh every enabled project, saved ones first so the library fills in
    // the ordering the user cares about.
    suspend fun refreshAll() {
        syncSeed()
        val saved = sourceDao.all().map { it.projectId }.toSet()
        // False sorts before true, so projects with a saved source come first. sortedBy is stable,
        // so each group keeps the enabledIds order.
        val order = projectDao.enabledIds().sortedBy { it !in saved }
        for (id in order) refreshProject(id, false)
        syncLiveChannels()
        // Waits for both background jobs, so refreshAll returns only after icons and probing are
        // done.
        supervisorScope {
            launch { refreshMissingLogos() }
            launch { probeSavedSources() }
        }
    }

    /**
     * Refreshes one project: takes the project's lock, fetches and parses each enabled feed,
     * applies catalog and source changes in transactions, records the outcome on the project
     * and releases the lock again.
     */
    suspend fun refreshProject(projectId: String, probeAfter: Boolean = true): Unit = withContext(Dispatchers.IO) {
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
                        fetcher.fetch(feed.urls.lines(), validators::get)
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
                            database.withTransaction { applyCatalogDelta(delta) }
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

            // If every feed failed, lastSuccessAt is left as it was.
            if (succeeded == 0) {
                projectDao.update(project.copy(lastError = errors.joinToString("；").shorten()))
                return@withContext
            }
            if (!catalogChanged) {
                projectDao.update(
                    project.copy(
                        lastSuccessAt = System.currentTimeMillis(),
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
            val freshSources = catalog
                .filter { it.channelKey in savedChannels }
                .map { it.toSnap() }
            val replacements = SourceReplacer.replace(oldSources, freshSources, stable)

            // Clearing and reinserting sources in one transaction keeps the project from being
            // seen with no sources.
            database.withTransaction {
                refreshProjectChannels(projectId, project, catalog, replacements, errors, touched)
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

    /** Persist a channel (one channelKey, or every channel in `categories` when given). Returns count. */
    suspend fun saveChannels(
        projectId: String,
        channelKey: String?,
        feedId: String? = null,
        categories: Set<String>? = null,
    ): Int = withContext(Dispatchers.IO) {
        val selected = catalogDao.forProject(projectId)
            .filter { feedId == null || it.feedId == feedId }
            .filter { LiveChannels.keep(it.category, it.channelKey) }
            .filter { channelKey == null || it.channelKey == channelKey }
            .filter { categories == null || it.category in categories }
        if (selected.isEmpty()) return@withContext 0
        val savedCount = database.withTransaction {
            SaveChannelsCount(selected, this@IptvRepository, projectId)()
        }
        // Runs after the transaction has finished, and only when at least one row matched.
        snapshot()
        savedCount
    }

    /**
     * Import the bundled playlist as the catalog seed of the first "tvip" feed, replacing
     * that feed's catalog rows and updating the project's counts. Returns false when there
     * is no usable bundled playlist, feed or live channel.
     */
    private suspend fun seedFromBundled(): Boolean {
        val content = bundledPlaylist() ?: return false
        if (!PlaylistFetcher.looksLikePlaylist(content)) return false
        val tvip = feedDao.forProject(DefaultSources.PROJECT_ID).firstOrNull() ?: return false
        val channels = M3uParser.parse(content).filter { LiveChannels.keep(it.category, it.channelKey) }
        if (channels.isEmpty()) return false
        val items = channels.map { it.toCatalog(DefaultSources.PROJECT_ID, tvip.id) }
        // The delete and insert share one transaction, so the feed's rows are replaced as a whole
        // or not at all.
        database.withTransaction {
            catalogDao.deleteFeed(tvip.id)
            catalogDao.insertAll(items)
            // channelCount counts distinct channel keys. For example, 5 items sharing 3 keys give
            // streamCount 5 and channelCount 3.
            projectDao.get(DefaultSources.PROJECT_ID)?.let { project ->
                projectDao.update(project.copy(lastError = null, streamCount = items.size, channelCount = items.map { ch -> ch.channelKey }.distinct().size))
            }
        }
        return true
    }

    /**
     * Serve a "tvip" feed from the playlist baked into the APK instead of the network.
     * Null for other projects or when no usable bundled playlist exists.
     */
    private fun bundledFetch(feed: FeedEntity): PlaylistFetch? {
        if (feed.projectId != DefaultSources.PROJECT_ID) return null
        val content = bundledPlaylist() ?: return null
        if (!PlaylistFetcher.looksLikePlaylist(content)) return null
        return PlaylistFetch(
            unchanged = false,
            body = content,
            url = "asset://channels.m3u",
            etag = null,
            modified = null,
            digest = PlaylistFetcher.digest(content),
        )
    }

    /**
     * Save the "tvip" channels of the live categories and remove stored channels that are
     * no longer kept as live. Returns whether any live channel was saved.
     */
    private suspend fun syncLiveChannels(): Boolean {
        val saved = saveChannels(DefaultSources.PROJECT_ID, null, categories = DefaultSources.liveCategories)
        // Scans every stored channel, not only "tvip" ones, and deletes the rejected rows outright
        // rather than soft-deleting them.
        val excluded = channelDao.all().filter { !LiveChannels.keep(it.category, it.channelKey) }
        excluded.forEach { channelDao.delete(it.channelKey) }
        if (excluded.isNotEmpty()) snapshot()
        // The seeded flag stays unset when no live channel matched.
        if (saved > 0) settings.setTvChannelsSeeded(true)
        return saved > 0
    }

    /** Refresh logos for every channel that has no stored icon. */
    suspend fun refreshMissingLogos() = withContext(Dispatchers.IO) {
        // Channels are processed one after another, each waiting for its fetch to finish.
        channelDao.all()
            .map { it.channelKey }
            .filter { icons.existing(it) == null }
            .forEach { refreshChannelIcon(it) }
    }

    /**
     * Resolve and persist a logo for one channel. Tries the channel's own logo, then the
     * mirrors from [LogoIndex], and finally the external logo catalogue.
     */
    suspend fun refreshChannelIcon(channelKey: String): Unit = withContext(Dispatchers.IO) {
        // Claim the channel; bail if its icon is already being fetched.
        if (!iconGuard.withLock { iconBusy.add(channelKey) }) return@withContext
        try {
            // Nothing to do if an icon is already stored.
            if (icons.existing(channelKey) != null) return@withContext
            val channel = channelDao.get(channelKey)
            // Only values starting with "http" are tried, which covers "https" too.
            val accepted = channel?.logo?.takeIf { it.startsWith("http") }

            // The first logo that fetches wins. accepted is excluded from the later sources
            // so it is never downloaded twice.
            if (accepted != null && storeIcon(channelKey, channel, accepted)) return@withContext
            for (url in LogoIndex.mirrors(channelKey)) {
                if (url == accepted) continue
                if (storeIcon(channelKey, channel, url)) return@withContext
            }
            logoCatalog.logos()[channelKey]?.let { url ->
                if (url != accepted) storeIcon(channelKey, channel, url)
            }
        } finally {
            // Released in finally so an early return or a failed fetch cannot leave the key
            // claimed, which would block every later refresh of that channel.
            iconGuard.withLock { iconBusy.remove(channelKey) }
        }
    }

    /** Fetch [url]; on success persists the bytes and syncs the channel's `logo`. */
    private suspend fun storeIcon(channelKey: String, channel: ChannelEntity?, url: String): Boolean {
        val bytes = logoCatalog.fetchImage(url) ?: return false
        icons.write(channelKey, bytes)
        // Written only when the URL differs, so a repeat success causes no update; with no stored
        // channel only the file is written.
        if (channel != null && channel.logo != url) channelDao.update(channel.copy(logo = url))
        return true
    }

    suspend fun deleteFailed(channelKey: String?): Int = withContext(Dispatchers.IO) {
        // Failed source ids are read before the delete below, because forgetStable needs them and
        // they can no longer be listed afterwards. A null channelKey covers every channel.
        val sourceIds = sourceDao.all()
            .filter { (channelKey == null || it.channelKey == channelKey) && it.failed }
            .map { it.id }
        settings.forgetStable(sourceIds)
        val changed = if (channelKey == null) sourceDao.deleteAllFailed() else sourceDao.deleteFailed(channelKey)
        // Drops channels left without sources by the delete above.
        channelDao.deleteWithoutSources()
        snapshot()
        changed
    }

    suspend fun deleteSource(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        settings.forgetStable(listOf(id))
        sourceDao.delete(id)
        channelDao.deleteWithoutSources()
        snapshot()
    }

    suspend fun isSaved(channelKey: String): Boolean = withContext(Dispatchers.IO) {
        channelDao.get(channelKey) != null
    }

    suspend fun removeChannel(channelKey: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Source ids are gathered before the channel is deleted.
        val ids = sourceDao.forChannel(channelKey).map { it.id }
        settings.forgetStable(ids)
        ids.forEach { sourceDao.delete(it) }
        channelDao.delete(channelKey)
        snapshot()
    }

    suspend fun toggleFavorite(channelKey: String): Unit = withContext(Dispatchers.IO) {
        // An unknown key returns without toggling or taking a snapshot.
        val channel = channelDao.get(channelKey) ?: return@withContext
        channelDao.setFavorite(channelKey, !channel.favorite)
        snapshot()
    }

    suspend fun touch(channelKey: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Records the current wall-clock time in milliseconds.
        channelDao.touch(channelKey, System.currentTimeMillis())
        snapshot()
    }

    suspend fun markFailed(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        sourceDao.markFailed(id)
        snapshot()
    }

    suspend fun clearFailed(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        sourceDao.clearFailed(id)
        snapshot()
    }

    suspend fun setProjectEnabled(id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        projectDao.setEnabled(id, enabled)
        Unit
    }

    suspend fun setFeedEnabled(id: String, enabled: Boolean) = withContext(Dispatchers.IO) {
        feedDao.setEnabled(id, enabled)
        // Re-enabling a feed refreshes the project it belongs to
        if (enabled) {
            // An unknown feed id skips the refresh, and disabling never triggers one.
            feedDao.get(id)?.let { refreshProject(it.projectId) }
        }
    }

    suspend fun deleteCustom(projectId: String) = withContext(Dispatchers.IO) {
        val project = projectDao.get(projectId) ?: return@withContext
        // Built-in projects are never deleted
        if (project.builtin) return@withContext
        database.withTransaction {
            // Rows are removed from the most dependent up, with the project row deleted last; its
            // feeds and catalog rows go with it through their foreign keys.
            sourceDao.deleteProject(projectId)
            deleteCustomEntries(projectId)
        }
        // Runs only after the transaction commits, and is skipped for unknown or built-in
        // projects.
        snapshot()
        Unit
    }

    /**
     * Returns an error message for invalid input, or null once the source is added.
     */
    suspend fun addCustom(name: String, playlistUrl: String, pageUrl: String): String? {
        val cleanName = name.trim()
        val cleanUrl = playlistUrl.trim()
        if (cleanName.isEmpty() || (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://"))) {
            return "请填写名称，以及 http 或 https 播放列表地址"
        }
        val projectId = "custom-" + UUID.randomUUID().toString().take(8)
        withContext(Dispatchers.IO) {
            database.withTransaction {
                addCustomEntries(projectId, cleanName, pageUrl, cleanUrl)
            }
        }
        // Runs only after the transaction has committed, so the new record is visible to the
        // refresh.
        refreshProject(projectId)
        return null
    }

    // Restores the archived library only when the channel table is empty; a failed read is ignored.
    suspend fun restoreSavedLibrary() = withContext(Dispatchers.IO) {
        // Holding the lock across the emptiness check and the insert keeps two concurrent restores
        // from both seeing an empty table and writing the library twice.
        archiveMutex.withLock {
            if (channelDao.all().isNotEmpty()) return@withContext
            val savedLibrary = runCatching { archive.read() }.getOrNull()
            if (savedLibrary != null) {
                database.withTransaction { restoreSavedLibrary(savedLibrary) }
            }
        }
    }

    // Skips the run when another probe already holds the lock.
    internal suspend fun probeSavedSources() {
        if (!probeMutex.tryLock()) return
        try {
            // Failed marks are cleared first so every source is probed afresh.
            sourceDao.clearAllFailed()
            val allSources = sourceDao.all()
            if (allSources.isNotEmpty()) {
                withContext(probeDispatcher) { probeSavedSources(allSources) }
                snapshot()
            }
        } finally {
            probeMutex.unlock()
        }
    }

    // Writes all channels and sources, plus the non-builtin projects and their feeds, to the archive.
    private suspend fun snapshot(): Result<Unit> = withContext(Dispatchers.IO) {
        // Holding the lock makes snapshots run one at a time, so two archive writes never
        // interleave.
        archiveMutex.withLock {
            val projects = projectDao.all()
            val customIds = projects.filterNot { it.builtin }.map { it.id }.toSet()
            // Only the write is wrapped: its failure becomes a failed Result, while errors from
            // the DAO reads above still throw.
            runCatching {
                archive.write(
                    SavedLibrary(
                        channels = channelDao.all(),
                        sources = sourceDao.all(),
                        projects = projects.filter { it.id in customIds },
                        feeds = feedDao.all().filter { it.projectId in customIds }
                    )
                )
            }
        }
    }

    private suspend fun syncSeed() {
        withContext(Dispatchers.IO) {
            // One transaction, so either every seed step below is applied or none is.
            database.withTransaction {
                syncSeedBlock()
            }
        }
    }
}
