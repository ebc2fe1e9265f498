package com.zalvavan.iptv.data

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IptvRepository(
    private val database: AppDatabase,
    private val projectDao: ProjectDao,
    private val feedDao: FeedDao,
    private val channelDao: ChannelDao,
    private val sourceDao: SourceDao,
) {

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
            // Source ids are collected first, while the feed rows they are looked up through still
            // exist.
            val sourceIds = feedDao.feedsForProject(projectId).flatMap { feed ->
                sourceDao.sourcesForFeed(feed.id).map { it.id }
            }
            sourceDao.deleteBySources(sourceIds)
            // Rows are removed from the most dependent up, with the project row deleted last.
            channelDao.deleteByProject(projectId)
            sourceDao.deleteByProject(projectId)
            feedDao.deleteByProject(projectId)
            projectDao.delete(projectId)
        }
        // Runs only after the transaction commits, and is skipped for unknown or built-in
        // projects.
        snapshot()
        Unit
    }

}
