/*
 * Room row for one stream of a channel, keyed by id; failed drives the ordering and cleanup
 * queries in SourceDao.
 */
package com.zalvavan.iptv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey val id: String,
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
    val failed: Boolean
)
