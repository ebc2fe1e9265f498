/*
 * Defines the feeds table, where each feed row points to a project row.
 */
package com.zalvavan.iptv.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a project also deletes its feeds, and projectId is indexed for those lookups.
 */
@Entity(
    tableName = "feeds",
    foreignKeys = [ForeignKey(
        entity = ProjectEntity::class,
        parentColumns = ["id"],
        childColumns = ["projectId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index("projectId")],
)
data class FeedEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val name: String,
    val urls: String,
    val enabled: Boolean,
)
