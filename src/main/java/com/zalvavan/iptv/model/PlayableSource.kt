package com.zalvavan.iptv.model

/** 频道在某一条地址上的承载物，附带其所属数据源名称。 */
data class PlayableSource(
    val id: String,
    val projectName: String,
    val qualityLabel: String,
    val qualityRank: Int,
    val failed: Boolean,
    val streamUrl: String,
    val userAgent: String?,
    val referer: String?
)
