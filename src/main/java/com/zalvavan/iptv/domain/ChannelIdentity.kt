package com.zalvavan.iptv.domain

/**
 * Identity of a channel: canonical [key], display name, category and quality.
 */
data class ChannelIdentity(
    val key: String,
    val displayName: String,
    val category: String,
    val qualityRank: Int,
    val qualityLabel: String,
)
