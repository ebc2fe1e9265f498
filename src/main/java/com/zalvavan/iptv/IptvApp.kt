/*
 * Starts the app in order: it installs a crash recorder, sets a cached image loader for channel
 * logos and builds the container. It then sets decoder limits in the background and starts the
 * repository, refreshing only when the setting asks.
 */
package com.zalvavan.iptv

import android.app.Application
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.zalvavan.iptv.player.DecoderLimits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.io.File

class IptvApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed first, so a crash during the rest of startup is still written to
        // last_crash.txt.
        rememberCrash(this)

        Coil.setImageLoader(channelLogoLoader(this))

        // Must come before the launches below, which read container; reading a lateinit property
        // before it is set throws.
        container = AppContainer(this)

        container.scope.launch(Dispatchers.Default) {
            DecoderLimits.install(this@IptvApp)
        }

        // 按设置决定启动时是否刷新
        container.scope.launch(Dispatchers.IO) {
            // first() takes the stored value once rather than watching it for later changes.
            val refreshOnStart = container.settings.refreshOnStart.first()
            container.repository.start(
                refresh = refreshOnStart
            )
        }
    }
}

private fun rememberCrash(app: Application) {
    val file = File(app.filesDir, "last_crash.txt")
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Overwrites the file with the exception class, message and up to 2500 characters of stack
    // trace, then passes the crash to the earlier handler so default handling still runs.
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
        runCatching {
            file.writeText(
                buildString {
                    append(throwable.javaClass.name)
                    append(": ")
                    append(throwable.message.orEmpty())
                    append('\n')
                    append(throwable.stackTraceToString().take(2500))
                }
            )
        }
        previous?.uncaughtException(Thread.currentThread(), throwable)
    }
}

/** 台标图片缓存：内存 + 磁盘，重开 App 后仍可快速显示。 */
private fun channelLogoLoader(app: Application): ImageLoader =
    ImageLoader.Builder(app)
        .allowHardware(false)
        .respectCacheHeaders(false)
        .diskCachePolicy(CachePolicy.ENABLED)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .networkCachePolicy(CachePolicy.ENABLED)
        .memoryCache {
            MemoryCache.Builder(app)
                .maxSizeBytes(12 * 1024 * 1024)
                .build()
        }
        .diskCache {
            DiskCache.Builder()
                .directory(app.filesDir.resolve("channel_logos"))
                .maxSizeBytes(80L * 1024 * 1024)
                .build()
        }
        .build()
