package com.zalvavan.iptv.data

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class IptvRepository(context: Context) {
    private val database = AppDatabase.build(context)
    private val archive = LibraryArchive(context)
    internal val channelDao = database.channelDao()
    internal val sourceDao = database.sourceDao()
    private val archiveMutex = Mutex()
    private val probeMutex = Mutex()
    /**
     * The fixed pool caps how many source probes run at once at MAX_CONCURRENT_CHECKS.
     */
    private val probeDispatcher = Executors.newFixedThreadPool(MAX_CONCURRENT_CHECKS).asCoroutineDispatcher()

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
                addCustomRecord(projectId, cleanName, pageUrl, cleanUrl)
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
                database.withTransaction { restoreLibraryRecords(savedLibrary) }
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
                withContext(probeDispatcher) { probeSources(allSources) }
                snapshot()
            }
        } finally {
            probeMutex.unlock()
        }
    }
}
