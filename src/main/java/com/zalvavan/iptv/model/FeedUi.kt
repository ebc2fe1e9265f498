package com.zalvavan.iptv.model

/** UI model for a feed. */
data class FeedUi(val id: String, val name: String, val enabled: Boolean, val channelCount: Int = 0)
