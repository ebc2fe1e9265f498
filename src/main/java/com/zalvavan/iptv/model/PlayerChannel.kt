package com.zalvavan.iptv.model

/** 播放器频道列表中的条目。 */
data class PlayerChannel(val key: String, val name: String, val tag: String? = null)
