package com.zalvavan.iptv.data

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IptvRepository private constructor(
    private val database: AppDatabase,
    private val archive: LibraryArchive,
    internal val projectDao: ProjectDao,
    internal val feedDao: FeedDao,
    internal val channelDao: ChannelDao,
    internal val sourceDao: SourceDao,
    private val archiveMutex: Mutex
) {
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
                projectDao.insertBuiltinsIfMissing(sync.projects)
                feedDao.insertIfMissing(sync.feeds)
                sourceDao.insertIfMissing(sync.sources)
                channelDao.insertIfMissing(sync.channels)
                projectDao.upsert(sync.category)
                // Listed ids that are builtin are kept; only non-builtin ones are deleted.
                sync.projectIds.filterNot { projectDao.isBuiltin(it) }.forEach { projectDao.delete(it) }
            }
        }
    }
}
