package com.zalvavan.iptv.player

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import com.zalvavan.iptv.model.PlayableSource
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns the ExoPlayer instance and the shared upstream request headers used for imported streams.
 */
class StreamPlayer(context: Context, private val scope: CoroutineScope) {
    private val appContext = context.applicationContext

    private data class RequestHeaders(
        val userAgent: String,
        val properties: Map<String, String>
    )

    /** True on low-RAM devices or devices with less than 3 GB of memory. */
    private val modestMemory = hasModestMemory(appContext)

    /**
     * This is an AtomicReference because play() writes it and the data source factory reads it
     * from whatever thread creates data sources.
     */
    private val headers = AtomicReference(
        RequestHeaders(
            userAgent = DEFAULT_USER_AGENT,
            properties = emptyMap()
        )
    )

    private val reported = mutableSetOf<String>()

    /** Buffer target in ms, shared with [CachingLoadControl]. */
    private val cacheTargetMs = AtomicInteger(0)

    /** The channel currently playing, or null between loads. */
    private var currentId: String? = null

    /** Fired with the current source id whenever playback reaches the ready state. */
    var onReady: (String) -> Unit = {}

    /** Fired with true while the player is buffering, false otherwise. */
    var onBuffering: (Boolean) -> Unit = {}

    /** Fired with the player's playing state whenever it changes. */
    var onPlaying: (Boolean) -> Unit = {}

    /**
     * Fired with the source id, the length of a mid-stream buffering spell in ms, and whether the
     * spell was still running after [STALL_MS].
     */
    var onRebuffer: (String, Long, Boolean) -> Unit = { _, _, _ -> }

    private var stallJob: Job? = null

    private var multicast: WifiManager.MulticastLock? = null

    /** Fired once per play with the source id on an error, an unplayable scheme or a launch timeout. */
    var onFailed: (String) -> Unit = {}

    /**
     * Headers are read each time a data source is created, so a source opened after play() gets
     * the new User-Agent and Referer, while one already open keeps the headers it started with.
     */
    private val dataSourceFactory = DataSource.Factory {
        val current = headers.get()
        val upstream = DefaultHttpDataSource.Factory()
            .setUserAgent(current.userAgent)
            .setDefaultRequestProperties(current.properties)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(20_000)
        DefaultDataSource(appContext, upstream.createDataSource())
    }

    /**
     * These flags let TS streams start on keyframes that are not IDR frames and split out access
     * units when the stream does not mark them.
     */
    private val extractorsFactory = DefaultExtractorsFactory()
        .setTsExtractorFlags(
            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or
                DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
        )

    private val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory)

    /** Release the player and the multicast lock. */
    fun release() {
        timeoutJob?.cancel()
        stallJob?.cancel()
        if (multicast?.isHeld == true) multicast?.release()
        player.release()
    }

    /** Set the buffer target in ms, clamped to 0..8000. */
    fun setCacheTarget(ms: Int) {
        // For example, 12000 becomes 8000 and -5 becomes 0.
        cacheTargetMs.set(ms.coerceIn(0, 8_000))
    }

    /**
     * This must be initialized before player, which reads it in its builder.
     */
    private val loadControl = CachingLoadControl(cacheTargetMs, modestMemory)

    val player: ExoPlayer = ExoPlayer.Builder(appContext)
        .setMediaSourceFactory(mediaSourceFactory)
        .setLoadControl(loadControl)
        .setLivePlaybackSpeedControl(steadyLiveSpeed())
        .setRenderersFactory(steadyRenderers())
        .setTrackSelector(steadyTracks())
        .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
        // Hold wake and Wi-Fi locks while streaming over the network.
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .experimentalSetDynamicSchedulingEnabled(true)
        .build()
        .apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            setHandleAudioBecomingNoisy(true)
            skipSilenceEnabled = false
            setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    // Errors that arrive after stop(), when no source is current, are dropped.
                    val id = currentId ?: return
                    reportFailure(id)
                }

                override fun onPlaybackStateChanged(state: Int) {
                    val buffering = state == Player.STATE_BUFFERING
                    onBuffering(buffering)
                    when (state) {
                        Player.STATE_READY -> {
                            // Reaching ready ends the launch timeout and closes any open stall.
                            timeoutJob?.cancel()
                            finishStall()
                            playedOnce = true
                            currentId?.let(onReady)
                        }
                        // Buffering before the first ready state is startup and is not counted as
                        // a stall; stallOpen keeps repeated buffering events from restarting the
                        // timer.
                        Player.STATE_BUFFERING -> if (playedOnce && !stallOpen) {
                            stallOpen = true
                            stallStartedAt = SystemClock.elapsedRealtime()
                            armStall(currentId)
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    onPlaying(isPlaying)
                }
            })
        }

    /** Fails the current source if it hasn't reached the ready state in time after [play]. */
    private var timeoutJob: Job? = null

    /** The current source has reached the ready state at least once. */
    private var playedOnce = false

    /** Set by [pause]; blocks [play] until [toggle]. */
    private var suppress = false

    /** Start time and state of the current mid-stream buffering spell. */
    private var stallStartedAt = 0L
    private var stallOpen = false

    /** Begin [source] unless playback was paused with [pause]. */
    fun play(source: PlayableSource) {
        // While paused, play() is ignored entirely and the current item is left in place.
        if (suppress) return
        timeoutJob?.cancel()
        stallJob?.cancel()
        stallOpen = false
        playedOnce = false
        // The old item is stopped and cleared before the new source is set.
        player.stop()
        player.clearMediaItems()
        currentId = source.id
        // Clearing the id lets a replayed source report a failure again.
        reported.remove(source.id)

        val url = source.streamUrl.trim()
        // rtmp:// and mms:// are not supported, so they fail right away.
        if (url.startsWith("rtmp://", ignoreCase = true) || url.startsWith("mms://", ignoreCase = true)) {
            reportFailure(source.id)
            return
        }
        // Play rtp:// multicast addresses through the udp:// data source.
        val streamUrl = if (url.startsWith("rtp://", ignoreCase = true)) "udp://" + url.substring(6) else url
        val uri = Uri.parse(streamUrl)
        if (uri.scheme.equals("udp", ignoreCase = true)) acquireMulticast() else if (multicast?.isHeld == true) multicast?.release()

        val requestProperties = buildMap {
            source.referer?.let { put("Referer", it) }
        }
        val userAgent = source.userAgent ?: DEFAULT_USER_AGENT
        // This must happen before prepare() below; the data sources that prepare() opens take
        // their headers from here.
        headers.set(RequestHeaders(userAgent, requestProperties))

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(uri)
            .setLiveConfiguration(liveConfiguration(cacheTargetMs.get()))
        // The match is anywhere in the URL, including the query, and it forces HLS.
        if (streamUrl.contains("m3u8", ignoreCase = true)) {
            mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        }

        val mediaItem = mediaItemBuilder.build()
        // UDP is forced to progressive loading so the TS extractor flags above apply to it.
        val mediaSource = when (uri.scheme?.lowercase()) {
            "rtsp" -> RtspMediaSource.Factory().createMediaSource(mediaItem)
            "udp" -> ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                .createMediaSource(mediaItem)
            else -> mediaSourceFactory.createMediaSource(mediaItem)
        }

        // Foreground mode is on only while a source is loading or playing; pause() and stop() turn
        // it off.
        player.setForegroundMode(true)
        // Each source starts at normal speed and pitch, whatever the speed was before.
        player.setPlaybackParameters(PlaybackParameters.DEFAULT)
        player.setMediaSource(mediaSource)
        player.prepare()
        player.setPlayWhenReady(true)

        val playingId = source.id
        // The wait is the buffer target plus 20 s, so a target of 8000 gives 28000 ms.
        val waitMs = cacheTargetMs.get() + 20_000L
        timeoutJob = scope.launch {
            delay(waitMs)
            // The id check stops a timeout from an earlier play from failing the source that
            // replaced it.
            if (currentId == playingId && player.playbackState != Player.STATE_READY) reportFailure(playingId)
        }
    }

    /**
     * Clears the pause block set by pause() and flips play/pause.
     */
    fun toggle() {
        suppress = false
        player.setPlayWhenReady(!player.playWhenReady)
    }

    /** Pause playback and block [play] until [toggle]. */
    fun pause() {
        suppress = true
        timeoutJob?.cancel()
        stallJob?.cancel()
        stallOpen = false
        // With foreground mode off, the player may release its decoders while paused.
        player.setForegroundMode(false)
        player.setPlayWhenReady(false)
        player.pause()
    }

    fun stop() {
        timeoutJob?.cancel()
        stallJob?.cancel()
        stallOpen = false
        playedOnce = false
        // With no current id, late errors, timeouts and stall jobs do nothing.
        currentId = null
        if (multicast?.isHeld == true) multicast?.release()
        player.setForegroundMode(false)
        player.stop()
        player.clearMediaItems()
    }

    /** Live offsets follow the buffer target; without one they use fixed defaults per memory class. */
    private fun liveConfiguration(cacheMs: Int): MediaItem.LiveConfiguration {
        // With cacheMs 5000 on a normal device, target is 8000, min 5000 and max 16000. With
        // cacheMs 1000, target is 4000, min 3000 and max 12000.
        val target = if (cacheMs <= 0) {
            if (modestMemory) 6_000 else 10_000
        } else {
            (cacheMs + 3_000).coerceAtMost(if (modestMemory) 16_000 else 28_000)
        }
        val min = if (cacheMs <= 0) {
            if (modestMemory) 3_000 else 4_000
        } else {
            cacheMs.coerceAtLeast(3_000)
        }
        val max = if (cacheMs <= 0) {
            if (modestMemory) 12_000 else 24_000
        } else {
            target + 8_000
        }
        return MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(target.toLong())
            .setMinOffsetMs(min.toLong())
            .setMaxOffsetMs(max.toLong())
            .setMinPlaybackSpeed(0.99f)
            .setMaxPlaybackSpeed(1.01f)
            .build()
    }

    private fun finishStall() {
        if (!stallOpen) return
        stallOpen = false
        stallJob?.cancel()
        val duration = SystemClock.elapsedRealtime() - stallStartedAt
        val id = currentId
        // Spells under 200 ms are not reported, and nothing is reported while a buffer target is
        // set.
        if (id != null && duration >= 200L && cacheTargetMs.get() == 0) {
            onRebuffer(id, duration, false)
        }
    }

    /** Reports a buffering spell that is still open after [STALL_MS]; only when no buffer target is set. */
    private fun armStall(id: String?) {
        stallJob?.cancel()
        // No timer is armed while a buffer target is set, matching finishStall.
        if (id == null || cacheTargetMs.get() > 0) return
        stallJob = scope.launch {
            delay(STALL_MS)
            if (stallOpen && currentId == id && cacheTargetMs.get() <= 0) {
                val duration = SystemClock.elapsedRealtime() - stallStartedAt
                // Closing the spell here stops finishStall from reporting it a second time when
                // playback recovers.
                stallOpen = false
                onRebuffer(id, duration.coerceAtLeast(STALL_MS), true)
            }
        }
    }

    /**
     * Live offset controller that keeps speed changes rare and small:
     *
     * - minUpdateIntervalMs 3000: at most one speed change per 3 s.
     * - proportionalControlFactor 0.05: a shallow pull towards the target offset.
     * - maxLiveOffsetErrorMsForUnitSpeed 250: within ±250 ms of the target the speed stays 1.0×.
     * - targetLiveOffsetIncrementOnRebufferMs 1000: each rebuffer widens the target offset.
     */
    private fun steadyLiveSpeed() = DefaultLivePlaybackSpeedControl.Builder()
        .setFallbackMinPlaybackSpeed(0.99f)
        .setFallbackMaxPlaybackSpeed(1.01f)
        .setMinUpdateIntervalMs(3000)
        .setProportionalControlFactor(0.05f)
        .setMaxLiveOffsetErrorMsForUnitSpeed(250)
        .setTargetLiveOffsetIncrementOnRebufferMs(1_000)
        .build()

    /** Renderer policy: extension decoders on, decoder fallback on, no float audio output. */
    private fun steadyRenderers(): DefaultRenderersFactory =
        NextRenderersFactory(appContext).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            setEnableDecoderFallback(true)
            // This is the time video may be rendered ahead of audio while a renderer joins after a
            // track change.
            setAllowedVideoJoiningTimeMs(7_000)
            setEnableAudioFloatOutput(false)
        }

    /** Track selection without mixed-MIME or non-seamless adaptation. */
    private fun steadyTracks(): DefaultTrackSelector =
        DefaultTrackSelector(appContext).apply {
            setParameters(
                buildUponParameters()
                    .setAllowVideoMixedMimeTypeAdaptiveness(false)
                    .setAllowAudioMixedMimeTypeAdaptiveness(false)
                    .setAllowVideoNonSeamlessAdaptiveness(false)
                    .setAllowAudioNonSeamlessAdaptiveness(false)
                    .setConstrainAudioChannelCountToDeviceCapabilities(true)
            )
        }

    private fun hasModestMemory(context: Context): Boolean {
        // Without an ActivityManager the device is treated as having ample memory.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        if (manager.isLowRamDevice) return true
        val memoryInfo = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memoryInfo)
        // A totalMem of 0 falls outside the range and counts as not modest. The upper bound is 3
        // GiB, which is 3,221,225,472 bytes.
        return memoryInfo.totalMem in 1L until (3L * 1024 * 1024 * 1024)
    }

    private fun reportFailure(id: String) {
        // Each play reports a failure at most once, whether it comes from an error, an unsupported
        // scheme or the timeout, and ids other than the current one are ignored.
        if (id != currentId || !reported.add(id)) return
        onFailed(id)
    }

    private fun acquireMulticast() {
        val multicastLock = multicast ?: run {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return
            val lock = wifiManager.createMulticastLock("zalvavan")
            // With reference counting off, a single release() frees the lock however many times it
            // was acquired.
            lock.setReferenceCounted(false)
            multicast = lock
            lock
        }
        // The isHeld check keeps repeated UDP plays from acquiring the lock again.
        if (!multicastLock.isHeld) multicastLock.acquire()
    }

    private companion object {
        /** Used when a source has no User-Agent of its own. */
        const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"

        /** A mid-stream buffering spell must last this long before it is reported as a stall. */
        const val STALL_MS = 15_000L
    }
}
