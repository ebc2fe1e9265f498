package com.zalvavan.iptv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 工程记录；含启用状态、上次成功时间、错误说明与统计。
 */
@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey val id: String,
    val name: String,
    val summary: String,
    val githubUrl: String,
    val builtin: Boolean,
    val enabled: Boolean,
    val lastSuccessAt: Long?,
    val lastError: String?,
    val streamCount: Int,
    val channelCount: Int,
)
