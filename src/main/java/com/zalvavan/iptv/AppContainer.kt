/*
 * Builds the app-wide objects once: a main-thread coroutine scope, the settings store, the
 * database, and a repository wired to them. The bundled channels.m3u asset is passed as a lambda,
 * so it is read only when the repository calls it.
 */
package com.zalvavan.iptv

import android.app.Application
import com.zalvavan.iptv.data.AppDatabase
import com.zalvavan.iptv.data.IptvRepository
import com.zalvavan.iptv.data.LibraryArchive
import com.zalvavan.iptv.data.PlaylistFetcher
import com.zalvavan.iptv.data.SettingsStore
import com.zalvavan.iptv.data.SourceProbe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** App 级单例容器 */
class AppContainer(context: Application) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched on this
     * scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val settings = SettingsStore(context)
    val database = AppDatabase.create(context)
    val repository = IptvRepository(
        database = database,
        fetcher = PlaylistFetcher(),
        archive = LibraryArchive(context.applicationContext),
        settings = settings,
        filesDir = context.filesDir,
        probe = SourceProbe(context.applicationContext),
        bundledPlaylist = { loadChannelsAsset(context) }
    )

    /**
     * Returns null instead of throwing when the asset is missing or unreadable.
     */
    private fun loadChannelsAsset(context: Application): String? = runCatching {
        context.assets.open("channels.m3u").bufferedReader().use { it.readText() }
    }.getOrNull()
}
