/*
 * Holds the channel, source, project and feed entity lists together as one value.
 */
package com.zalvavan.iptv.data

data class SavedLibrary(
    val channels: List<ChannelEntity>,
    val sources: List<SourceEntity>,
    val projects: List<ProjectEntity>,
    val feeds: List<FeedEntity>
)
