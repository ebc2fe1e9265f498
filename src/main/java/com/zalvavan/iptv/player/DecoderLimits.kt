package com.zalvavan.iptv.player

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import androidx.media3.common.MimeTypes

/**
 * What this device can actually decode in hardware. `Auto` must not start on a
 * quality tier the hardware decoders cannot handle.
 */
object DecoderLimits {

    /**
     * Quality ranks at or above these values count as the 4K and 8K tiers.
     */
    private const val GROUP_4K = 400
    private const val GROUP_8K = 500

    /** Whether a hardware video decoder supports 7680x4320. */
    @Volatile
    var hardware8k = false
        private set

    /** Whether a hardware video decoder supports 3840x2160. */
    @Volatile
    var hardware4k = true
        /**
         * Starts true, so if probing fails Auto may still start on 4K while 8K stays blocked.
         */
        private set

    /** Probes the decoders; if probing fails, the defaults stay. */
    fun install(context: Context) {
        runCatching { probe() }
    }

    /**
     * Whether `Auto` may start on this tier. Everything below 4K may always
     * start.
     */
    fun canAutoStart(qualityRank: Int): Boolean = when {
        qualityRank >= GROUP_8K -> hardware8k
        qualityRank >= GROUP_4K -> hardware4k
        else -> true
    }

    private fun probe() {
        var fourK = false
        var eightK = false
        for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            if (info.isEncoder) continue
            if (isSoftware(info.name, info)) continue
            for (type in info.supportedTypes) {
                val decodable = type.equals(MimeTypes.VIDEO_H264, ignoreCase = true) ||
                    type.equals(MimeTypes.VIDEO_H265, ignoreCase = true) ||
                    type.equals(MimeTypes.VIDEO_MPEG, ignoreCase = true) ||
                    type.equals(MimeTypes.VIDEO_MPEG2, ignoreCase = true)
                if (!decodable) continue
                // Capabilities that throw or are absent skip only this type, not the whole codec.
                val caps = runCatching {
                    info.getCapabilitiesForType(type).videoCapabilities
                }.getOrNull() ?: continue
                if (caps.isSizeSupported(7680, 4320)) eightK = true
                if (caps.isSizeSupported(3840, 2160)) fourK = true
            }
        }
        // Results are written only after the full scan, so readers never see a half-finished
        // probe.
        hardware4k = fourK
        hardware8k = eightK
    }

    private fun isSoftware(name: String, info: MediaCodecInfo): Boolean {
        // `isSoftwareOnly` exists only from API 29; the name prefixes cover software codecs on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info.isSoftwareOnly) return true
        val n = name.lowercase()
        return n.startsWith("omx.google.") || n.startsWith("c2.android.")
    }
}
