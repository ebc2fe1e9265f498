package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.ChannelSort
import com.zalvavan.iptv.model.CatalogRow
import com.zalvavan.iptv.model.LibraryChannel
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex

class IptvRepository(
    private val database: AppDatabase,
    private val fetcher: PlaylistFetcher,
    private val archive: LibraryArchive,
    private val settings: SettingsStore,
    private val filesDir: File,
    private val probe: SourceProbe = SourceProbe(),
    private val icons: ChannelIcons = ChannelIcons(filesDir),
    private val logoCatalog: LogoCatalog = LogoCatalog(filesDir),
    private val validators: FeedValidators = FeedValidators(File(filesDir, "playlist_stamps.json")),
    private val bundledPlaylist: () -> String? = { null },
) {
    private val projectDao = database.projectDao()
    private val feedDao = database.feedDao()
    private val catalogDao = database.catalogDao()
    private val channelDao = database.channelDao()
    private val sourceDao = database.sourceDao()
    private val locks = RefreshLocks()
    private val archiveMutex = Mutex()
    private val probeMutex = Mutex()
    private val iconGuard = Mutex()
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
        val comparator = ChannelSort.comparator(
            track = { it.category },
            key = { it.channelKey },
            name = { it.displayName },
        )
        return combine(channelDao.observe(), sourceDao.observe()) { all, sources ->
            all.groupBy { it.channelKey }
                .map { (key, rows) ->
                    val first = rows.first()
                    LibraryChannel(
                        channelKey = key,
                        category = first.category,
                        displayName = first.displayName ?: first.name,
                        iconUrl = rows.firstNotNullOfOrNull { it.iconUrl },
                        logoAssetId = rows.firstNotNullOfOrNull { it.logoAssetId },
                        sourceCount = rows.size,
                        savedBy = first,
                    )
                }
                .sortedWith(comparator)
        }
    }

    fun observeProjects(): Flow<List<ProjectEntity>> = projectDao.observe()

    fun observeFeeds(): Flow<List<FeedEntity>> = feedDao.observe()

    fun observeCatalog(): Flow<List<CatalogEntity>> = catalogDao.observe()

    fun observeFeedCounts(): Flow<List<FeedChannelCount>> = catalogDao.observeFeedCounts()

    fun observeProjectCatalog(projectId: String, feedId: String?): Flow<List<CatalogRow>> {
        // A null feedId shows the whole project. Otherwise only that feed's rows are shown.
        val rows = if (feedId == null) catalogDao.observeProjectRows(projectId)
        else catalogDao.observeFeedRows(feedId)
        val comparator = ChannelSort.comparator(
            track = { it.category },
            key = { it.channelKey },
            name = { it.displayName },
        )
        return combine(rows, sourceDao.observeSavedKeys()) { list, saved ->
            list.map { it.copy(saved = it.channelKey in saved) }.sortedWith(comparator)
        }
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
                launch { refreshMissingIcons() }
                launch { probeUnscored() }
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
            launch { refreshMissingIcons() }
            launch { probeUnscored() }
        }
    }

}
