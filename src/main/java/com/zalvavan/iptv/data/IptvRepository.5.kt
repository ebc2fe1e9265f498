package com.zalvavan.iptv.data

import android.content.Context
import com.zalvavan.iptv.domain.LogoIndex
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

class IptvRepository(
    context: Context,
) {
    private val database = AppDatabase.get(context)
    private val channelDao = database.channelDao()
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    private val logoCatalog = LogoCatalog(client)

    // Channel logos persisted as files, keyed by channel key.
    private val icons = ChannelIcons(File(context.filesDir, "channel_icons"))
    private val logoMutex = Mutex()
    /**
     * Keys whose icon fetch is running; read and changed only under logoMutex.
     */
    private val logoInFlight = mutableSetOf<String>()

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
        if (!logoMutex.withLock { logoInFlight.add(channelKey) }) return@withContext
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
            logoMutex.withLock { logoInFlight.remove(channelKey) }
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

}
