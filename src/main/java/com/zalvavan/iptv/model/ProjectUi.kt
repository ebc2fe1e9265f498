package com.zalvavan.iptv.model

/** 每个项目的说明、配置与刷新状态/结果。 */
data class ProjectUi(
    val id: String,
    val name: String,
    val summary: String,
    val githubUrl: String,
    val builtin: Boolean,
    val enabled: Boolean,
    val lastSuccessAt: Long?,
    val lastError: String?,
    val streamCount: Int,
    val channelCount: Int,
    val refreshing: Boolean,
    val feeds: List<FeedUi>
)
