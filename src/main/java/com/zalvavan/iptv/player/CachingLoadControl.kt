package com.zalvavan.iptv.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator
import java.util.concurrent.atomic.AtomicInteger

/**
 * Load control bound to a configurable cache target. While the target is set,
 * playback only starts once that much media is buffered, instead of at
 * `bufferForPlaybackMs`.
 */
internal class CachingLoadControl(
    private val cacheTargetMs: AtomicInteger,
    modestMemory: Boolean,
) : DefaultLoadControl(
    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
    if (modestMemory) 6_000 else 12_000,
    if (modestMemory) 18_000 else 28_000,
    1_800,
    3_500,
    C.LENGTH_UNSET,
    true,
    if (modestMemory) 3_000 else 8_000,
    true,
) {
    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        // Converting to Long before multiplying avoids Int overflow; a target of 6_000 ms becomes
        // 6_000_000 µs.
        val target = cacheTargetMs.get().toLong() * 1_000L
        return if (target <= 0L) {
            super.shouldStartPlayback(parameters)
        } else {
            // While a target is set, the default start thresholds are ignored and only the
            // buffered duration counts.
            parameters.bufferedDurationUs >= target
        }
    }

    /**
     * Keeps loading while less than the target is buffered; beyond that the
     * default policy decides.
     */
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        val target = cacheTargetMs.get().toLong() * 1_000L
        // A zero or negative target leaves loading entirely to the default policy.
        return if (target > 0L && parameters.bufferedDurationUs < target) {
            true
        } else {
            super.shouldContinueLoading(parameters)
        }
    }
}
