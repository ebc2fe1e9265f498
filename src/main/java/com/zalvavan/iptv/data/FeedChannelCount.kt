/*
 * Holds a feed id together with an integer total for that feed.
 */
package com.zalvavan.iptv.data

data class FeedChannelCount(val feedId: String, val total: Int)
