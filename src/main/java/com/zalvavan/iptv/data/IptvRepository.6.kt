package com.zalvavan.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IptvRepository(
    private val database: AppDatabase,
    private val sourceDao: SourceDao,
    private val channelDao: ChannelDao,
    private val playbackDao: PlaybackDao,
    private val cacheDao: CacheDao,
    private val iptv: IptvExtract,
    private val settings: SettingsStore,
) {

    suspend fun deleteFailed(channelKey: String?): Int = withContext(Dispatchers.IO) {
        // Failed source ids are read before the delete below, because forgetStable needs them and
        // they can no longer be listed afterwards. A null channelKey covers every channel.
        val sourceIds = sourceDao.all()
            .filter { (channelKey == null || it.channelKey == channelKey) && it.failed }
            .map { it.id }
        settings.forgetStable(sourceIds)
        val changed = if (channelKey == null) sourceDao.deleteAllFailed() else sourceDao.deleteFailed(channelKey)
        // Drops channels left without sources by the delete above.
        channelDao.deleteEmpty()
        snapshot()
        changed
    }

    suspend fun deleteSource(id: String): Result<Unit> = withContext(Dispatchers.IO) {
        settings.forgetStable(listOf(id))
        sourceDao.delete(id)
        channelDao.deleteEmpty()
        snapshot()
    }

    suspend fun isSaved(channelKey: String): Boolean = withContext(Dispatchers.IO) {
        channelDao.get(channelKey) != null
    }

    suspend fun removeChannel(channelKey: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Source ids are gathered before the channel is deleted.
        settings.forgetStable(sourceDao.forChannel(channelKey).map { it.id })
        channelDao.delete(channelKey)
        snapshot()
    }

    suspend fun toggleFavorite(channelKey: String): Unit = withContext(Dispatchers.IO) {
        // An unknown key returns without toggling or taking a snapshot.
        val channel = channelDao.get(channelKey) ?: return@withContext
        channelDao.setFavorite(channelKey, !channel.favorite)
        snapshot()
    }
}
