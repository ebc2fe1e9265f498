/*
 * Stores a channelKey matching CatalogEntity.channelKey, with its own copy of name, category and
 * logo. deleteEmpty removes a row once favorite is false and lastPlayedAt is null.
 */
package com.zalvavan.iptv.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One row per channel the user has interacted with (favorite and/or played). */
@Entity(
    tableName = "channels",
    indices = [Index("display_name")]
)
data class ChannelEntity(
    @PrimaryKey @ColumnInfo(name = "channel_key") val channelKey: String,
    @ColumnInfo(name = "display_name") val displayName: String,
    val category: String,
    val logo: String?,
    val favorite: Boolean,
    @ColumnInfo(name = "last_played_at") val lastPlayedAt: Long?,
    @ColumnInfo(name = "created_at") val createdAt: Long
)
