package com.zalvavan.iptv.domain

/**
 * Whether a (category, canonical key) pair belongs in the user-facing live list.
 *
 * Only 卫视 keys ending in 卫视 that are not blocked, and core or named CCTV keys in
 * 央视, are kept.
 */
object LiveChannels {
    fun keep(category: String, key: String): Boolean = when (category) {
        "卫视" -> key.endsWith("卫视") && key !in ChannelNormalizer.blockedSatellites
        "央视" -> isCoreCctv(key) || ChannelNormalizer.isNamedCctvKey(key)
        else -> false
    }

    /**
     * CCTV-1 … CCTV-17 (cctv1…cctv17) plus 央视5+ (cctv5plus).
     */
    fun isCoreCctv(key: String): Boolean {
        // Needed because the pattern below allows digits only.
        if (key == "cctv5plus") return true
        // A leading zero passes: cctv01 gives 1. cctv0 and cctv18 are rejected.
        val n = coreCctv.matchEntire(key)?.groupValues?.get(1)?.toIntOrNull() ?: return false
        return n in 1..17
    }

    private val coreCctv = Regex("""^cctv(\d+)$""")
}
