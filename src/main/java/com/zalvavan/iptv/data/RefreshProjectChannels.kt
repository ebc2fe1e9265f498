/*
 * Rewrites a project's sources, refreshes display info for changed channel keys from their
 * top-ranked catalog row, prunes sourceless channels and stamps project stats.
 */
package com.zalvavan.iptv.data

import com.zalvavan.iptv.domain.SourceSnap

internal suspend fun IptvRepository.refreshProjectChannels(
    projectId: String, project: ProjectEntity, fresh: List<CatalogEntity>, newSources: List<SourceSnap>, errors: List<String>,
    changedKeys: Set<String>,
) {
    sourceDao.deleteProject(projectId); if (newSources.isNotEmpty()) sourceDao.insertAll(newSources.map { it.toEntity() })
    // 基于实际变化增量更新展示信息
    val byKey = channelDao.all().associateBy { it.channelKey }
    fresh.groupBy { it.channelKey }.forEach { (k, rows) ->
        if (k !in changedKeys) return@forEach
        // Highest qualityRank wins, earlier row on ties; a null logo keeps the current one.
        byKey[k]?.let { live -> val best = rows.reduce { a, c -> if (a.qualityRank < c.qualityRank) c else a}
            channelDao.update(live.copy(displayName = best.displayName, category = best.category, logo = best.logo ?: live.logo)) }
    }
    // Runs after reinsertion, so only channels without any source go.
    channelDao.deleteWithoutSources()
    // Example: rows keyed A, A, B give streamCount 3, channelCount 2.
    val count = fresh.size; val distinct = fresh.map { it.channelKey }.distinct().size
    projectDao.update(project.copy(lastSuccessAt = System.currentTimeMillis(), lastError = errors.takeIf { it.isNotEmpty() }?.joinToString("；")?.shorten(), streamCount = count, channelCount = distinct))
}
