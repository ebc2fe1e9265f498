package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.ParsedStream
import com.zalvavan.iptv.domain.SourceIds
import com.zalvavan.iptv.domain.SourceSnap

/** 超过 180 个字符时截断并补省略号 */
private fun String.shorten(): String =
    if (length > 180) take(180) + "…" else this

/**
 * 候选流 → CatalogEntity。主键由订阅源 id 与流地址生成。
 */
private fun ParsedStream.toCatalog(projectId: String, feedId: String) = CatalogEntity(
    id = SourceIds.of(feedId, streamUrl),
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    displayName = displayName,
    rawName = rawName,
    group = category,
    logo = logo,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel
)

/**
 * Unlike toCatalog, the id comes from projectId, not feedId, so a snapshot is keyed by project and
 * stream URL; failed starts false.
 */
private fun CatalogEntity.toSnap() = SourceSnap(
    id = SourceIds.of(projectId, streamUrl),
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = false
)

/**
 * Uses the same id rule as toSnap, so a catalog row maps to the matching snapshot; failed is reset
 * to false.
 */
private fun CatalogEntity.toSource() = SourceEntity(
    id = SourceIds.of(projectId, streamUrl),
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = false
)

/**
 * Keeps the stored id and failed flag unchanged.
 */
private fun SourceEntity.toSnap() = SourceSnap(
    id = id,
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = failed
)

/**
 * Inverse of SourceEntity.toSnap; every field, including failed, is carried over.
 */
private fun SourceSnap.toEntity() = SourceEntity(
    id = id,
    channelKey = channelKey,
    projectId = projectId,
    feedId = feedId,
    rawName = rawName,
    streamUrl = streamUrl,
    userAgent = userAgent,
    referer = referer,
    qualityRank = qualityRank,
    qualityLabel = qualityLabel,
    logo = logo,
    failed = failed
)
