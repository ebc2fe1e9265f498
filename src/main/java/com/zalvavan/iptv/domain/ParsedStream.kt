/*
 * One playlist entry: normalized channel identity, stream URL, optional request headers, logo and
 * quality ranking.
 */
package com.zalvavan.iptv.domain

data class ParsedStream(
    val rawName: String,
    val channelKey: String,
    val displayName: String,
    val category: String,
    val logo: String?,
    val streamUrl: String,
    val userAgent: String?,
    val referer: String?,
    val qualityRank: Int,
    val qualityLabel: String,
)
