/*
 * One stream entry of a channel, as read from a feed, linked to both its project and its feed.
 * Both foreign keys cascade on delete, so removing a project or feed row also removes its entries.
 * The indexed columns are the ones CatalogDao filters or groups on. channelKey ties entries from
 * different feeds to the same channel. A lower qualityRank sorts first in every DAO query that
 * orders by it.
 */
package com.zalvavan.iptv.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "catalog_entries",
    foreignKeys = [
        ForeignKey(
            entity = ProjectEntity::class,
            parentColumns = ["id"],
            childColumns = ["project_id"],
            onDelete = ForeignKey.CASCADE
        ),
        ForeignKey(
            entity = FeedEntity::class,
            parentColumns = ["id"],
            childColumns = ["feed_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("project_id"), Index("feed_id"), Index("channel_key"), Index("category")]
)
data class CatalogEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "project_id") val projectId: String,
    @ColumnInfo(name = "feed_id") val feedId: String,
    @ColumnInfo(name = "channel_key") val channelKey: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    @ColumnInfo(name = "raw_name") val rawName: String,
    val category: String,
    val logo: String?,
    @ColumnInfo(name = "stream_url") val streamUrl: String,
    @ColumnInfo(name = "user_agent") val userAgent: String?,
    val referer: String?,
    @ColumnInfo(name = "quality_rank") val qualityRank: Int,
    @ColumnInfo(name = "quality_label") val qualityLabel: String
)
