package com.zalvavan.iptv.data

/** 在线订阅一次拉取的结果。 */
data class PlaylistFetch(
    val unchanged: Boolean,
    val body: String,
    val url: String,
    val etag: String?,
    val modified: String?,
    val digest: String,
)
