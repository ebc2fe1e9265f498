/*
 * Holds one stream source of a channel: its id, channel key, URL and headers, quality rank and
 * failed flag.
 */
package com.zalvavan.iptv.domain

data class SourceSnap(
    val id: String,
    val channelKey: String,
    val projectId: String,
    val feedId: String,
    val rawName: String,
    val streamUrl: String,
    val userAgent: String?,
    val referer: String?,
    val qualityRank: Int,
    val qualityLabel: String,
    val logo: String?,
    val failed: Boolean,
)
